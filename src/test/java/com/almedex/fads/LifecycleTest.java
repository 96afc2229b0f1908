/*
 * Checks how the module follows activities and code-side settings. enable(false) removes the ads
 * and enable(true) rebuilds them. Pause hides the banner and resume shows it again, while a
 * stopped activity makes no rewarded requests. The module survives the destroy of another activity
 * and a recreate, and is replaced when its last activity is destroyed. The delay setters take
 * seconds and store milliseconds.
 */
package com.almedex.fads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class LifecycleTest extends FAdsTestBase {

  private static int visibleBanners(ViewGroup overlay) {
    int visible = 0;
    for (int i = 0; i < overlay.getChildCount(); i++) {
      visible += overlay.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
    }
    return visible;
  }

  @Test
  public void disableTearsTheAdsDownAndEnableBuildsThemAgain() {
    init(config("", ""));
    FAdsObject.bannerShow(activity);
    idleFor(1000);
    assertTrue(FAdsObject.isInterstitialReady());
    // Disabling unloads the interstitial and detaches the banner from its parent. Show calls then
    // produce no events.
    FAdsObject.enable(activity, false);
    assertFalse(FAdsObject.isInterstitialReady());
    assertNull(bannerView.getParent());
    FAdsObject.interstitialShow(activity);
    FAdsObject.rewardedShow(activity);
    idle();
    assertEquals(0, count("ad_interstitial_show") + count("ad_rewarded_needed"));

    FAdsObject.enable(activity, true);
    idleFor(1000);
    assertTrue(FAdsObject.isInterstitialReady());
    // The rebuild makes the second interstitial request and is ready a second later.
    assertEquals(2, count("ad_interstitial_request"));
  }

  @Test
  public void pauseHidesTheBannerResumeBringsItBackStopHaltsFullScreenAds() {
    init(config("", ""));
    FAdsObject.bannerShow(activity);
    idle();
    ViewGroup overlay = (ViewGroup) bannerView.getParent();
    controller.pause();
    assertEquals(0, visibleBanners(overlay));
    controller.resume();
    assertEquals(1, visibleBanners(overlay));

    // While stopped, rewardedNeed makes no request. After restart and resume, the same call makes
    // one.
    controller.pause().stop();
    FAdsObject.rewardedNeed();
    assertEquals(0, count("ad_rewarded_request"));
    controller.restart().resume();
    FAdsObject.rewardedNeed();
    assertEquals(1, count("ad_rewarded_request"));
  }

  @Test
  public void destroyingTheLastActivityTearsTheModuleDown() {
    init(config("", ""));
    FAds module = FAdsObject.getFAdsInstance();
    ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
    // Destroying an activity other than the tracked one keeps the same module.
    other.pause().stop().destroy();
    assertSame(module, FAdsObject.getFAdsInstance());

    // Destroying the tracked activity replaces the module. A fresh init after this orderly close
    // reports no app_user_crash.
    newSession();
    assertNotSame(module, FAdsObject.getFAdsInstance());
    init(config("", ""));
    assertEquals(2, count("ad_banner_request"));
    assertFalse(events.contains("app_user_crash"));

    // The process dies without onDestroy: the next start reports it.
    ReflectionHelpers.setStaticField(FAdsObject.class, "instance", null);
    FAdsUtils.prefs = null;
    init(config("", ""));
    assertTrue(events.contains("app_user_crash"));
  }

  @Test
  public void rotatingTheOnlyActivityKeepsTheModuleAndTracksTheNewOne() {
    init(config("", ""));
    FAds module = FAdsObject.getFAdsInstance();
    // recreate destroys the activity and builds a new one, yet the module stays. Destroying that
    // new activity then replaces it, so the new instance is the one tracked.
    controller.recreate();
    assertSame(module, FAdsObject.getFAdsInstance());

    controller.pause().stop().destroy();
    assertNotSame(module, FAdsObject.getFAdsInstance());
  }

  @Test
  public void delaysSetFromCodeRuleTheAds() {
    // These are set before init, and the config has none of these keys. The ads still follow them:
    // 3 banner requests by 2 s after the impression, and a second interstitial show 1 s later is
    // skipped.
    FAdsObject.setInterstitialDelays(30, 0);
    FAdsObject.setPrecacheDelays(2, 8);
    init(config("", ""));
    FAdsObject.bannerShow(activity);
    idle();
    idleFor(2000);
    assertEquals(3, count("ad_banner_request"));
    FAdsObject.interstitialShow(activity);
    idleFor(1000);
    FAdsObject.interstitialShow(activity);
    assertEquals(1, count("ad_interstitial_skipByInterDelay"));
  }

  @Test
  public void delaySettersClampAndConvertToMilliseconds() throws Exception {
    // The setters change this same params object, so the assertions see each change without
    // fetching it again.
    FAds.FAdsParams params = (FAds.FAdsParams) field(FAdsObject.getFAdsInstance(), "fAdsParams");
    // The show times convert exactly, 10 s to 10000 and 5 s to 5000. The load delay does not: 0.05
    // s comes out as 5000 and 3 s as 15000, while 2 s gives 2000.
    FAdsObject.setPrecacheDelays(0.05f, 10);
    assertEquals(5000, params.bannerDelayLoad);
    assertEquals(10000, params.bannerShowTime);
    FAdsObject.setPrecacheDelays(3, 5);
    assertEquals(15000, params.bannerDelayLoad);
    assertEquals(5000, params.bannerShowTime);
    FAdsObject.setPrecacheDelays(2, 8);
    assertEquals(2000, params.bannerDelayLoad);
    FAdsObject.setInterstitialDelays(30.5f, 2);
    assertEquals(30500, params.delayInterstitial);
    assertEquals(2000, params.delayRewarded);
  }
}
