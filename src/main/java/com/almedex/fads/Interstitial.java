/*
 * Loads and shows a MoPub interstitial for one ad unit, optionally first sending an Amazon bid
 * request whose keywords are attached to the MoPub request. The object is its own listener: the
 * load callbacks set the interstitialLoaded and isInterstitialStartLoad flags, report events to
 * the FAdsListener and post reloads on a main-thread handler. Construction calls setActive(true),
 * which posts the first load after 1000 ms; a failure retries after 15000 ms and a dismissal
 * reloads after 1000 ms. destroy clears active, so reloads still queued return at their first
 * check. Every event reuses the one map, cleared before it is filled.
 */
package com.almedex.fads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.almedex.FAdsConnectivity;
import com.almedex.FAdsLineItemParser;
import com.almedex.FAdsWaterfall;
import com.mopub.mobileads.AdViewController;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.network.AdResponse;

import java.util.HashMap;

class Interstitial extends MoPubInterstitial implements MoPubInterstitial.InterstitialAdListener {
    private String adUnit;
    private Activity activity;
    private FAds.FAdsParams fAdsParams;
    /**
     * Set only in onInterstitialLoaded and cleared on show, shown, dismissed and failed; while
     * true, internalLoad returns without loading.
     */
    private boolean interstitialLoaded;
    /**
     * Time in ms of the last impression or dismissal.
     */
    private long timeStampInterstitial;
    private FAdsListener listener;
    /**
     * Blocks overlapping loads: set when loadInterstitial starts one, cleared only by the loaded,
     * failed, shown and dismissed callbacks.
     */
    private boolean isInterstitialStartLoad;
    /**
     * Looked up with "ad_ii_" or "ad_ic_" plus the current line item; a hit names an extra event
     * to send on load or click.
     */
    private HashMap<String, String> tokens;
    private Handler handler;
    private boolean active;
    /**
     * Start of the last bid request; it starts at 0, so the first request is never inside the
     * 20000 ms window.
     */
    private long prevLoadTime;
    /**
     * The same instance is handed to the listener for every event, so its contents are replaced by
     * the next event.
     */
    private HashMap<String, String> map = new HashMap<>();
    private String network = "";
    private String lineItem = "";


    /**
     * Bid request start time, read by calculateTime.
     */
    private long timeAmazonLoad = 0;
    /**
     * Ensures the bid SDK is configured at most once per instance.
     */
    private boolean isAmazonLoad = false;

    /**
     * @param activity      активность, интсерстиал показывается поверх неё
     * @param params        параметры для инициализации fAds
     * @param currentListener слушатель событий fAds
     */
    public Interstitial(@NonNull Activity activity, @NonNull FAds.FAdsParams params, FAdsListener currentListener) {
        super(activity, params.adUnitInterstitial);
        this.fAdsParams = params;
        this.adUnit = params.adUnitInterstitial;
        this.activity = activity;
        this.listener = currentListener;
        // A null token map becomes empty so the callbacks can call get without a null check.
        this.tokens = (params.tokens == null) ? new HashMap<String, String>() : params.tokens;
        // Main looper, so delayed reloads run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        setInterstitialAdListener(this);
        // active starts false, so this call takes the false-to-true path that posts the first load
        // after 1000 ms.
        setActive(true);
    }

    /**
     * Entry point for every load; returns while inactive, and while a load is pending it only
     * logs.
     */
    protected void loadInterstitial() {
        if (!active) {
            return;
        }
        if (!isInterstitialStartLoad) {
            isInterstitialStartLoad = true;
            // With no app key the bid step is skipped, and keywords are cleared so a keyword
            // string set by an earlier bid is not sent.
            if (fAdsParams.amazonAppKey.isEmpty()) {
                this.setKeywords(null);
                internalLoad();
            } else {
                try {
                    if (!isAmazonLoad){
                        AdRegistration.getInstance(fAdsParams.amazonAppKey, activity);
                        AdRegistration.enableLogging(fAdsParams.amazonTest);
                        AdRegistration.enableTesting(fAdsParams.amazonTest);
                        AdRegistration.useGeoLocation(true);
                        AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
                        isAmazonLoad = true;
                    }
                    amazonLoad();
                } catch (Exception error) {
                }
            }
        } else {
            FAdsUtils.writeLogs("interstitial loading in process", map);
        }
    }

    /**
     * Reports bid duration in seconds from timeAmazonLoad, e.g. 1250 ms elapsed gives "1.25",
     * under the success or failed event name.
     */
    private void calculateTime(boolean success) {
        long end = System.currentTimeMillis();
        float calculateSeconds = ((float) (end - timeAmazonLoad)) / 1000;
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("time_1s", "" + calculateSeconds);
        if (listener != null) {
            listener.FAdsEvent(success ? "ad_interstitial_amazon_success" : "ad_interstitial_amazon_failed", map, null);
        }
    }

