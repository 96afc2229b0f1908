// Stand-in for the MoPub SDK 5.8.0 (an ad service, not rebuilt): only what FAds calls.
package com.mopub.mobileads;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Rewarded videos per ad unit: a load answers loaded or failed; a show posts started, completed, closed. */
public class MoPubRewardedVideos {
    private static MoPubRewardedVideoListener listener;
    private static final Map<String, AdViewController> loaded = new HashMap<>();

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.containsKey(adUnitId);
    }

    public static void loadRewardedVideo(final String adUnitId) {
        final AdViewController controller = new AdViewController(MoPub.getContext(), "Rewarded Video", MoPubRewardedVideos.class.getName());
        controller.load(adUnitId, new AdViewController.LoadCallback() {
            @Override
            public void onResult(MoPubErrorCode errorCode) {
                if (errorCode != null) {
                    listener.onRewardedVideoLoadFailure(adUnitId, errorCode);
                    return;
                }
                loaded.put(adUnitId, controller);
                MoPubRewardedVideoManager.adResponse = controller.getAdResponse();
                listener.onRewardedVideoLoadSuccess(adUnitId);
            }
        });
    }

    public static void showRewardedVideo(final String adUnitId) {
        final AdViewController controller = loaded.remove(adUnitId);
        if (controller == null) {
            return;
        }
        // This stub posts started, completed and closed back to back with no video played, while
        // MoPub reports completion after playback and closed when the user closes the ad.
        AdViewController.post(new Runnable() {
            @Override
            public void run() {
                controller.sendImpression(adUnitId);
                listener.onRewardedVideoStarted(adUnitId);
            }
        });
        AdViewController.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward());
            }
        });
        AdViewController.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoClosed(adUnitId);
            }
        });
    }
}
