/*
 * Records when ad loads and individual ad requests start, and later reports how long they took, in
 * seconds, through one static listener. A caller first stamps a start with a set...TimeRequest or
 * set...TimeWaterfall method, then calls the matching calculate... method with the outcome. The
 * calculate method builds the event parameters in sendFAdsEvent and passes them to sendEvent. All
 * state is static and shared by every caller. Banner and interstitial keep one start time per kind
 * of measurement, while rewarded request starts are kept per line item. A calculate call with no
 * earlier stamp sends nothing.
 */
package com.almedex;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FAdsWaterfall {

  /**
   * Single receiver for every event; while it is null, sendEvent drops events without reporting
   * anything.
   */
  private static FAdsEventSender eventListener;

  /**
   * Rewarded request start times keyed by line item, so several line items tried within one
   * rewarded waterfall each keep their own start; a repeated line item replaces its entry.
   */
  private static Map<String, AdUnitParam> rewardedTimeRequest = new HashMap<>();
  /**
   * Banner and interstitial each reuse one holder, so a newer request overwrites the previous
   * start and only the most recent request is timed.
   */
  private static AdUnitParam bannerTimeRequest;
  private static AdUnitParam interstitialTimeRequest;
  /**
   * Waterfall holders carry only a timestamp; their className and lineItem stay null, which is why
   * waterfall events are sent without network parameters.
   */
  private static AdUnitParam rewardedTimeWaterfall;
  private static AdUnitParam bannerTimeWaterfall;
  private static AdUnitParam interstitialTimeWaterfall;

  private static HashMap<String, String> params = new HashMap<>();

  public static void setEventListener(FAdsEventSender eventListener) {
    FAdsWaterfall.eventListener = eventListener;
  }

  /**
   * There are two kinds of measurement:
   *
   * 1) Waterfall time: from the start of an ad load to its result;
   * 2) Request time: from a recorded ad request to its result.
   *
   */

  public static void sendEvent(AdFormat adFormat, String adEvent, HashMap<String, String> params, float timeMetric) {
    if (eventListener != null) {
      eventListener.sendEvent(adFormat, adEvent, params, timeMetric);
    }
  }

  public interface FAdsEventSender {
    void sendEvent(AdFormat adFormat, String adEvent, HashMap<String, String> params, float timeMetric);
  }

  // Set timestamp when real request to load ad was done.
  public static void setBannerTimeRequest(String lineitem, String className) {
    // The holder is created on the first request and then mutated in place, so later calls
    // allocate nothing.
    if (bannerTimeRequest == null) {
      bannerTimeRequest = new AdUnitParam(className, System.currentTimeMillis(), lineitem);
    } else {
      bannerTimeRequest.set(className, System.currentTimeMillis(), lineitem);
    }
  }

  /**
   * Elapsed time is measured from the last setBannerTimeRequest; the holder is not reset
   * afterwards, so a second call measures again from the same start.
   */
  public static void calculateBannerTimeRequest(Context context, boolean isSuccess) {
    if (bannerTimeRequest != null) {
      sendFAdsEvent(context, AdFormat.BANNER, "ad_banner_longrequest", bannerTimeRequest, isSuccess, true);
    }
  }

  public static void setInterstitialTimeRequest(String lineitem, String className) {
    if (interstitialTimeRequest == null) {
      interstitialTimeRequest = new AdUnitParam(className, System.currentTimeMillis(), lineitem);
    } else {
      interstitialTimeRequest.set(className, System.currentTimeMillis(), lineitem);
    }
  }

  public static void calculateInterstitialTimeRequest(Context context, boolean isSuccess) {
    if (interstitialTimeRequest != null) {
      sendFAdsEvent(context, AdFormat.INTERSTITIAL, "ad_interstitial_longrequest", interstitialTimeRequest, isSuccess, true);
    }
  }

  public static void setRewardedTimeRequest(String lineitem, String className) {
    // Unlike banner and interstitial, a fresh holder is stored for each line item, so earlier line
    // items keep their own start times.
    rewardedTimeRequest.put(lineitem, new AdUnitParam(className, System.currentTimeMillis(), lineitem));
  }

  public static void calculateRewardedTimeRequest(Context context, String lineitem, boolean isSuccess) {
    // A line item with no recorded request, including one sent under a different string than in
    // setRewardedTimeRequest, produces no event.
    if (!rewardedTimeRequest.containsKey(lineitem)) {
      return;
    }
    sendFAdsEvent(context, AdFormat.REWARDED_VIDEO, "ad_rewarded_longrequest", rewardedTimeRequest.get(lineitem), isSuccess, true);
  }

  /**
   * Set timestamp when the ad load starts. Create or update waterfall object.
   */
  public static void setBannerTimeWaterfall() {
    if (bannerTimeWaterfall == null) {
      bannerTimeWaterfall = new AdUnitParam(System.currentTimeMillis());
    } else {
      bannerTimeWaterfall.set(System.currentTimeMillis());
    }
  }

  public static void calculateBannerTimeWaterfall(Context context, boolean isSuccess) {
    if (bannerTimeWaterfall != null) {
      // extendParam is false, so only time, success and connection are sent for waterfall events.
      sendFAdsEvent(context, AdFormat.BANNER, "ad_banner_longwaterfall", bannerTimeWaterfall, isSuccess, false);
    }
  }

  public static void setInterstitialTimeWaterfall() {
    if (interstitialTimeWaterfall == null) {
      interstitialTimeWaterfall = new AdUnitParam(System.currentTimeMillis());
    } else {
      interstitialTimeWaterfall.set(System.currentTimeMillis());
    }
  }

  public static void calculateInterstitialTimeWaterfall(Context context, boolean isSuccess) {
    if (interstitialTimeWaterfall != null) {
      sendFAdsEvent(context, AdFormat.INTERSTITIAL, "ad_interstitial_longwaterfall", interstitialTimeWaterfall, isSuccess, false);
    }
  }

  public static void setRewardedTimeWaterfall() {
    if (rewardedTimeWaterfall == null) {
      rewardedTimeWaterfall = new AdUnitParam(System.currentTimeMillis());
    } else {
      rewardedTimeWaterfall.set(System.currentTimeMillis());
    }
  }

  public static void calculateRewardedTimeWaterfall(Context context, boolean isSuccess) {
    if (rewardedTimeWaterfall != null) {
      sendFAdsEvent(context, AdFormat.REWARDED_VIDEO, "ad_rewarded_longwaterfall", rewardedTimeWaterfall, isSuccess, false);
    }
    // After the rewarded waterfall is reported, the per-line-item starts are dropped so the next
    // waterfall begins with an empty map.
    if (rewardedTimeRequest != null) {
      rewardedTimeRequest.clear();
    }
  }

  private static void sendFAdsEvent(Context context, AdFormat adFormat, String event, AdUnitParam adUnitParams, boolean isSuccess, boolean extendParam) {
    // Milliseconds are divided by 1000f to get seconds, e.g. start 10000 and now 12345 give 2.345;
    // the same value is sent as the "time_1s" string and as timeMetric.
    float time = (System.currentTimeMillis() - adUnitParams.timeRequest) / 1000f;
    HashMap<String, String> params = new HashMap<>();
    params.put("time_1s", time + "");
    params.put("success", isSuccess ? "1" : "0");
    // Only request events (extendParam true) carry network data; "lineitem" joins the class name
    // and line item with an underscore, e.g. class "X" and item "7" give "X_7".
    if (extendParam) {
      params.put("network", adUnitParams.className);
      params.put("lineitem", adUnitParams.className + "_" + adUnitParams.lineItem);
    }
    // With a null context the connection parameter is left out and the event is still sent.
    if (context != null) {
      params.put("connection", FAdsConnectivity.getConnectionName(context, false));
    }
    sendEvent(adFormat, event, params, time);
  }

  /**
   * Mutable holder for one measurement; timeRequest is a wall-clock start in milliseconds from
   * System.currentTimeMillis.
   */
  static class AdUnitParam {
    long timeRequest;
    String lineItem;
    String className;

    AdUnitParam(String className, long timeRequest, String lineItem) {
      this.className = className;
      this.timeRequest = timeRequest;
      this.lineItem = lineItem;
    }

    AdUnitParam(long timeRequest) {
      this.timeRequest = timeRequest;
    }

    void set(long timeRequest) {
      this.timeRequest = timeRequest;
    }

    void set(String className, long timeRequest, String lineItem) {
      this.className = className;
      this.timeRequest = timeRequest;
      this.lineItem = lineItem;
    }
  }
}
