/*
 * Tests FAdsObject helpers: the connection name taken from the active network, and a tablet screen
 * choosing the tablet banner unit and a 728x90 maximum banner size.
 */
package com.almedex.fads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class SmallCallsTest extends FAdsTestBase {

  @Test
  public void connectionNameFollowsTheActiveNetwork() {
    assertEquals("wifi", FAdsObject.getConnectionName(activity));
    setNetwork("MOBILE");
    assertEquals("mobile", FAdsObject.getConnectionName(activity));
    setNetwork(null);
    assertEquals("none", FAdsObject.getConnectionName(activity));
  }

  @Test
  @Config(qualifiers = "sw800dp")
  public void tabletScreenTakesTabletUnitsAndTheLeaderboardSize() {
    assertTrue(FAdsObject.isTabletScreen(activity));
    // Before init no banner size is set, so this is null even on a tablet screen.
    assertNull(FAdsObject.getBannerMaxSize());
    init(config("", ""));
    assertEquals("b-tablet", lastParams.get("ad_banner_request").get("adUnit"));
    assertEquals(728, FAdsObject.getBannerMaxSize().BANNER_WIDTH_DP);
    assertEquals(90, FAdsObject.getBannerMaxSize().BANNER_HEIGHT_DP);
    assertEquals(FAdsObject.dpToPx(activity, 90), FAdsObject.getBannerMaxSize().BANNER_HEIGHT_PX);
  }
}
