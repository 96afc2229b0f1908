/*
 * Bridges Unity script calls to the native FAdsObject API and sends native ad events back to
 * Unity. Unity obtains the shared instance from getInstance, calls FAdsUnityInitialize with its
 * activity, and then uses the wrapper methods, each of which passes that stored activity on.
 * Initialization looks up UnityPlayer.UnitySendMessage by reflection and installs an FAdsListener
 * whose callbacks turn their data into strings and deliver them to the FAdsManager object in
 * Unity. The banner position chosen by setBannerPosition is read each time the listener lays out a
 * banner.
 */
package com.almedex.fadsproxy;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.almedex.fads.FAdsListener;
import com.almedex.fads.FAdsObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class that handles the communication between unity and native mobilemediation library
 */
public class FAdsUnityPlugin {
    private static float density = -1.0f;
    private static int bannerHeightPx = -1;
    private Activity activity;
    private static FAdsUnityPlugin instance;
    /**
     * Name of the Unity object that receives every message; the constants below are the method
     * names called on it.
     */
    private static final String UnityEventHandlerClassName = "FAdsManager";
    private static final String InitCallbackMethodName = "SdkInitialized";
    private static final String RewardCallbackMethodName = "ShouldReward";
    private static final String AdsImpressionCallbackMethodName = "AdsRevenueImpression";
    private static final String AdsEventMethodName = "AdsEvent";
    /**
     * Static and set only during initialization; it stays unset if the Unity player class cannot
     * be found.
     */
    private static Method unitySendMessage;
    private boolean inited;
    private boolean bannerOnTop = false;


    /**
     * Created lazily on first call; every later call returns the same instance.
     */
    public static FAdsUnityPlugin getInstance() {
        if (instance == null) {
            instance = new FAdsUnityPlugin();
        }
        return instance;
    }

    private Activity getActivity() {
        return activity;
    }

