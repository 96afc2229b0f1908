/*
 * Initializes with Amazon keys in the platform object, then reads the keywords field of the banner
 * and interstitial views by reflection. Online, each bid finishes before its load, and its slot
 * and size end up in the keywords. Offline, the bid fails and the load goes ahead with no
 * keywords. A failed bid is not asked again within 20 seconds.
 */
package com.almedex.fads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;

public class AmazonTest extends FAdsTestBase {
  private static final String AMAZON = "\"amazonAppKey\":\"amz-key\",\"amazonBannerSlotUUID\":\"slot-b\","
      + "\"amazonInterstitialSlotUUID\":\"slot-i\",\"amazonInterstitialIsStatic\":0";

  /**
   * The banner overlay is taken to be the content view's last child, and the banner is its first
   * child.
   */
  private Object firstBanner() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
  }

  @Test
  public void bannerAndInterstitialBidBeforeMoPubLoads() throws Exception {
    init(config("", AMAZON));
    assertEquals(1, count("ad_banner_amazon_success"));
    assertTrue(events.indexOf("ad_banner_amazon_success") < events.indexOf("ad_banner_request"));
    assertEquals("amzn_b:slot-b,amznslots:320x50", field(firstBanner(), "keywords"));

    idleFor(1000);
    assertEquals(1, count("ad_interstitial_amazon_success"));
    Object interstitial = field(field(FAdsObject.getFAdsInstance(), "mInterstitial"), "interstitialView");
    assertEquals("amzn_vid:slot-i,amznslots:480x320", field(interstitial, "keywords"));
  }

  @Test
  public void offlineBidFailsAndMoPubLoadsWithoutKeywords() throws Exception {
    setNetwork(null);
    init(config("", AMAZON));
    assertEquals(1, count("ad_banner_amazon_failed"));
    assertEquals(1, count("ad_banner_request"));
    assertNull(field(firstBanner(), "keywords"));
  }

  @Test
  public void amazonIsAskedAtMostOnceIn20Seconds() {
    setNetwork(null);
    init(config("", AMAZON));
    idleFor(15000);
    // Offline, banner requests repeat every 5 s, at 0, 5, 10 and 15 s, which gives 4. Only one
    // Amazon failure is logged until the 20 s mark, where a second follows.
    assertEquals(4, count("ad_banner_request"));
    assertEquals(1, count("ad_banner_amazon_failed"));
    idleFor(5000);
    assertEquals(2, count("ad_banner_amazon_failed"));
  }
}
