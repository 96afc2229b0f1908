/*
 * Runs banner, interstitial and rewarded ads on top of the MoPub SDK, gated by a consent check and
 * a module-wide on/off switch. initializeConfig parses the JSON config (or the cached copy), sizes
 * the banner and posts initialize to the main looper. initialize starts MoPub. Its completion
 * callback runs onInitComplete, which reads consent data, gets an activity from the listener, and
 * installs the waterfall timing filter, the impression listener and the lifecycle callbacks. It
 * then creates the ad objects through initAllInternalThings when consent allows; otherwise
 * grantConsent does this later. The shared fAdsParams and the active flag decide what every show,
 * ready and init call may do, and the lifecycle callbacks forward resume, pause, stop and destroy
 * only for the activity the ads are attached to.
 */
package com.almedex.fads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.sdk.AppLovinSdk;
import com.almedex.AdFormat;
import com.almedex.FAdsConnectivity;
import com.almedex.FAdsWaterfall;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.hyprmx.android.sdk.core.HyprMX;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.ConsentData;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;
import com.my.target.common.MyTargetPrivacy;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;

/**
 * Holds at most one banner, one interstitial and one rewarded object, created lazily on first need
 * and reused or updated when the init paths run again.
 */
class FAds {
    /**
     * Both version strings are only written to the log when initialize starts.
     */
    private final static String VERSION = FAdsObject.MODULE_VERSION;
    private final static String VERSION_MOPUB = FAdsObject.MOPUB_VERSION;
    private Interstitial mInterstitial;
    private FrameLayout frameLayout;
    private PreCachedBanner banner;
    private RewardedVideo rewardedVideo;
    private PersonalInfoManager mPersonalInfoManager;
    /**
     * Module-wide switch changed through enable(); the show, ready and init paths check it, and
     * onResume, initInterstitial and initRewarded pass it on to the ad objects through setActive.
     */
    private boolean active = true;
    private Application.ActivityLifecycleCallbacks lifecycleCallback;
    /**
     * Loaded from stored preferences in onInitComplete and set by grantConsent; isCanInit combines
     * it with the GDPR flag.
     */
    private boolean consentGranted = false;
    private FAdsListener listener;
    private Handler handler;
    /**
     * Boxed so that null means not decided yet: initializeConfig fills it from screen detection
     * only if setTablet was not called first, and initBannerMaxSize skips sizing while it is null.
     */
    private Boolean tablet;

    /**
     * Becomes true at the end of initAllInternalThings, so the crash check in onInitComplete fires
     * only before the first full init of this object.
     */
    protected boolean wasInit;
    /**
     * Set by onDestroy after teardown.
     */
    protected boolean destroyed;

    /**
     * Both links stay empty unless MoPub returns consent data in onInitComplete; they are handed
     * to the listener as they are.
     */
    private String URL_MP_VENDORS = "";
    private String URL_MP_PRIVACY = "";

    /**
     * One shared config object: FAdsUtils.initParams fills it, the banner and interstitial get the
     * same reference, and setPrecacheDelays, setInterstitialDelays and setTablet change it in
     * place.
     */
    private FAdsParams fAdsParams = new FAdsParams();

    /**
     * The size fields are static, so every instance shares one set of values; this instance is
     * only the handle getBannerMaxSize returns. They stay 0 until initBannerMaxSize runs with a
     * known tablet flag.
     */
    private FAdsBannerSize fAdsBannerSize = new FAdsBannerSize();
    public static class FAdsBannerSize {
        public static int BANNER_WIDTH_DP;
        public static int BANNER_HEIGHT_DP;
        public static int BANNER_WIDTH_PX;
        public static int BANNER_HEIGHT_PX;
    }

    private FAdsWaterfall.FAdsEventSender eventSender;
    /**
     * Non-null means the listener is registered with ImpressionsEmitter;
     * registerImpressionListener uses this to register once, and onDestroy removes it and clears
     * the field.
     */
    private ImpressionListener mImpressionListener;

    /**
     * Values parsed from the JSON config. Delays and show times are kept in milliseconds.
     */
    static class FAdsParams {
        boolean log;

        String adUnitBanner = "";
        String adUnitInterstitial = "";
        String adUnitRewarded = "";

        String pubNativeAppId = "";
        String inneractiveAppId = "";

        boolean isTablet;

        /**
         * Defaults of 5 s before loading and 15 s of display per banner; setPrecacheDelays
         * replaces both.
         */
        long bannerDelayLoad = 5000;
        long bannerShowTime = 15000;
        /**
         * Minimum gaps in ms enforced by interstitialShow. At the default 0 the elapsed time can
         * never be less, so nothing is skipped.
         */
        long delayInterstitial;
        long delayRewarded;

        /**
         * initializeConfig stops without starting the SDK when this is still false after parsing.
         */
        boolean init;
        boolean isInit() {
            return init;
        }
        void setInit(boolean inited) {
            this.init = inited;
        }

        String amazonAppKey = "";
        String amazonBannerSlotUUID = "";
        String amazonInterstitialSlotUUID = "";
        boolean amazonTest = false;
        boolean amazonIsStatic = true;

        /**
         * Thresholds for the timing event filter in onInitComplete, compared directly with the
         * waterfallServingTime it receives. A value of 0 turns reporting off for that format and
         * event kind.
         */
        float bannerLongWaterfall = 0f;
        float interstitialLongWaterfall = 0f;
        float rewardedLongWaterfall = 0f;

        float bannerLongRequest = 0f;
        float interstitialLongRequest = 0f;
        float rewardedLongRequest = 0f;

        /**
         * Passed as is to the RewardedVideo constructor.
         */
        HashMap<String, String> tokens = new HashMap<>();
    }

    /**
     * Existing interstitial and banner objects get the new listener right away; objects created
     * later read it from the field.
     */
    protected void setListener(FAdsListener listener) {
        this.listener = listener;
        if (mInterstitial != null) {
            mInterstitial.setListener(listener);
        }
        if (banner != null) {
            banner.setListener(listener);
        }
    }

