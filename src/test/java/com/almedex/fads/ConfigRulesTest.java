/*
 * Checks parsing directly through FAdsUtils.initParams, with no SDK setup: where the platform
 * object sits under the tag, whether phone or tablet units are used, and how seconds become
 * milliseconds. The last test also runs a full init to show that a config without the device's
 * object starts nothing.
 */
package com.almedex.fads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The config rules that init rests on. */
public class ConfigRulesTest extends FAdsTestBase {

  /**
   * isTablet must be set before parsing, because it chooses between the phone and tablet objects.
   */
  private static FAds.FAdsParams parse(String json, String tag, boolean tablet) {
    FAds.FAdsParams params = new FAds.FAdsParams();
    params.isTablet = tablet;
    return FAdsUtils.initParams(params, json, tag);
  }

  @Test
  public void platformObjectIsFoundUnderItsTag() {
    assertEquals("b-phone", parse(config("", ""), "game", false).adUnitBanner);
    // The platform level may be left out, with the device object right under the tag.
    String flat = "{\"game\":{\"phone\":{\"banner_adunit\":\"flat\"}}}";
    assertEquals("flat", parse(flat, "game", false).adUnitBanner);
    assertFalse(parse(config("", ""), "other", false).isInit());
    assertFalse(parse(config("", ""), null, false).isInit());
  }

  @Test
  public void deviceTypeChoosesPhoneOrTabletUnits() {
    FAds.FAdsParams tablet = parse(config("", ""), "game", true);
    assertEquals("b-tablet", tablet.adUnitBanner);
    assertEquals("r-tablet", tablet.adUnitRewarded);
    assertEquals("i-phone", parse(config("", ""), "game", false).adUnitInterstitial);
  }

  @Test
  public void secondsBecomeMilliseconds() {
    // 2.5 s gives 2500 ms and 30.5 s gives 30500 ms. 0.0005 s is half a millisecond and comes out
    // as 0.
    FAds.FAdsParams params = parse(config("\"banner_delay_load\":2.5,\"banner_time_show\":20,"
        + "\"delay_interstitial_interstitial\":30.5,\"delay_rewarded_interstitial\":0.0005", ""), "game", false);
    assertEquals(2500, params.bannerDelayLoad);
    assertEquals(20000, params.bannerShowTime);
    assertEquals(30500, params.delayInterstitial);
    assertEquals(0, params.delayRewarded);
  }

  @Test
  public void configWithoutItsDeviceObjectStartsNothing() {
    String noPhone = "{\"game\":{\"android\":{\"tablet\":{\"banner_adunit\":\"b-tablet\"}}}}";
    assertFalse(parse(noPhone, "game", false).isInit());
    assertTrue(parse(noPhone, "game", true).isInit());
    // The listener is never called and no event is sent, so the SDK init does not even start.
    init(noPhone);
    idleFor(2000);
    assertEquals(0, initialized);
    assertTrue(events.isEmpty());
  }
}
