package com.almedex.fads;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.almedex.FAdsConnectivity;

/**
 * The {@code FAds} class provide main methods to display Ad: banner, interstitial and video ads/
 *
 * <p>
 * <b>IMPORTANT</b> before use this class you must initialize fads library with
 * {@link FAdsObject#initializeConfig(Activity, String, String)} method.
 * </p>
 */

public class FAdsObject {

  public static final String MODULE_VERSION = "1.7.4";
  public static final String MOPUB_VERSION = "5.8.0";
  private FAds fAdsModule;
  private static FAdsObject instance;

  /**
   * Creates the module on first use and replaces it once it has been destroyed, so callers never
   * get a destroyed module. Any call through this class, even isInit, can create a new module.
   */
  protected static FAds getFAdsInstance() {
    if (instance == null) {
      instance = new FAdsObject();
    } else if (instance.fAdsModule.destroyed) {
      instance = new FAdsObject();
    }
    return instance.fAdsModule;
  }

  private FAdsObject() {
    fAdsModule = new FAds();
  }

  /**
   * Set FAds event listener.
   *
   * @param listener - set FAds event listener to track all events
   */
  public static void setListener(FAdsListener listener) {
    getFAdsInstance().setListener(listener);
  }

  /**
   * Turn on/off log.
   *
   * @param isOn
   */
  public static void setLog(boolean isOn) {
    getFAdsInstance().setLog(isOn);
  }

  /**
   * Check whether log is on or off.
   */
  public static boolean isLog() {
    return getFAdsInstance().isLogEnabled();
  }

  /**
   * Initialize FAds module.
   *
   * @param activity {@link Activity} instance.
   * @param jsonConfig
   * @param configTag
   */
  public static void initializeConfig(final Activity activity, final @Nullable String jsonConfig, final @Nullable String configTag) {
    getFAdsInstance().initializeConfig(activity, jsonConfig, configTag);
  }

  /**
   * Show banner AD.
   *
   * @param activity {@link Activity} instance.
   */
  public static void bannerShow(final Activity activity) {
    // getFAdsInstance is called again inside run, so the action goes to whichever module is
    // current when the runnable executes, not when it was posted.
    FAdsUtils.runOnUiThread(getFAdsInstance().getHandler(), new Runnable() {
      @Override
      public void run() {
        getFAdsInstance().bannerShow(activity);
      }
    });
  }

  /**
   * Hide banner AD.
   */
  public static void bannerHide() {
    FAdsUtils.runOnUiThread(getFAdsInstance().getHandler(), new Runnable() {
      @Override
      public void run() {
        getFAdsInstance().bannerHide();
      }
    });
  }

  /**
   * Set banner precache delays.
   *
   * @param delayLoadSec seconds before the hidden banner reloads
   * @param showTimeSeconds seconds a banner stays on screen before the swap
   */
  public static void setPrecacheDelays(float delayLoadSec, float showTimeSeconds) {
    getFAdsInstance().setPrecacheDelays(delayLoadSec, showTimeSeconds);
  }

  /**
   * Set the delays that skip an interstitial.
   *
   * @param delayInsSeconds seconds after the last interstitial
   * @param delayRvsSeconds seconds after the last rewarded video
   */
  public static void setInterstitialDelays(float delayInsSeconds, float delayRvsSeconds) {
    getFAdsInstance().setInterstitialDelays(delayInsSeconds, delayRvsSeconds);
  }

  /**
   * Show/hide banner on the screen if it has been used.
   *
   * @param activity {@link Activity} instance.
   * @param isEnabled is true then banner show up on screen, otherwise list hide.
   */
  public static void enable(final Activity activity, final boolean isEnabled) {
    FAdsUtils.runOnUiThread(getFAdsInstance().getHandler(), new Runnable() {
      @Override
      public void run() {
        getFAdsInstance().enable(activity, isEnabled);
      }
    });
  }

  /**
   * Return true if interstitial is ready to show
   *
   * @return true if ready
   */

