/*
 * Drives one rewarded-video ad unit through the MoPub rewarded-video SDK: loadRewarded sends a
 * request, showRewarded plays a cached ad or asks for one, and the SDK callbacks report each
 * outcome back into this object. Two flags carry the state between them: isRewardedStartLoad marks
 * a request in flight and rewardedLoaded marks an ad ready to play; loads set them and callbacks
 * clear them. Each callback and show call refills the shared map with connection, network and
 * ad-unit details, logs it and forwards it to the FAdsListener as a named event. Reloads are
 * rescheduled on a main-thread handler after failures, closes and reactivation, and loadRewarded
 * does nothing while the object is inactive.
 */
package com.almedex.fads;

import android.app.Activity;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.almedex.FAdsConnectivity;
import com.almedex.FAdsLineItemParser;
import com.almedex.FAdsWaterfall;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.network.AdResponse;

import java.util.HashMap;
import java.util.Set;

class RewardedVideo implements MoPubRewardedVideoListener {
    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes; a request still pending after this long is treated
     * as lost so a new one can be sent.
     */
    private static final long GAP = 2 * 60 * 1000;
    private boolean isRewardedStartLoad;
    private String adUnitId;
    private boolean rewardedLoaded;
    /**
     * One map is reused by every event: it is cleared and refilled each time, so a listener that
     * keeps the reference sees it overwritten by the next event.
     */
    private HashMap<String, String> map = new HashMap<>();
    /**
     * Keys are "ad_ri_" or "ad_rc_" plus the current line item; their values are extra event names
     * sent on load and on click.
     */
    private HashMap<String, String> tokens;
    private Activity activity;
    private Handler handler;
    private long timeAfterRequest;
    private long timeStampRewarded;
    private String network = "";
    /**
     * Both stay empty until a load succeeds with an ad response, and then keep their last values
     * for later events.
     */
    private String lineItem = "";
    private boolean active;
    /**
     * Set by the first real request, so setActive schedules a reload only after loading has been
     * asked for at least once.
     */
    private boolean loadCallAtleastOneTime = false;
    private FAdsListener listener;

    public RewardedVideo(@NonNull Activity activity, @NonNull String id, HashMap<String, String> tokens, @NonNull FAdsListener listener) {
        this.adUnitId = id;
        this.listener = listener;
        this.activity = activity;
        this.tokens = tokens == null ? new HashMap<String, String>() : tokens;
        // Bound to the activity's main looper, so delayed reloads run on the UI thread.
        handler = new Handler(activity.getMainLooper());
        // subscribe for rewarded ads events
        MoPubRewardedVideos.setRewardedVideoListener(this);
    }

    /**
     * load a rewarded ad
     */
    protected void loadRewarded() {

        // While inactive, no request is sent, including the delayed reloads posted by callbacks.
        if (!active) {
            return;
        }

        // Example: a request sent at t = 0 with no callback yet; a call at 60 s does nothing,
        // while a call at 130 s finds 130000 > 120000, clears the flag and sends a fresh request.
        if (isRewardedStartLoad && System.currentTimeMillis() - timeAfterRequest > GAP) {
            isRewardedStartLoad = false;
        }

        // A request goes out only when the SDK holds no ad for this unit and none of ours is
        // pending.
        if (!MoPubRewardedVideos.hasRewardedVideo(adUnitId) && !isRewardedStartLoad) {
            timeAfterRequest = System.currentTimeMillis();
            loadCallAtleastOneTime = true;
            isRewardedStartLoad = true;
            rewardedLoaded = false;
            // Starts the waterfall timing; the success and failure callbacks close it through
            // calculateRewardedTimeWaterfall.
            FAdsWaterfall.setRewardedTimeWaterfall();
            MoPubRewardedVideos.loadRewardedVideo(adUnitId);
            map.clear();
            map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            map.put("adUnit", adUnitId);
            FAdsUtils.writeLogs("rewarded request", map);
            
            if (listener != null)
                listener.FAdsEvent("ad_rewarded_request", map, null);
        }
    }

    /**
     * get the Activity set in the constructor or via {@link #setActivity(Activity)}
     *
     * @return Activity
     */
    protected Activity getCurrentActivity() {
        return activity;
    }

    /**
     * show a rewarded ad.
     * If the ad was loaded, it will be shown immediately, otherwise ad will be loaded
     */
    void showRewarded() {
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", adUnitId);
        FAdsUtils.writeLogs("rewarded show called", map);
        
        if (listener != null)
            listener.FAdsEvent("ad_rewarded_show", map, null);

        // When no ad is ready this call does not play anything; it only starts a load, so the
        // caller has to show again after the load succeeds.
        if (rewardedLoaded) {
            MoPubRewardedVideos.showRewardedVideo(adUnitId);
        } else {
            loadRewarded();
        }
    }