    private void amazonLoad() {

        // Within 20000 ms of the last bid request no new bid is sent; the load reuses whatever
        // keywords are already set, e.g. a call 12000 ms after the previous one.
        if (System.currentTimeMillis() - prevLoadTime  < 20000){
            FAdsUtils.writeLogs("interstitial amazon use cache. ", null);
            internalLoad();
            return;
        }
        // Stamped before the request so any call in the next 20000 ms takes the path above.
        prevLoadTime = System.currentTimeMillis();

        FAdsUtils.writeLogs("interstitial amazon requested", null);
        timeAmazonLoad = System.currentTimeMillis();
        DTBAdRequest interstitialAdLoader = new DTBAdRequest();
        // Static slots request an interstitial size; otherwise a 480 by 320 video size for the
        // same slot.
        if (fAdsParams.amazonIsStatic) {
            interstitialAdLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(
                    fAdsParams.amazonInterstitialSlotUUID));
        } else {
            interstitialAdLoader.setSizes(new DTBAdSize.DTBVideo(
                    480,
                    320,
                    fAdsParams.amazonInterstitialSlotUUID));
        }
        interstitialAdLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                // A failed bid still loads the ad, with keywords cleared.
                calculateTime(false);
                if (adError != null) {
                    FAdsUtils.writeLogs("interstitial amazon request failed: " + adError.getMessage(), map);
                } else {
                    FAdsUtils.writeLogs("interstitial amazon request failed", map);
                }
                setKeywords(null);
                internalLoad();
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                calculateTime(true);
                if (dtbAdResponse != null) {
                    String keyWords = dtbAdResponse.getMoPubKeywords();
                    if (!fAdsParams.amazonIsStatic) {
                        // Video bids rename each "amzn_b" substring in the keyword string to
                        // "amzn_vid".
                        keyWords = keyWords.replace("amzn_b", "amzn_vid");
                    }
                    FAdsUtils.writeLogs("interstitial amazon request success. Keywords: " + keyWords, map);
                    setKeywords(keyWords);
                } else {
                    FAdsUtils.writeLogs("interstitial amazon request success but without keywords", map);
                }
                internalLoad();
            }
        });
    }

    /**
     * Skips when an ad is already cached; otherwise starts the waterfall timer, loads and reports
     * the request.
     */
    private void internalLoad() {
        if (isLoad()) {
            return;
        }
        // Paired with calculateInterstitialTimeWaterfall in the loaded and failed callbacks.
        FAdsWaterfall.setInterstitialTimeWaterfall();
        this.load();
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("adUnit", adUnit);
        FAdsUtils.writeLogs("interstitial load called", map);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_request", map, null);
        }
    }

    /**
     * interstitialLoaded is cleared before delegating, so isLoad returns false after any call
     * here, whatever super.show returns.
     */
    @Override
    public boolean show() {
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnit);
        FAdsUtils.writeLogs("interstitial show called", map);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_show", map, null);
        }
        interstitialLoaded = false;
        return super.show();
    }

    protected Activity getCurrentActivity() {
        return activity;
    }

    /**
     * With active false, queued reload runnables return at their first check.
     */
    @Override
    public void destroy() {
        setActive(false);
        super.destroy();
    }

    //{getters, setters}
    void setListener(FAdsListener listener) {
        this.listener = listener;
    }

    long getTimeStampInterstitial() {
        return timeStampInterstitial;
    }

    String getAdUnit() {
        return adUnit;
    }

    boolean isLoad() {
        return interstitialLoaded;
    }

    /**
     * Only a false-to-true change posts a load after 1000 ms; any other call just stores the
     * value.
     */
    void setActive(boolean set) {
        if (this.active != set && set) {
            this.active = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadInterstitial();
                }
            }, 1000);
        }
        this.active = set;
    }

    /**
     * Takes the network name and line item from the last ad response; if any link in the chain is
     * null, the values from the previous response stay.
     */
    private void checkParams() {
        if (this.getMoPubInterstitialView() != null) {
            AdViewController tmpAdViewController = this.getMoPubInterstitialView().getAdViewController();
            if (tmpAdViewController != null) {
                AdResponse adResponse = tmpAdViewController.getAdResponse();
                if (adResponse != null) {
                    network = FAdsLineItemParser.getNetworkName(adResponse.getCustomEventClassName());
                    lineItem = FAdsLineItemParser.parseLineItem(network, adResponse.getServerExtras());
                }
            }
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Refreshes network and lineItem before they are written to the event.
        checkParams();
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnit);
        FAdsUtils.writeLogs("interstitial loaded (lineitem = " + lineItem + ")", map);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_cached", map, null);
            // An extra event goes out only when tokens has an entry for this line item.
            if (tokens.get("ad_ii_" + lineItem) != null) {
                listener.FAdsEvent(tokens.get("ad_ii_" + lineItem), null, "adjust");
            }
        }
        FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, true);
        // Set last; from here internalLoad is a no-op until the ad is shown, dismissed or fails.
        interstitialLoaded = true;
        isInterstitialStartLoad = false;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        checkParams();
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("error", errorCode.toString());
        map.put("adUnit", adUnit);
        FAdsUtils.writeLogs("interstitial failed to load", map);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_failed", map, null);
        }
        FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, false);
        interstitialLoaded = false;
        isInterstitialStartLoad = false;
        // Retries only while active, 15000 ms after the failure.
        if (active) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadInterstitial();
                }
            }, 15000);
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnit);
        FAdsUtils.writeLogs("interstitial shown", map);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_impression", map, null);
        }
        // Also written on dismissal, so it ends up holding the close time.
        timeStampInterstitial = System.currentTimeMillis();
        interstitialLoaded = false;
        isInterstitialStartLoad = false;
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnit);
        FAdsUtils.writeLogs("interstitial clicked", map);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_click", map, null);
            if (tokens.get("ad_ic_" + lineItem) != null) {
                listener.FAdsEvent(tokens.get("ad_ic_" + lineItem), null, "adjust");
            }
        }
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnit);
        FAdsUtils.writeLogs("interstitial closed", map);
        if (listener != null) {
            listener.FAdsEvent("ad_interstitial_close", map, null);
        }
        timeStampInterstitial = System.currentTimeMillis();
        interstitialLoaded = false;
        isInterstitialStartLoad = false;
        // Caches the next ad 1000 ms after close, while still active.
        if (active) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadInterstitial();
                }
            }, 1000);
        }
    }

}
