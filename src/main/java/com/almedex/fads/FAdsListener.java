package com.almedex.fads;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;

/**
 * Receives everything FAds reports to the app. Set it with {@link FAdsObject#setListener}.
 */
public interface FAdsListener {

  /**
   * The SDK is initialized. Return the activity that hosts the ads; null stops the setup.
   */
  Activity FAdsMoPubInitialized(String privacyPolicyUrl, String vendorListUrl);

  /**
   * An ad or module event; service is null for FAds' own events, or the name of the service that
   * a token event is meant for.
   */
  void FAdsEvent(String eventName, HashMap<String, String> params, String service);

  /**
   * The banner view that is on screen with its size in dp, so the app can place it.
   */
  void FAdsBannerPosition(View banner, int width, int height);

  /**
   * The user watched a rewarded video to its end.
   */
  void FAdsShouldReward();

  /**
   * Impression level revenue data, as the SDK's JSON.
   */
  void onImpressionCallbackReceived(String impressionData);
}