    String getAdUnitId() {
        return adUnitId;
    }

    void setAdUnitId(String id) {
        adUnitId = id;
    }

    boolean isRewardedLoaded() {
        return rewardedLoaded;
    }

    long getTimeStampRewarded() {
        return timeStampRewarded;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    void setActive(boolean active) {
        // Only a change from inactive to active schedules a reload, one second later; a change to
        // inactive just stores the flag, which the posted reload rechecks when it runs.
        if (this.active != active) {
            if (active) {
                this.active = true;

                if (loadCallAtleastOneTime) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadRewarded();
                        }
                    }, 1000);
                }
            }
        }

        this.active = active;
    }

    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String id) {
        // Network and line item come from the latest ad response; if none is available the
        // previous values are reused.
        AdResponse adResponse = MoPubRewardedVideoManager.getAdResponse();
        if (adResponse != null) {
            network = FAdsLineItemParser.getNetworkName(adResponse.getCustomEventClassName());
            lineItem = FAdsLineItemParser.parseLineItem(network, adResponse.getServerExtras());
        }
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", id);
        FAdsUtils.writeLogs("rewarded loaded" + " (lineitem = " + lineItem + ")", map);
        
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_cached", map, null);

            // The line-item token is looked up once per load; a line item with no entry sends no
            // extra event.
            if (tokens.get("ad_ri_" + lineItem) != null)
                listener.FAdsEvent(tokens.get("ad_ri_" + lineItem), null, "adjust");
        }

        // Marks the ad ready and the request finished, which lets showRewarded play it.
        FAdsWaterfall.calculateRewardedTimeWaterfall(activity, true);
        rewardedLoaded = true;
        isRewardedStartLoad = false;
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String id, @NonNull MoPubErrorCode errorCode) {

        FAdsWaterfall.calculateRewardedTimeWaterfall(activity, false);
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("error", errorCode.toString());
        map.put("adUnit", id);
        FAdsUtils.writeLogs("rewarded failed to load. error code = " + errorCode.toString(), map);
        
        if (listener != null)
            listener.FAdsEvent("ad_rewarded_failed", map, null);

        // Retries after 15000 ms; the pending flag is cleared below before the retry runs, so the
        // retry is not blocked by it.
        if (active)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadRewarded();
                }
            }, 1000 * 15);

        rewardedLoaded = false;
        isRewardedStartLoad = false;
    }

    @Override
    public void onRewardedVideoStarted(@NonNull String id) {
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", id);
        FAdsUtils.writeLogs("rewarded show", map);
        
        if (listener != null)
            listener.FAdsEvent("ad_rewarded_impression", map, null);

        // The cached ad is consumed once playback starts, so the next show must load again.
        rewardedLoaded = false;
        isRewardedStartLoad = false;
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String id, @NonNull MoPubErrorCode errorCode) {
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", id);
        FAdsUtils.writeLogs("rewarded playback error", map);
        
        if (listener != null)
            listener.FAdsEvent("ad_rewarded_failtoplay", map, null);
        rewardedLoaded = false;
        isRewardedStartLoad = false;
        // Runs after the flags are cleared, so the request it sends stays marked pending.
        loadRewarded();
    }

    @Override
    public void onRewardedVideoClicked(@NonNull String id) {
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", id);
        FAdsUtils.writeLogs("rewarded clicked", map);
        
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_click", map, null);

            if (tokens.get("ad_rc_" + lineItem) != null)
                listener.FAdsEvent(tokens.get("ad_rc_" + lineItem), null, "adjust");
        }

        rewardedLoaded = false;
        isRewardedStartLoad = false;
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String id) {
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", id);
        FAdsUtils.writeLogs("rewarded closed", map);
        
        if (listener != null)
            listener.FAdsEvent("ad_rewarded_close", map, null);

        rewardedLoaded = false;
        isRewardedStartLoad = false;
        // Schedules a reload 3000 ms after closing, and records the close time returned by
        // getTimeStampRewarded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRewarded();
            }
        }, 3000);
        timeStampRewarded = System.currentTimeMillis();
    }

    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> id, @NonNull MoPubReward reward) {
        // The callback gives a set of ids, so the event reports this object's own ad unit; the
        // reward itself is signalled through FAdsShouldReward.
        rewardedLoaded = false;
        map.clear();
        map.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        map.put("network", network);
        map.put("adUnit", getAdUnitId());
        FAdsUtils.writeLogs("rewarded completed", map);
        
        if (listener != null) {
            listener.FAdsEvent("ad_rewarded_shouldreward", map, null);
            listener.FAdsShouldReward();
        }
    }
}
