/*
 * Checks the interstitial cycle. An ad is loaded a second after init, and a show reports show,
 * impression and close, then reloads. A show before the load starts one. An offline failure is
 * retried after 15 s. Shows are skipped within the delays that follow an interstitial or rewarded
 * show.
 */
package com.almedex.fads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterstitialTest extends FAdsTestBase {

  @Test
  public void loadedInterstitialShowsAndReloadsAfterClose() {
    init(config("", ""));
    assertFalse(FAdsObject.isInterstitialReady());
    idleFor(1000);
    assertTrue(FAdsObject.isInterstitialReady());
    FAdsObject.interstitialShow(activity);
    // One idle runs show, impression and close. The ad is then not ready until the reload, a
    // second later.
    idle();
    assertEquals(1, count("ad_interstitial_show"));
    assertEquals(1, count("ad_interstitial_impression"));
    assertEquals(1, count("ad_interstitial_close"));
    assertTrue(events.contains("ad_imp_interstitial_impression"));
    assertFalse(FAdsObject.isInterstitialReady());
    idleFor(1000);
    assertEquals(2, count("ad_interstitial_request"));
    assertTrue(FAdsObject.isInterstitialReady());
  }

  @Test
  public void showBeforeLoadStartsALoad() {
    init(config("", ""));
    FAdsObject.interstitialShow(activity);
    // The early show reports ad_interstitial_needed with the connection and starts a load. No
    // further request follows after the 1 s wait, and that load makes the ad ready.
    assertEquals("wifi", lastParams.get("ad_interstitial_needed").get("connection"));
    assertEquals(1, count("ad_interstitial_request"));
    idleFor(1000);
    assertEquals(1, count("ad_interstitial_request"));
    assertTrue(FAdsObject.isInterstitialReady());
  }

  @Test
  public void offlineLoadFailsAndIsTriedAgainIn15Seconds() {
    setNetwork(null);
    init(config("", ""));
    // The load fails at 1 s. Its retry is due 15 s later, at 16 s: at 15.9 s there is still one
    // request, and at 16 s there are two.
    idleFor(1000);
    assertEquals(1, count("ad_interstitial_failed"));
    idleFor(14900);
    assertEquals(1, count("ad_interstitial_request"));
    idleFor(100);
    assertEquals(2, count("ad_interstitial_request"));
  }

  @Test
  public void showsAreSkippedInsideTheInterstitialAndRewardedDelays() {
    // The first show is at 1 s. The second, 12.7 s later, falls inside the 30 s interstitial delay
    // and reports "12" whole seconds. The rewarded show follows, and 17.3 s after it the third try
    // is past 30 s from the first interstitial but inside the 20 s rewarded delay, so it reports
    // "17". Three seconds on, 20.3 s after the rewarded show, the interstitial shows.
    init(config("\"delay_interstitial_interstitial\":30,\"delay_rewarded_interstitial\":20", ""));
    idleFor(1000);
    FAdsObject.interstitialShow(activity);
    idleFor(12700);
    FAdsObject.interstitialShow(activity);
    assertEquals("12", lastParams.get("ad_interstitial_skipByInterDelay").get("time"));
    assertEquals(1, count("ad_interstitial_show"));

    FAdsObject.rewardedNeed();
    idle();
    FAdsObject.rewardedShow(activity);
    idleFor(17300);
    FAdsObject.interstitialShow(activity);
    assertEquals(1, count("ad_interstitial_skipByInterDelay"));
    assertEquals("17", lastParams.get("ad_interstitial_skipByRewardedDelay").get("time"));
    idleFor(3000);
    FAdsObject.interstitialShow(activity);
    assertEquals(2, count("ad_interstitial_show"));
  }
}