  public static boolean isInterstitialReady() {
    // Ready checks run on the calling thread, unlike the show, hide and load calls, which go
    // through the module handler.
    return getFAdsInstance().isInterstitialReady();
  }

  /**
   * Show interstitial AD.
   *
   * @param activity {@link Activity} instance.
   */
  public static void interstitialShow(final Activity activity) {
    FAdsUtils.runOnUiThread(getFAdsInstance().getHandler(), new Runnable() {
      @Override
      public void run() {
        getFAdsInstance().interstitialShow(activity);
      }
    });
  }

  /**
   * Download video AD.
   */
  public static void rewardedNeed() {
    FAdsUtils.runOnUiThread(getFAdsInstance().getHandler(), new Runnable() {
      @Override
      public void run() {
        getFAdsInstance().rewardedNeed();
      }
    });
  }

  /**
   * Return true if Rewarded Video is ready
   *
   * @return true if ready
   */
  public static boolean isRewardedReady() {
    return getFAdsInstance().isRewardedReady();
  }

  /**
   * Show video AD.
   *
   * @param activity
   */
  public static void rewardedShow(final Activity activity) {
    FAdsUtils.runOnUiThread(getFAdsInstance().getHandler(), new Runnable() {
      @Override
      public void run() {
        getFAdsInstance().rewardedShow(activity);
      }
    });
  }

  /**
   * Call it when you need to understand whether you need show ConsentForm.
   *
   * @return true if need to show ConsentForm
   */
  public static boolean isNeedShowConsent() {
    return getFAdsInstance().isNeedShowConsent();
  }

  /**
   * grant Consent User
   */

  public static void grantConsent(final Activity activity) {
    FAdsUtils.runOnUiThread(getFAdsInstance().getHandler(), new Runnable() {
      @Override
      public void run() {
        getFAdsInstance().grantConsent(activity);
      }
    });
  }

  /**
   * return true if is GDPR Applicable
   */

  @Nullable
  public static Boolean isGDPRApplicable() {
    return getFAdsInstance().isGDPRApplicable();
  }

  /**
   * Check whether FAds initialize or not.
   */
  public static boolean isInit() {
    return getFAdsInstance().isInit();
  }

  /**
   * Check whether device has tablet screen or not.
   *
   * @param context {@link Context} instance.
   */

  public static boolean isTabletScreen(Context context) {
    int minScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
    // Tablet means the smallest screen width is at least 728 dp, e.g. 800 dp gives true and 600 dp
    // gives false.
    return minScreenWidthDp >= 728;
  }

  /**
   * Set device type.
   *
   * @param isTablet
   */
  public static void setTablet(boolean isTablet) {
    getFAdsInstance().setTablet(isTablet);
  }

  /**
   * Return name device internet connection, or "unknown" on error.
   *
   * @param context
   */

  public static String getConnectionName(Context context) {
    // Any exception becomes "unknown", so callers always get a non-null name from this method.
    try {
      return FAdsConnectivity.getConnectionName(context, false);
    } catch (Exception ignored) {
      return "unknown";
    }
  }

  /**
   * Filter events list.
   */
  public static boolean shouldLogEvent(String event, String writeToLog) {
    // Before initialization, filtering is skipped and every event is allowed, with a forced log
    // line each time.
    if (FAdsObject.isInit()) {
      return FAdsEventProcced.filterEvent(event, writeToLog);
    }
    FAdsUtils.writeLogsForce("Initialize FAds first");
    return true;
  }

  /**
   * Convert size in DP to pixels.
   *
   * @param activity
   * @param dp
   */

  public static int dpToPx(Activity activity, int dp) {
    return FAdsUtils.dpToPx(activity, dp);
  }

  /**
   * Return banner max size that can be displayed for exactly screen resolution.
   */

  @Nullable
  public static FAds.FAdsBannerSize getBannerMaxSize() {
    return getFAdsInstance().getBannerMaxSize();
  }

  /**
   * Clear cache.
   */
  public static boolean clearCache(Context context) {
    // Calls FAdsUtils directly, so it works without an initialized module.
    return FAdsUtils.clearCache(context);
  }
}
