/*
 * Drives the banner through the config delays. A show precaches a second view in the same overlay
 * and swaps the two. An offline failure is retried, clicks and impressions send their tokens, and
 * the reported size is checked. Time moves only as the tests idle the main looper.
 */
package com.almedex.fads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

public class BannerTest extends FAdsTestBase {

  /**
   * The overlay holding both banner views is the content view's last child.
   */
  private ViewGroup overlay() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
  }

  @Test
  public void showSwapsAfterTheShowTimeAndReloadsTheHiddenBanner() {
    // With a load delay of 2 s and a show time of 10 s, the hidden banner is requested 2 s after
    // the first impression. The views swap 10 s after that impression.
    init(config("\"banner_delay_load\":2,\"banner_time_show\":10", ""));
    assertEquals(1, count("ad_banner_cached"));
    FAdsObject.bannerShow(activity);
    ViewGroup overlay = overlay();
    assertEquals(2, overlay.getChildCount());
    assertSame(overlay.getChildAt(0), bannerView);
    assertEquals(320, bannerWidth);
    assertEquals(50, bannerHeight);

    idle();
    assertEquals(1, count("ad_banner_impression"));
    assertEquals(View.VISIBLE, overlay.getChildAt(1).getVisibility());
    assertEquals(View.INVISIBLE, overlay.getChildAt(0).getVisibility());
    // Two seconds after the impression comes the third request: one for each view at init, plus
    // this reload of the hidden one.
    idleFor(2000);
    assertEquals(3, count("ad_banner_request"));
    // At 10 s the swap makes child 0 visible again and counts the second impression.
    idleFor(8000);
    assertEquals(2, count("ad_banner_impression"));
    assertEquals(View.VISIBLE, overlay.getChildAt(0).getVisibility());

    // Hiding stops the cycle: a minute later the impression and request counts are unchanged.
    FAdsObject.bannerHide();
    assertEquals(View.INVISIBLE, overlay.getChildAt(0).getVisibility());
    idleFor(60000);
    assertEquals(2, count("ad_banner_impression"));
    assertEquals(3, count("ad_banner_request"));
  }

  @Test
  public void offlineLoadFailsAndIsTriedAgainIn5Seconds() {
    setNetwork(null);
    init(config("", ""));
    // "none" is what FAdsConnectivity.getConnectionName returns when no network is active.
    assertEquals("NO_CONNECTION", lastParams.get("ad_banner_failed").get("error"));
    assertEquals("none", lastParams.get("ad_banner_failed").get("connection"));
    // The retry is due at 5000 ms. At 4900 ms only the first request exists, and Wi-Fi comes back
    // before the last 100 ms, so the retry is cached.
    idleFor(4900);
    assertEquals(1, count("ad_banner_request"));
    setNetwork("WIFI");
    idleFor(100);
    assertEquals(2, count("ad_banner_request"));
    assertEquals(1, count("ad_banner_cached"));
  }

  @Test
  public void clickAndImpressionSendTheirTokens() {
    // The map's keys end in the ad unit b-phone. The listener then gets an event named after each
    // token, with the service "adjust".
    init(config("\"event_tokens_map\":{\"ad_bi_b-phone\":\"imp_token\",\"ad_bc_b-phone\":\"click_token\"}", ""));
    FAdsObject.bannerShow(activity);
    idle();
    assertEquals("adjust", services.get("imp_token"));
    bannerView.performClick();
    assertEquals("b-phone", lastParams.get("ad_banner_click").get("adUnit"));
    assertEquals("adjust", services.get("click_token"));
  }

  @Test
  public void reportedHeightIsCappedAtTheMaxSize() {
    // The tablet init comes first, so the reported width is 728. The height is still capped at the
    // phone maximum of 50 dp.
    FAdsObject.setTablet(true);
    init(config("", ""));
    FAdsObject.setTablet(false);
    init(config("", ""));
    assertEquals(50, FAdsObject.getBannerMaxSize().BANNER_HEIGHT_DP);
    FAdsObject.bannerShow(activity);
    assertEquals(728, bannerWidth);
    assertEquals(50, bannerHeight);
  }
}