    /**
     * this method is called by unity code to initialize mobilemediation sdk
     */
    public void FAdsUnityInitialize(Activity _activity) {
        if (inited) {
            return;
        }

        // Set before the null check, so a first call with a null activity still marks the plugin
        // initialized and later calls return at once.
        inited = true;

        if (_activity == null) {
            return;
        }

        activity = _activity;

        //init unity callback
        try {
            Log("trying to get unity message method");
            // The method is static, taking the object name, method name and one string argument;
            // lookup errors are caught and only logged.
            unitySendMessage = Class.forName("com.unity3d.player.UnityPlayer").getMethod("UnitySendMessage", String.class, String.class, String.class);
            Log("unity message method OK");
        } catch (Exception e) {
            e.printStackTrace();
            Log("failed to get unity message method, unity class not found");
        }

        FAdsObject.setListener(new FAdsListener() {
            @Override
            public void onImpressionCallbackReceived(String impressionData) {
                // Null or empty impression data is logged and not forwarded to Unity.
                if (impressionData == null || impressionData.isEmpty()) {
                    Log("onImpressionCallbackReceived null or empty data");
                } else {
                    UnitySendMessage(AdsImpressionCallbackMethodName, impressionData);
                }
            }

            @Override
            public void FAdsBannerPosition(View banner, int width, int heightForFullscreenDp) {
                int unityHeightInPx;

                // The height arrives in dp and is converted to pixels; the banner always spans the
                // full width and is pinned to the top or bottom edge.
                unityHeightInPx = FAdsObject.dpToPx(getActivity(), heightForFullscreenDp);

                if (bannerOnTop) {
                    banner.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, unityHeightInPx, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
                } else {
                    banner.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, unityHeightInPx, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
                }
            }

            @Override
            public void FAdsEvent(String eventName, HashMap<String, String> map, String service) {
                Log("FAdsEvent " + eventName);
                JSONObject result = new JSONObject();
                // Null name and service are replaced by empty strings, so the JSON always carries
                // both fields.
                eventName = eventName == null ? "" : eventName;

                try {
                    service = service == null ? "" : service;
                    result.put("eventName", eventName);
                    result.put("service", service);
                    // Keys and values go into two parallel arrays filled in the same loop, e.g.
                    // {"eventName":"ad_rewarded_request","service":"","eventKeys":["connection","adUnit"],"eventVals":[...]};
                    // with a null map both arrays are left out.
                    if (map != null) {
                        JSONArray keys = new JSONArray();
                        JSONArray values = new JSONArray();
                        for (String key : map.keySet()) {
                            keys.put(key);
                            values.put(map.get(key));
                        }
                        result.put("eventKeys", keys);
                        result.put("eventVals", values);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log("FAdsEvent event ex");
                }
                // Sent even after a JSON error, with whatever fields were added before it.
                UnitySendMessage(AdsEventMethodName, result.toString());
            }

            @Override
            public void FAdsShouldReward() {
                Log("FAdsShouldReward");
                // The reward message carries no data, only the method call.
                UnitySendMessage(RewardCallbackMethodName, "");
            }

            @Override
            public Activity FAdsMoPubInitialized(String privacyPolicy, String vendorList) {
                Log("FAdsMoPubInitialized");
                privacyPolicy = privacyPolicy == null ? "" : privacyPolicy;
                vendorList = vendorList == null ? "" : vendorList;

                JSONObject urlsJsonObject = new JSONObject();
                try {
                    urlsJsonObject.put("privacyPolicyUrl", privacyPolicy);
                    urlsJsonObject.put("vendorListUrl", vendorList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnitySendMessage(InitCallbackMethodName, urlsJsonObject.toString());

                // The stored activity is handed back to the caller; it is null if initialization
                // received none.
                return getActivity();
            }
        });
        Log("FAdsUnityInitialized");
    }


    public void FAdsInitializeConfig(String jsonConfig, String configTag) {
        // Like the wrappers below, this passes the activity stored at initialization, which is
        // null before FAdsUnityInitialize runs.
        FAdsObject.initializeConfig(getActivity(), jsonConfig, configTag);
    }

    public String GetConnectionType() {
        return FAdsObject.getConnectionName(getActivity());
    }

    /**
     * this should be called by unity code to check if the user is under GDPR if
     * necessary
     *
     * @return [gdpr]  0 - unknown, 1 - true, -1 - false
     */
    public int isGDPRApplicable() {
        Boolean result = FAdsObject.isGDPRApplicable();
        if (result == null) {
            return 0;
        }
        return result ? 1 : -1;
    }

    /**
     * @param position 0 - BoxCenterBottom, 1 - BoxCenterTop
     */
    public void setBannerPosition(int position) {
        //Transform: BoxCenterBottom = 0, BoxCenterTop = 1
        if (position == 1) {
            // Only 1 selects the top; any other value selects the bottom, and the choice applies
            // to the next banner layout.
            bannerOnTop = true;
        } else {
            bannerOnTop = false;
        }
    }

    public void BannerShow() {
        FAdsObject.bannerShow(getActivity());
    }

    public void BannerHide() {
        FAdsObject.bannerHide();
    }

    public void ShowInterstitial() {
        FAdsObject.interstitialShow(getActivity());
    }

    public void ShowRewarded() {
        FAdsObject.rewardedShow(getActivity());
    }

    /**
     * called by unity code to say that the user has granted us to collect data
     * (GDPR specific)
     */
    public void GrantConsent() {
        FAdsObject.grantConsent(getActivity());
    }

    public void Enable(boolean isEnable) {
        FAdsObject.enable(getActivity(), isEnable);
    }

    /**
     * wrapper for calling unity methods
     *
     */
    private void UnitySendMessage(String method, String arg) {
        Log("methodName:" + method + " args:" + arg);

        try {
            // Invoked with a null receiver because UnitySendMessage is static; only access and
            // invocation errors are caught here.
            unitySendMessage.invoke(null, UnityEventHandlerClassName, method, arg);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Log("EXCEPTION" + " methodName:" + method);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Log("EXCEPTION" + " methodName:" + method);
        }
    }

    public static void Log(String text) {
        // Verbose logging happens only while FAdsObject reports logging as enabled.
        if (FAdsObject.isLog()) {
            Log.v("FAdsPlugin", text);
        }
    }

    /**
     * Get Activity's density metrics.
     */
    private static float getScreenDensity() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Reads density from the singleton's activity; without one it logs a warning and returns
        // 160.0f.
        Activity activity = FAdsUnityPlugin.getInstance().getActivity();

        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);
            return displayMetrics.density;
        } else {
            Log.w("FAdsWrapper", "getScreenDensity: Activity was null, so using default screen density.");
            return 160.0f;
        }
    }
}
