// Stand-in for the MoPub SDK 5.8.0 (an ad service, not rebuilt): only what FAds calls.
package com.mopub.mobileads;

import android.app.Activity;

/** A full-screen ad: load() answers loaded or failed; show() of a loaded ad posts shown, then dismissed. */
public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final MoPubView interstitialView;
    private InterstitialAdListener listener;
    private boolean ready;
    private boolean destroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        interstitialView = new MoPubView(activity, "Interstitial", MoPubInterstitial.class.getName());
        interstitialView.setAdUnitId(adUnitId);
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setKeywords(String keywords) {
        interstitialView.setKeywords(keywords);
    }

    public MoPubView getMoPubInterstitialView() {
        return interstitialView;
    }

    public void load() {
        interstitialView.getAdViewController().load(interstitialView.getAdUnitId(), new AdViewController.LoadCallback() {
            @Override
            public void onResult(MoPubErrorCode errorCode) {
                if (destroyed || listener == null) {
                    return;
                }
                ready = errorCode == null;
                if (ready) {
                    listener.onInterstitialLoaded(MoPubInterstitial.this);
                } else {
                    listener.onInterstitialFailed(MoPubInterstitial.this, errorCode);
                }
            }
        });
    }

    public boolean show() {
        if (!ready || destroyed) {
            return false;
        }
        ready = false;
        // This stub posts shown and then dismissed straight after show(), with nothing on screen,
        // while MoPub reports dismissed only when the user closes the full-screen ad.
        AdViewController.post(new Runnable() {
            @Override
            public void run() {
                interstitialView.getAdViewController().sendImpression(interstitialView.getAdUnitId());
                if (listener != null) {
                    listener.onInterstitialShown(MoPubInterstitial.this);
                }
            }
        });
        AdViewController.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        interstitialView.destroy();
    }
}