    /**
     * Sets the MoPub log level at once; initialize reads the same flag again through isLogEnabled
     * when it builds the SDK configuration.
     */
    protected void setLog(boolean log) {
        fAdsParams.log = log;
        if (fAdsParams.log) {
            MoPubLog.setLogLevel(MoPubLog.LogLevel.INFO);
        } else {
            MoPubLog.setLogLevel(MoPubLog.LogLevel.NONE);
        }
    }

    /**
     * MoPub needs one ad unit to initialize, so this picks the first non-empty one in the order
     * banner, interstitial, rewarded. For example, with an empty banner unit and an interstitial
     * unit set, the interstitial unit is used. If all three are empty, an empty string is passed.
     * Completion arrives through sdkInitializationListener.
     */
    private void initialize(final Activity activity) {
        FAdsUtils.writeLogs("FAds Module version: "+VERSION);
        FAdsUtils.writeLogs("MoPub version: "+VERSION_MOPUB);
        FAdsUtils.writeLogs("Try to initialize with adUnits:" +
                "\nbanner: " + fAdsParams.adUnitBanner +
                "\ninterstitial: " + fAdsParams.adUnitInterstitial +
                "\nrewarded: " + fAdsParams.adUnitRewarded);
        String adUnit = "";
        if (!fAdsParams.adUnitBanner.isEmpty()) {
            adUnit = fAdsParams.adUnitBanner;
            FAdsUtils.writeLogs("adUnit for banner was selected as init adUnit");
        } else if (!fAdsParams.adUnitInterstitial.isEmpty()) {
            adUnit = fAdsParams.adUnitInterstitial;
            FAdsUtils.writeLogs("adUnit for interstitial was selected as init adUnit");
        } else if (!fAdsParams.adUnitRewarded.isEmpty()) {
            adUnit = fAdsParams.adUnitRewarded;
            FAdsUtils.writeLogs("adUnit for rewarded was selected as init adUnit");
        } else {
            FAdsUtils.writeLogs("All adUnits are empty!!! ");
        }
        // Legitimate interest is allowed, and the log level follows the same flag as setLog.
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnit)
                .withLogLevel(isLogEnabled() ? MoPubLog.LogLevel.INFO : MoPubLog.LogLevel.NONE)
                .withLegitimateInterestAllowed(true)
                .build();
        MoPub.initializeSdk(activity, sdkConfiguration, sdkInitializationListener);
    }

    /**
     * Routes onInitComplete through the main-looper handler from getHandler, so consent and view
     * work runs on the UI thread.
     */
    private SdkInitializationListener sdkInitializationListener = new SdkInitializationListener() {

        @Override
        public void onInitializationFinished() {
            FAdsUtils.runOnUiThread(getHandler(), new Runnable() {
                @Override
                public void run() {
                    onInitComplete();
                }
            });
        }
    };

    /**
     * Runs once MoPub is ready. The listener must return the activity, or setup stops early and
     * leaves no event filter, no impression listener and no ads. The steps after that need the
     * activity for stored flags, lifecycle registration and network init.
     */
    private void onInitComplete() {
        mPersonalInfoManager = MoPub.getPersonalInformationManager();
        if (mPersonalInfoManager != null) {
            ConsentData consentData = mPersonalInfoManager.getConsentData();
            if (consentData != null) {
                URL_MP_VENDORS = consentData.getCurrentVendorListLink();
                URL_MP_PRIVACY = consentData.getCurrentPrivacyPolicyLink();
            }
        }
        FAdsUtils.writeLogs("FAds initilized");
        FAdsUtils.writeLogs("Vendors link: " + URL_MP_VENDORS);
        FAdsUtils.writeLogs("Privacy link: " + URL_MP_PRIVACY);
        FAdsUtils.writeLogs("GDPR applicable: " + isGDPRApplicable());
        FAdsUtils.writeLogs("Consent status: " + currentConsentStatus());
        FAdsUtils.writeLogs("Should show consent dialog: " + shouldShowConsentDialog());

        // Without a listener the activity stays null, so the early return below also covers the
        // case where setListener was never called.
        Activity activity = null;
        if (listener != null) {
            activity = listener.FAdsMoPubInitialized(URL_MP_PRIVACY, URL_MP_VENDORS);
        }
        if (activity == null) {
            FAdsUtils.writeLogs("FAds initilization error: activity is null");
            return;
        }

        // Read only now, because the stored flag needs a Context.
        consentGranted = FAdsUtils.readBool(activity, FAdsUtils.CONSENT_GRANTED);

        FAdsUtils.writeLogs("Need show consent dialog: "+isNeedShowConsent());
        // Forwards a timing event only when its name contains "request" or "waterfall" and the
        // time is over that format's threshold. Example: bannerLongRequest 2.0 and
        // "banner_request" taking 3.5 means it is forwarded; at 1.0, or with the threshold at 0,
        // it is dropped. A name containing both words is checked against both thresholds and can
        // be forwarded twice.
        eventSender = new FAdsWaterfall.FAdsEventSender() {
            @Override
            public void sendEvent(AdFormat adFormat, String eventName, HashMap<String, String> headers, float waterfallServingTime) {
                // AdFormat values other than these three cases are ignored.
                switch (adFormat) {
                    case BANNER:
                        if (eventName.contains("request")) if (fAdsParams.bannerLongRequest > 0 && waterfallServingTime > fAdsParams.bannerLongRequest) {
                            if (listener != null) {
                                listener.FAdsEvent(eventName, headers, null);
                                FAdsUtils.writeLogs("waterfall banner timings:\n" + eventName, headers);
                            }

                        }
                        if (eventName.contains("waterfall")) if (fAdsParams.bannerLongWaterfall > 0 && waterfallServingTime > fAdsParams.bannerLongWaterfall) {
                            if (listener != null) {
                                listener.FAdsEvent(eventName, headers, null);
                                FAdsUtils.writeLogs("waterfall banner timings:\n" + eventName, headers);
                            }
                        }
                        break;
                    case INTERSTITIAL:
                        if (eventName.contains("request")) if (fAdsParams.interstitialLongRequest > 0 && waterfallServingTime > fAdsParams.interstitialLongRequest) {
                            if (listener != null) {
                                listener.FAdsEvent(eventName, headers, null);
                                FAdsUtils.writeLogs("waterfall interstitial timings:\n" + eventName, headers);
                            }

                        }
                        if (eventName.contains("waterfall")) if (fAdsParams.interstitialLongWaterfall > 0 && waterfallServingTime > fAdsParams.interstitialLongWaterfall) {
                            if (listener != null) {
                                listener.FAdsEvent(eventName, headers, null);
                                FAdsUtils.writeLogs("waterfall interstitial timings:\n" + eventName, headers);
                            }
                        }
                        break;
                    case REWARDED_VIDEO:
                        if (eventName.contains("request")) if (fAdsParams.rewardedLongRequest > 0 && waterfallServingTime > fAdsParams.rewardedLongRequest) {
                            if (listener != null) {
                                listener.FAdsEvent(eventName, headers, null);
                                FAdsUtils.writeLogs("waterfall rewarded timings:\n" + eventName, headers);
                            }

                        }
                        if (eventName.contains("waterfall")) if (fAdsParams.rewardedLongWaterfall > 0 && waterfallServingTime > fAdsParams.rewardedLongWaterfall) {
                            if (listener != null) {
                                listener.FAdsEvent(eventName, headers, null);
                                FAdsUtils.writeLogs("waterfall rewarded timings:\n" + eventName, headers);
                            }
                        }
                        break;
                }
            }
        };
        FAdsWaterfall.setEventListener(eventSender);

        // 1 unless MoPub says GDPR does not apply; an unknown (null) answer counts as subject to
        // GDPR.
        int subjectToGDPR = 1;
        if (isGDPRApplicable() != null && !isGDPRApplicable()) {
            subjectToGDPR = 0;
        }
        // Registered before ads exist so their host activity's events are caught from the start;
        // the method ignores repeat calls.
        registerLifecycleListener(activity);
        // call registerimpression before inititalize any other ads
        registerImpressionListener();
        // A false result from initPersistanceStorage is treated as the previous session not having
        // ended through onDestroy, which calls cleanPersistanceStorage. It is reported only before
        // this object's first full init, and only when a listener exists.
        if (!FAdsUtils.initPersistanceStorage(activity) && !wasInit && listener != null) {
            FAdsUtils.writeLogs("App wasn't close correctly...");
            listener.FAdsEvent("app_user_crash", null, null);
        }
        FAdsUtils.storeCommonString(activity, "IABConsent_SubjectToGDPR", ""+subjectToGDPR);

        // When consent is still missing, grantConsent later calls initAllInternalThings with the
        // same activity it receives.
        if (isCanInit()) {
            initAllInternalThings(activity);
        } else {
            FAdsUtils.writeLogs("waiting for granting consent...");
        }
    }

    /**
     * Registers at most one impression listener. For each impression with data it logs the JSON
     * and reports it both raw and as an "ad_imp_<format>_impression" event with ad group and
     * revenue.
     */
    private void registerImpressionListener() {
        if (mImpressionListener != null) return;
        mImpressionListener = new ImpressionListener() {
            @Override
            public void onImpression(@NonNull String adUnitId, @Nullable ImpressionData impressionData) {
                // Your code will run here after an impression occurs.
                NumberFormat formatter = new DecimalFormat("#0.000000");
                if (impressionData == null) {
                    FAdsUtils.writeLogs("imp list: impression data not available for adUnitId= "+adUnitId);
                } else {
                    String jsonImpression;
                    // toString(2) pretty-prints with two-space indents; if it throws, the compact
                    // form is used instead.
                    try {
                        jsonImpression = impressionData.getJsonRepresentation().toString(2);
                    } catch (Exception jsonException) {
                        jsonImpression = impressionData.getJsonRepresentation().toString();
                    }
                    FAdsUtils.writeLogs("imp list: impression data adUnitId= "+adUnitId+":\n"+ jsonImpression);
                    if (listener != null) {
                        listener.onImpressionCallbackReceived(jsonImpression);
                        HashMap<String, String> eventsMap = new HashMap<>();
                        eventsMap.put("adgroup_name", impressionData.getAdGroupName());
                        eventsMap.put("publisher_revenue", formatter.format(impressionData.getPublisherRevenue()));
                        // The format name is lower-cased and stripped of whitespace, so "Rewarded
                        // Video" gives "ad_imp_rewardedvideo_impression".
                        String eventName = "ad_imp_" + impressionData.getAdUnitFormat().toLowerCase().replaceAll("\\s", "") + "_impression";
                        listener.FAdsEvent(eventName, eventsMap, null);
                    }
                }
            }
        };
        ImpressionsEmitter.addListener(mImpressionListener);
    }

    /**
     * True when consent was granted here or MoPub reports GDPR does not apply; a null GDPR answer
     * (no consent manager yet) requires granted consent.
     */
    private boolean isCanInit() {
        return consentGranted || isGDPRApplicable() != null && !isGDPRApplicable();
    }

    /**
     * Called from onInitComplete, grantConsent and enable(true), so it must tolerate repeats: the
     * banner layout is re-attached, an interstitial with an unchanged ad unit is kept, and the
     * rewarded object gets its ad unit updated. Each third-party setup step sits in its own try,
     * so an exception in one is swallowed and the rest still run.
     */
    private void initAllInternalThings(final Activity activity) {
        if (!active) {
            FAdsUtils.writeLogs("FAds disabled");
            return;
        }
        if (activity == null) {
            FAdsUtils.writeLogs("FAds inititlaization error: activity is null");
            return;
        }
        // Amazon setup runs only when an app key is configured; test mode switches both its
        // logging and its testing on.
        if (!fAdsParams.amazonAppKey.isEmpty()) {
            try {
                // AmazonIntegration start
                AdRegistration.getInstance(fAdsParams.amazonAppKey, activity);
                AdRegistration.enableLogging(fAdsParams.amazonTest);
                AdRegistration.enableTesting(fAdsParams.amazonTest);
                AdRegistration.useGeoLocation(true);
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
            } catch (Exception amazonExc) {
            }
        }

        try {
            AppLovinSdk.initializeSdk(activity);
        } catch (Exception appLovinExc) {
        }

        try {
            if (!fAdsParams.inneractiveAppId.isEmpty()) {
                InneractiveAdManager.initialize(activity, fAdsParams.inneractiveAppId);
            }
        } catch (Exception inneractiveExc) {
        }

        // The consent string "1" is stored only when MoPub reports that GDPR applies; if GDPR does
        // not apply or the answer is unknown, nothing is stored.
        try {
            if (isGDPRApplicable() != null) {
                if (isGDPRApplicable()) {
                    FAdsUtils.storeCommonString(activity, "IABConsent_ConsentString", "1");
                }
            }
        } catch (Exception ignored) {}
        // Each format init checks SDK state, ad unit and consent itself, so an empty ad unit skips
        // just that format.
        initBanner(activity);

        initInterstitial(activity);

        initRewarded(activity);

        // Set even when some formats were skipped.
        wasInit = true;
    }

    /**
     * Picks the host activity from the first ad object that has one, in the order banner,
     * interstitial, rewarded. It returns null when none exists, and then no lifecycle event
     * matches, because equals(null) is false.
     */
    private Activity getCurrentActivity() {
        if (banner != null && banner.getCurrentActivity() != null) {
            return banner.getCurrentActivity();
        } else if (mInterstitial != null && mInterstitial.getCurrentActivity() != null) {
            return mInterstitial.getCurrentActivity();
        } else if (rewardedVideo != null && rewardedVideo.getCurrentActivity() != null) {
            return rewardedVideo.getCurrentActivity();
        } else {
            return null;
        }
    }

    /**
     * Registers at most one callback per FAds until onDestroy unregisters it. Every activity in
     * the app changes the counter, but only the activity returned by getCurrentActivity is
     * forwarded to MoPub and to this class.
     */
    private void registerLifecycleListener(final Activity activity) {
        if (activity == null) {
            return;
        }
        if (lifecycleCallback != null) {
            return;
        }
        lifecycleCallback = new Application.ActivityLifecycleCallbacks() {
            // Starts at 1 to count the activity passed in, which already exists when registration
            // happens and so never reports onActivityCreated here. Example: host plus one more
            // activity gives 2; once both are destroyed it is 0.
            private int countOfActivity = 1; //for kill FAds by main SDK

            @Override
            public void onActivityCreated(Activity createdActivity, Bundle savedInstanceState) {
                countOfActivity++;
                FAdsUtils.writeLogs("activity created: " + createdActivity.getClass().getName());
                // MoPub and the network manager are told only about the ad host, which is matched
                // by identity through equals.
                if (createdActivity.equals(getCurrentActivity())) {
                    MoPub.onCreate(createdActivity);
                    FAdsNetworkManager.registerNetworkManager(createdActivity);
                }
            }

            @Override
            public void onActivityStarted(Activity startedActivity) {
                FAdsUtils.writeLogs("activity started: " + startedActivity.getClass().getName());
                if (startedActivity.equals(getCurrentActivity())) {
                    MoPub.onStart(startedActivity);
                }
            }

            @Override
            public void onActivityResumed(Activity resumedActivity) {
                FAdsUtils.writeLogs("activity resumed: " + resumedActivity.getClass().getName());
                // Resume on the host hands the activity to the rewarded object and reactivates the
                // ads before MoPub resumes.
                if (resumedActivity.equals(getCurrentActivity())) {
                    FAds.this.onResume(resumedActivity);
                    MoPub.onResume(resumedActivity);
                }
            }

            @Override
            public void onActivityPaused(Activity pausedActivity) {
                FAdsUtils.writeLogs("activity paused: " + pausedActivity.getClass().getName());
                // Pausing only pauses the banner's rotation here; the interstitial and rewarded
                // objects are left alone until stop.
                if (pausedActivity.equals(getCurrentActivity())) {
                    FAds.this.onPause();
                    MoPub.onPause(pausedActivity);
                }
            }

            @Override
            public void onActivityStopped(Activity stoppedActivity) {
                FAdsUtils.writeLogs("activity stopped: " + stoppedActivity.getClass().getName());
                // Stopping deactivates the interstitial and rewarded objects; onResume turns them
                // back on.
                if (stoppedActivity.equals(getCurrentActivity())) {
                    FAds.this.onStop();
                    MoPub.onStop(stoppedActivity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity destroyedActivity) {
                countOfActivity--;
                FAdsUtils.writeLogs("activity destroyed: " + destroyedActivity.getClass().getName());
                FAdsUtils.writeLogs("activity count: "+countOfActivity);
                // Counts every activity of the application, not only the ad host. Teardown runs
                // once the count falls to zero, for whichever activity is destroyed last, unless
                // it is destroyed only to be recreated for a configuration change.
                if (countOfActivity <= 0 && !destroyedActivity.isChangingConfigurations()) {
                    MoPub.onDestroy(destroyedActivity);
                    FAdsNetworkManager.unregisterNetworkManager(destroyedActivity);
                    // onDestroy also unregisters this callback, so teardown runs once per
                    // registration.
                    FAds.this.onDestroy(destroyedActivity);
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);
    }

    /**
     * A null or empty config falls back to the cached file and is not written back. A config
     * passed in is cached only after it parses with the init flag set. Example: a first run with a
     * JSON string parses and saves it; a later call with null reuses that saved copy.
     */
    protected void initializeConfig(final Activity activity, String jsonConfig, String configTag) {
        boolean nullConfig = false;
        if (jsonConfig==null||jsonConfig.isEmpty()) {
            jsonConfig = FAdsUtils.readFromFile(activity);
            nullConfig = true;
        }
        //for support setTablet function bur it should be before any other thing
        if (tablet==null) {
            setTablet(FAdsObject.isTabletScreen(activity));
        }

        // Density and tablet flag are both set up before initParams and initBannerMaxSize, which
        // read them.
        FAdsUtils.getDensity(activity);
        FAdsUtils.initParams(fAdsParams, jsonConfig, configTag);

        initBannerMaxSize(activity);

        if (fAdsParams == null) {
            FAdsUtils.writeLogsForce("Default config file not found");
            return;
        }
        if (!fAdsParams.isInit()) {
            FAdsUtils.writeLogsForce("Default config file corrupted");
            return;
        }
        if (!nullConfig) {
            FAdsUtils.writeToFile(activity, jsonConfig, configTag);
        }
        // initialize is posted to the main-looper handler, so it runs after this method returns.
        FAdsUtils.runOnUiThread(getHandler(), new Runnable() {
            @Override
            public void run() {
                initialize(activity);
            }
        });
    }

    /**
     * Sets the maximum banner box: 728x90 dp on tablets, 320x50 dp on phones, converted to pixels
     * for the current activity. It does nothing while the tablet flag is unknown, so the sizes
     * then stay at their earlier values.
     */
    private void initBannerMaxSize(Activity activity) {
        if (tablet == null) {
            return;
        }
        if (tablet) {
            //tablet
            FAdsBannerSize.BANNER_WIDTH_DP = 728;
            FAdsBannerSize.BANNER_HEIGHT_DP = 90;
        } else {
            //mobile
            FAdsBannerSize.BANNER_WIDTH_DP = 320;
            FAdsBannerSize.BANNER_HEIGHT_DP = 50;
        }
        FAdsBannerSize.BANNER_WIDTH_PX = FAdsUtils.dpToPx(activity, FAdsBannerSize.BANNER_WIDTH_DP);
        FAdsBannerSize.BANNER_HEIGHT_PX = FAdsUtils.dpToPx(activity, FAdsBannerSize.BANNER_HEIGHT_DP);
    }

    /**
     * Requires MoPub to be initialized, a banner ad unit and consent. It makes sure one
     * FrameLayout is attached to the activity, then creates the banner or pushes the current ad
     * unit and delays into the existing one.
     */
    private void initBanner(final Activity activity) {
        if (!MoPub.isSdkInitialized()) {
            FAdsUtils.writeLogs("banner can't be init. module didn't init");
            return;
        }
        if (fAdsParams.adUnitBanner.isEmpty()) {
            FAdsUtils.writeLogs("banner can't be init. adUnit is empty");
            return;
        }
        if (!isCanInit()) {
            FAdsUtils.writeLogs("banner can't be init. consent isn't granted");
            return;
        }
        FAdsUtils.writeLogs("banner init called");
        //создаем лайаут если нужно
        if (frameLayout==null) {
            FAdsUtils.writeLogs("create layout");
            frameLayout = new FrameLayout(activity);
        } else {
            //чистим лайаут если все уже было (отключили и включили ads)
            removeFrameLayout();
        }
        //добавляем лайаут в активность
        addFrameLayout(activity);
        //создаем баннерную вьюшку если ее не было
        //если она есть то данные баннера могли поменятся, поэтому обновляем данные
        if (banner==null) {
            FAdsUtils.writeLogs("create banner");
            // A newly created banner starts with an empty frame.
            frameLayout.removeAllViews();
            banner = new PreCachedBanner(activity, frameLayout, fAdsParams, listener);
        } else {
            banner.setAdUnitId(fAdsParams.adUnitBanner);
            banner.setPrecacheDelays(fAdsParams.bannerDelayLoad, fAdsParams.bannerShowTime);
        }
    }

    /**
     * Does nothing unless a listener is set, because the listener receives the banner view and its
     * size. Width is the ad's own width when positive, otherwise the maximum. Height is capped at
     * the maximum: for a phone (max 50 dp), an ad height of 250 reports 50, and a height of 0 also
     * reports 50.
     */
    protected void bannerShow(Activity activity) {
        if (!MoPub.isSdkInitialized()) {
            FAdsUtils.writeLogs("banner can't be added. module didn't init");
            return;
        }
        if (!active) {
            FAdsUtils.writeLogs("banner can't be added. module disabled");
            return;
        }
        if (fAdsParams.adUnitBanner.isEmpty()) {
            FAdsUtils.writeLogs("banner can't be added. adUnit is empty");
            return;
        }
        FAdsUtils.writeLogs("banner show called");
        if (listener != null) {
            bannerShowInternal(activity);
            if (banner != null) {
                int width = FAdsBannerSize.BANNER_WIDTH_DP;
                int height = FAdsBannerSize.BANNER_HEIGHT_DP;
                if (banner.getCurrentBanner().getAdWidth() > 0) {
                    width = banner.getCurrentBanner().getAdWidth();
                }
                if (banner.getCurrentBanner().getAdHeight() > 0) {
                    height = Math.min(FAdsBannerSize.BANNER_HEIGHT_DP, banner.getCurrentBanner().getAdHeight());
                }
                listener.FAdsBannerPosition(banner.getCurrentBanner(), width, height);
            }
        }
    }

    /**
     * Only hides; the banner and its layout stay in place for the next bannerShow.
     */
    protected void bannerHide() {
        if (!MoPub.isSdkInitialized()) {
            return;
        }
        if (!active) {
            FAdsUtils.writeLogs("module disabled");
            return;
        }
        FAdsUtils.writeLogs("banner hide called");
        bannerHideInternal();
    }

    /**
     * Creates the banner on demand, re-attaches a detached frame, and moves the frame to the given
     * activity if the banner was shown in a different one. It then points the banner at this
     * activity, refreshes its ad unit, makes it visible and resumes it.
     */
    private void bannerShowInternal(Activity activity) {
        if (banner==null || frameLayout==null) {
            initBanner(activity);
        }
        if (frameLayout != null) {
            if (frameLayout.getParent()==null) {
                addFrameLayout(activity);
            }
        }
        if (banner==null) {
            return;
        }
        if (banner.getCurrentActivity()!=null) {
            if (!banner.getCurrentActivity().equals(activity)) {
                removeFrameLayout();
                addFrameLayout(activity);
            }
        }
        banner.setCurrentActivity(activity);
        banner.setAdUnitId(fAdsParams.adUnitBanner);

        banner.setVisibility(View.VISIBLE);

        banner.onResume();
    }

    /**
     * Hiding leaves the layout attached and the banner running; only its visibility changes.
     */
    private void bannerHideInternal() {
        if (banner!=null) {
            banner.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Takes seconds and stores milliseconds. A show time of 5 s or less forces a 15 s load delay,
     * and otherwise a load delay of 0.1 s or less becomes 5 s. Examples: (3, 4) gives 15000/4000
     * ms, (0.05, 10) gives 5000/10000 ms, (2, 20) gives 2000/20000 ms.
     */
    protected void setPrecacheDelays(float delayLoadSec, float showTimeSeconds) {
        if (showTimeSeconds <= 5) {
            delayLoadSec = 15;
        } else if (delayLoadSec <= 0.100) {
            delayLoadSec = 5;
        }
        fAdsParams.bannerDelayLoad = (long) (delayLoadSec*1000);
        fAdsParams.bannerShowTime = (long) (showTimeSeconds*1000);

        if (banner!=null) {
            banner.setPrecacheDelays(fAdsParams.bannerDelayLoad, fAdsParams.bannerShowTime);
        }
    }

    /**
     * Acts only when the state changes; otherwise it just reassigns active.
     */
    protected void enable(Activity activity, boolean enable) {
        if (active != enable) {
            FAdsUtils.writeLogs("FADS switch state to " + (enable ? "enabled" : "disabled"));
            // Disabling calls bannerHide while active is still true, so its disabled check passes.
            // The banner and interstitial are destroyed, the rewarded object is only deactivated
            // and dropped, and the layout is detached. active becomes false at the end.
            if (!enable) {
                //if disabling - clean everything
                bannerHide();
                //destroy objects
                try {
                    if (banner!=null) {
                        banner.destroy();
                    }
                    banner = null;
                } catch (Exception ignore) {}
                try {
                    if (mInterstitial!=null) {
                        mInterstitial.destroy();
                    }
                    mInterstitial = null;
                } catch (Exception ignore) {}
                try {
                    if (rewardedVideo!=null) {
                        rewardedVideo.setActive(false);
                    }
                    rewardedVideo = null;
                } catch (Exception ignore) {}
                removeFrameLayout();
                frameLayout = null;
            } else {
                // Must be set before initAllInternalThings, which returns at once while the module
                // is inactive.
                active = enable;
                //if was disabled - init objects
                initAllInternalThings(activity);
            }
        }
        active = enable;
    }


    /**
     * Seconds to milliseconds, e.g. 30 s becomes 30000 ms; interstitialShow compares elapsed time
     * against these.
     */
    protected void setInterstitialDelays(float delayInsSeconds, float delayRvsSeconds) {
        fAdsParams.delayInterstitial = (long) (delayInsSeconds * 1000);
        fAdsParams.delayRewarded = (long) (delayRvsSeconds * 1000);
    }

    /**
     * Consent is checked first, then reuse: an interstitial with the same ad unit is kept and only
     * gets the active flag again. Any other existing one is deactivated and destroyed before the
     * SDK and ad unit checks, so an emptied ad unit leaves no interstitial at all.
     */
    private void initInterstitial(final Activity activity) {
        if (!isCanInit()) {
            FAdsUtils.writeLogs("interstitial can't be init. consent isn't granted");
            return;
        }
        if (mInterstitial!=null) {
            if (mInterstitial.getAdUnit().equals(fAdsParams.adUnitInterstitial)) {
                FAdsUtils.writeLogs("interstitial initialized yet");
                mInterstitial.setActive(active); //это потому что мы можем заново включить sdk
                return;
            }
        }
        if (mInterstitial!=null) {
            mInterstitial.setActive(false);
            mInterstitial.destroy();
            mInterstitial = null;
        }
        if (!MoPub.isSdkInitialized()) {
            FAdsUtils.writeLogs("interstitial can't be init. module didn't init");
            return;
        }
        if (fAdsParams.adUnitInterstitial.isEmpty()) {
            FAdsUtils.writeLogs("interstitial can't be init. adUnit is empty");
            return;
        }
        FAdsUtils.writeLogs("interstitial init called");
        mInterstitial = new Interstitial(activity, fAdsParams, listener);
    }

    /**
     * Reports false while the module is disabled, even if an ad is loaded.
     */
    protected boolean isInterstitialReady() {
        if (active) {
            return mInterstitial!= null && mInterstitial.isLoad();
        }
        return false;
    }

    /**
     * An interstitial that does not exist yet is created, and the call reports
     * ad_interstitial_needed without showing. An existing one is skipped while inside the
     * interstitial gap or the gap since the last rewarded ad. Example: delayInterstitial 60000 and
     * the last show 20 s ago gives a skip event with time "20". Otherwise it shows when loaded, or
     * starts a load and reports the need.
     */
    protected void interstitialShow(final Activity activity) {
        if (!MoPub.isSdkInitialized()) {
            FAdsUtils.writeLogs("interstitial can't be shown. module didn't init");
            return;
        }
        if (!active) {
            FAdsUtils.writeLogs("interstitial can't be shown. module disabled");
            return;
        }
        if (fAdsParams.adUnitInterstitial.isEmpty()) {
            FAdsUtils.writeLogs("interstitial can't be show. adUnit is empty");
            return;
        }
        if (mInterstitial == null) {
            FAdsUtils.writeLogs("interstitial can't be shown. interstitial didn't initialized");
            initInterstitial(activity);
            HashMap<String, String> eventsMap = new HashMap<>();
            eventsMap.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            if (listener != null) {
                listener.FAdsEvent("ad_interstitial_needed", eventsMap, null);
            }
        } else {
            long currentTime = System.currentTimeMillis();
            if (currentTime - mInterstitial.getTimeStampInterstitial() < fAdsParams.delayInterstitial) {
                HashMap<String, String> eventsMap = new HashMap<>();
                // Integer division gives whole seconds, e.g. 20500 ms becomes "20".
                eventsMap.put("time", (currentTime - mInterstitial.getTimeStampInterstitial()) / 1000 + "");
                if (listener != null) {
                    listener.FAdsEvent("ad_interstitial_skipByInterDelay", eventsMap, null);
                }
                FAdsUtils.writeLogs("interstitial skip by inter delay", eventsMap);
                return;
            } else {
                // The rewarded gap is checked only if a rewarded object exists.
                if (rewardedVideo != null && currentTime - rewardedVideo.getTimeStampRewarded() < fAdsParams.delayRewarded) {
                    HashMap<String, String> eventsMap = new HashMap<>();
                    eventsMap.put("time", (currentTime - rewardedVideo.getTimeStampRewarded()) / 1000 + "");
                    if (listener != null) {
                        listener.FAdsEvent("ad_interstitial_skipByRewardedDelay", eventsMap, null);
                    }
                    FAdsUtils.writeLogs("interstitial skip by rewarded delay", eventsMap);
                    return;
                }
            }

            if (mInterstitial.isLoad()) {
                FAdsUtils.writeLogs("interstitial show called");
                mInterstitial.show();
            }
            else {
                mInterstitial.loadInterstitial();
                HashMap<String, String> eventsMap = new HashMap<>();
                eventsMap.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                if (listener != null) {
                    listener.FAdsEvent("ad_interstitial_needed", eventsMap, null);
                }
            }
        }
    }

    /**
     * Reuses an existing rewarded object by updating its ad unit; either way its active state
     * follows the module flag.
     */
    private void initRewarded(final Activity activity) {
        if (!MoPub.isSdkInitialized()) {
            FAdsUtils.writeLogs("rewarded can't be init. module didn't init");
            return;
        }
        if (fAdsParams.adUnitRewarded.isEmpty()) {
            FAdsUtils.writeLogs("rewarded can't be init. adUnit is empty");
            return;
        }
        if (!isCanInit()) {
            FAdsUtils.writeLogs("rewarded can't be init. consent isn't granted");
            return;
        }
        if (rewardedVideo!=null) {
            rewardedVideo.setAdUnitId(fAdsParams.adUnitRewarded);
        } else {
            FAdsUtils.writeLogs("rewarded init called");
            rewardedVideo = new RewardedVideo(activity, fAdsParams.adUnitRewarded, fAdsParams.tokens, listener);
        }
        rewardedVideo.setActive(active);
    }

    /**
     * Starts a rewarded load if the object exists and the module is active; otherwise nothing
     * happens.
     */
    protected void rewardedNeed() {
        if (!active) {
            return;
        }
        if (rewardedVideo!=null) {
            FAdsUtils.writeLogs("rewarded load called");
            rewardedVideo.loadRewarded();
        }
    }

    protected boolean isRewardedReady() {
        if (active) {
            return rewardedVideo != null && rewardedVideo.isRewardedLoaded();
        }
        return false;
    }

    /**
     * A rewarded ad that is not loaded is never shown on this call: it reports ad_rewarded_needed
     * and requests a load. When no object exists, one is created first; if that init fails its
     * checks, rewardedNeed finds nothing to load.
     */
    protected void rewardedShow(final Activity activity) {
        if (!MoPub.isSdkInitialized()) {
            FAdsUtils.writeLogs("rewarded can't be shown. module didn't init");
            return;
        }
        if (!active) {
            FAdsUtils.writeLogs("rewarded can't be shown. module disabled");
            return;
        }
        if (fAdsParams.adUnitRewarded.isEmpty()) {
            FAdsUtils.writeLogs("rewarded can't be shown. adUnit is empty");
            return;
        }
        if (rewardedVideo != null) {
            if (rewardedVideo.isRewardedLoaded()) {
                rewardedVideo.showRewarded();
            } else {
                HashMap<String, String> eventsMap = new HashMap<>();
                eventsMap.put("connection", FAdsConnectivity.getConnectionName(activity, false));
                if (listener != null) {
                    listener.FAdsEvent("ad_rewarded_needed", eventsMap, null);
                }
                rewardedNeed();
            }
        } else {
            HashMap<String, String> eventsMap = new HashMap<>();
            eventsMap.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            if (listener != null) {
                listener.FAdsEvent("ad_rewarded_needed", eventsMap, null);
            }
            initRewarded(activity);
            rewardedNeed();
        }
    }

    /**
     * Returns true before MoPub is initialized, and also afterwards while no consent manager
     * exists, since result starts true. Otherwise it is true if MoPub asks for the dialog, if the
     * status is EXPLICIT_NO, or if the status is UNKNOWN, or DNT without local consent, while GDPR
     * applies or is unknown. The GDPR clause binds only to that last group, as && groups before
     * ||. Example: UNKNOWN, gdprApplies false and no dialog gives false.
     */
    protected boolean isNeedShowConsent() {
        boolean result = true;

        if (!MoPub.isSdkInitialized()) {
            FAdsUtils.writeLogs("module didn't init");
            return true;
        }
        if (mPersonalInfoManager != null) {
            boolean shouldShowConsentDialog = shouldShowConsentDialog();
            Boolean gdprApplies;
            ConsentStatus currentStatus;

            gdprApplies = mPersonalInfoManager.gdprApplies();
            currentStatus = mPersonalInfoManager.getPersonalInfoConsentStatus();

            if (shouldShowConsentDialog || currentStatus == ConsentStatus.EXPLICIT_NO ||
                    (currentStatus == ConsentStatus.UNKNOWN || (currentStatus == ConsentStatus.DNT && !consentGranted))
                            && (gdprApplies == null || gdprApplies)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Defaults to true when no consent manager is available.
     */
    private boolean shouldShowConsentDialog() {
        if (mPersonalInfoManager != null) {
            return mPersonalInfoManager.shouldShowConsentDialog();
        } else {
            return true;
        }
    }

    /**
     * Records consent in MoPub, in preferences and in the stored consent string, passes it to
     * several networks, then runs the full init. If MoPub is not initialized yet, the format init
     * steps inside return early.
     */
    protected void grantConsent(Activity activity) {
        FAdsUtils.writeLogs("Consent granted");
        if (mPersonalInfoManager != null) {
            mPersonalInfoManager.grantConsent();
        }
        consentGranted = true;
        FAdsUtils.storeBool(activity, FAdsUtils.CONSENT_GRANTED, true);
        FAdsUtils.storeCommonString(activity, "IABConsent_ConsentString", "1");
        //WORK ONLY IF GRANTED FIRST
        try {
            HyprMX.INSTANCE.setConsentStatus(com.hyprmx.android.sdk.consent.ConsentStatus.CONSENT_GIVEN);
        } catch (Exception ignore) {}
        try {
            MyTargetPrivacy.setUserConsent(true);
        } catch (Exception ignore) {}
        try {
            if (!fAdsParams.inneractiveAppId.isEmpty()) {
                InneractiveAdManager.setGdprConsent(true);
            }
        } catch (Exception ignore) {}

        initAllInternalThings(activity);
    }

    /**
     * Null means unknown: either no consent manager yet or MoPub itself has no answer. Callers
     * treat null as GDPR possibly applying.
     */
    @Nullable
    protected Boolean isGDPRApplicable() {
        if (mPersonalInfoManager != null) {
            return mPersonalInfoManager.gdprApplies();
        } else {
            return null;
        }
    }

    /**
     * Reports UNKNOWN when no consent manager exists; used only for logging.
     */
    private String currentConsentStatus() {
        if (mPersonalInfoManager != null) {
            return mPersonalInfoManager.getPersonalInfoConsentStatus().name();
        } else {
            return ConsentStatus.UNKNOWN.name();
        }
    }

    /**
     * Follows MoPub's own state, so it is false until the SDK callback has fired.
     */
    protected boolean isInit() {
        return MoPub.isSdkInitialized();
    }

    protected boolean isLogEnabled() {
        return fAdsParams != null && fAdsParams.log;
    }

    /**
     * Meant to be called before initializeConfig, which skips screen detection when a value is
     * already set. A later call does not resize the banner until initializeConfig runs again.
     */
    protected void setTablet(Boolean isTablet) {
        this.tablet = isTablet;
        if (fAdsParams != null) {
            fAdsParams.isTablet = isTablet;
        }
    }

    /**
     * Created lazily on the main looper, so every Runnable posted through it runs on the UI
     * thread.
     */
    protected Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Teardown reached from the lifecycle callback once the activity count drops to zero. Each
     * step is wrapped on its own, so an exception in one does not stop the others. The Inneractive
     * manager is destroyed only when the activity is finishing.
     */
    protected void onDestroy(Activity activity) {
        try {
            if (mInterstitial != null) {
                mInterstitial.setActive(false);
                mInterstitial.destroy();
            }
            mInterstitial = null;
        } catch (Exception ignore) {}
        try {
            if (banner != null) {
                banner.destroy();
            }
            banner = null;
        } catch (Exception ignore) {}
        removeFrameLayout();
        frameLayout = null;
        try {
            FAdsUtils.cleanPersistanceStorage(activity);
        } catch (Exception ignore) {}
        try {
            if (lifecycleCallback != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
                lifecycleCallback = null;
            }
        } catch (Exception ignore) {}
        try {
            if (activity != null) {
                if (activity.isFinishing()) {
                    InneractiveAdManager.destroy();
                }
            }
        } catch (Exception ignore) {}
        try {
            if (mImpressionListener != null) {
                ImpressionsEmitter.removeListener(mImpressionListener);
                mImpressionListener = null;
            }
        } catch (Exception ignore) {}
        FAdsUtils.writeLogs("FAds destroyed");
        destroyed = true;
    }

    /**
     * Hands the resumed activity to the rewarded object even while disabled; the ad objects are
     * reactivated only when the module is active.
     */
    protected void onResume(Activity activity) {
        if (rewardedVideo != null) {
            rewardedVideo.setActivity(activity);
        }
        if (active) {
            if (banner != null) {
                banner.onResume();
            }
            if (mInterstitial != null) {
                mInterstitial.setActive(true);
            }
            if (rewardedVideo != null) {
                rewardedVideo.setActive(true);
            }
        }
    }

    /**
     * Only the banner has pause handling here.
     */
    protected void onPause() {
        if (banner != null) {
            banner.onPause();
        }
    }

    /**
     * Deactivates full-screen formats while the host is stopped; the banner stays as it is.
     */
    protected void onStop() {
        if (mInterstitial != null) {
            mInterstitial.setActive(false);
        }
        if (rewardedVideo != null) {
            rewardedVideo.setActive(false);
        }
    }

    /**
     * Attaches the frame as a full-screen overlay on the activity's content if it has no parent
     * yet; any exception is ignored.
     */
    private void addFrameLayout(Activity activity) {
        try {
            if (frameLayout.getParent() == null) {
                activity.addContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } catch (Exception ignore) {}
    }

    /**
     * Detaches the frame from whatever parent holds it; a null or unattached frame is left as it
     * is.
     */
    private void removeFrameLayout() {
        try {
            if (frameLayout != null && frameLayout.getParent()!=null) {
                ((ViewGroup) frameLayout.getParent()).removeView(frameLayout);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Returns null until MoPub is initialized; the returned object's static fields hold the sizes
     * computed by initBannerMaxSize.
     */
    protected FAdsBannerSize getBannerMaxSize() {
        if (isInit()) {
            return fAdsBannerSize;
        } else {
            return null;
        }
    }
}
