// Stand-in for the MoPub SDK 5.8.0 (an ad service, not rebuilt): only what FAds calls.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/** A banner view: loadAd() answers loaded (320x50 or 728x90) or failed; a click on it is reported. */
public class MoPubView extends FrameLayout {
    public enum MoPubAdSize {
        HEIGHT_50(320, 50), HEIGHT_90(728, 90);

        final int width;
        final int height;

        MoPubAdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private final AdViewController adViewController;
    private BannerAdListener bannerAdListener;
    private String adUnitId;
    private String keywords;
    private boolean autorefreshEnabled = true;
    private Map<String, Object> localExtras = new HashMap<>();
    private MoPubAdSize adSize = MoPubAdSize.HEIGHT_50;
    private int adWidth;
    private int adHeight;
    private boolean destroyed;

    public MoPubView(Context context) {
        this(context, "Banner", MoPubView.class.getName());
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bannerAdListener != null) {
                    bannerAdListener.onBannerClicked(MoPubView.this);
                }
            }
        });
    }

    MoPubView(Context context, String adUnitFormat, String className) {
        super(context);
        adViewController = new AdViewController(context, adUnitFormat, className);
    }

    public void loadAd() {
        adViewController.load(adUnitId, new AdViewController.LoadCallback() {
            @Override
            public void onResult(MoPubErrorCode errorCode) {
                if (destroyed || bannerAdListener == null) {
                    return;
                }
                if (errorCode != null) {
                    bannerAdListener.onBannerFailed(MoPubView.this, errorCode);
                    return;
                }
                adWidth = adSize.width;
                adHeight = adSize.height;
                bannerAdListener.onBannerLoaded(MoPubView.this);
                adViewController.sendImpression(adUnitId);
            }
        });
    }

    public AdViewController getAdViewController() {
        return adViewController;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        bannerAdListener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Keywords are only stored in this stub and never sent; the real SDK passes them with the ad
     * request for targeting.
     */
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * This stub stores the flag but never reads it, so no banner ever reloads on its own, unlike
     * the real SDK, which refreshes the banner on a timer while the flag is on.
     */
    public void setAutorefreshEnabled(boolean enabled) {
        autorefreshEnabled = enabled;
    }

    public Map<String, Object> getLocalExtras() {
        return new HashMap<>(localExtras);
    }

    public void setLocalExtras(Map<String, Object> extras) {
        localExtras = new HashMap<>(extras);
    }

    public void setAdSize(MoPubAdSize adSize) {
        this.adSize = adSize;
    }

    public int getAdWidth() {
        return adWidth;
    }

    public int getAdHeight() {
        return adHeight;
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
