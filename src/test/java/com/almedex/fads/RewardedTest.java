/*
 * Tests the rewarded flow through FAdsObject: a load is only ready once the looper runs, a show
 * rewards once before the close event and later reloads, a show with nothing loaded starts a load,
 * and a pending load holds back repeat requests for a while.
 */
package com.almedex.fads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class RewardedTest extends FAdsTestBase {

  @Test
  public void completedVideoRewardsAndReloadsAfterClose() {
    init(config("", ""));
    FAdsObject.rewardedNeed();
    assertFalse(FAdsObject.isRewardedReady());
    idle();
    assertTrue(FAdsObject.isRewardedReady());
    FAdsObject.rewardedShow(activity);
    idle();
    assertEquals(1, rewards);
    assertTrue(events.indexOf("ad_rewarded_shouldreward") < events.indexOf("ad_rewarded_close"));
    assertTrue(events.contains("ad_imp_rewardedvideo_impression"));
    // The reload after the close is expected at 3000 ms: at 2900 ms only the first request has
    // gone out, and the second appears 100 ms later.
    idleFor(2900);
    assertEquals(1, count("ad_rewarded_request"));
    idleFor(100);
    assertEquals(2, count("ad_rewarded_request"));
  }

  @Test
  public void showWithNothingLoadedStartsALoad() {
    init(config("", ""));
    FAdsObject.rewardedShow(activity);
    assertEquals(1, count("ad_rewarded_needed"));
    assertEquals(1, count("ad_rewarded_request"));
    idle();
    assertTrue(FAdsObject.isRewardedReady());
  }

  @Test
  public void pendingLoadBlocksNewRequestsForTwoMinutes() {
    init(config("", ""));
    FAdsObject.rewardedNeed();
    // Exactly 120000 ms still counts as inside the window, and one more millisecond lets the next
    // request through.
    ShadowSystemClock.advanceBy(Duration.ofMillis(120_000));
    FAdsObject.rewardedNeed();
    assertEquals(1, count("ad_rewarded_request"));
    ShadowSystemClock.advanceBy(Duration.ofMillis(1));
    FAdsObject.rewardedNeed();
    assertEquals(2, count("ad_rewarded_request"));
  }
}
