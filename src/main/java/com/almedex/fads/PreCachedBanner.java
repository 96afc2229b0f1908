/*
 * Keeps two Banner views stacked in one container, showing one while the other loads hidden, then
 * swapping them. Each banner's onLoad goes to onLoadBanner, which swaps when the current banner is
 * ready or on the first swap. After a swap the hidden banner reloads after TIME_FOR_REQUEST ms and
 * the shown one becomes ready after TIME_FOR_SHOW ms, when a swap is tried again. Refreshing runs
 * only while the refresh flag is set, the current banner is visible and the activity is not
 * paused; setVisibility, onPause and onResume drive it. All timers share one main-looper handler
 * and are dropped together by removeCallbacksAndMessages.
 */
package com.almedex.fads;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

class PreCachedBanner {
    private ViewGroup layout;
    private ViewGroup.LayoutParams layoutParams;
    /**
     * Lets the first loaded non-current banner swap in before the current one has been marked
     * ready.
     */
    private boolean firstSwap = true;
    /**
     * Visibility the caller asked for, kept through a pause so onResume can restore it.
     */
    private boolean needOnScreen;
    private boolean pause;
    private boolean refresh;
    /**
     * Default in ms; the constructor replaces both delays from the params.
     */
    private long TIME_FOR_REQUEST = 5000;
    private long TIME_FOR_SHOW = 15000;
    private Banner first;
    private Banner second;
    private Banner currentBanner;
    private Handler handler;
    private Activity activity;
    private boolean wasInititalLoading = false;

    protected PreCachedBanner(Activity activity, ViewGroup layout, FAds.FAdsParams fAdsParams, FAdsListener listener) {

        this.activity = activity;

        handler = new Handler(activity.getMainLooper());
        refresh = false;

        // Set before any timer is posted, so every delay uses the configured values.
        setPrecacheDelays(fAdsParams.bannerDelayLoad, fAdsParams.bannerShowTime);

        // onLoad marks the banner not ready and reports it; the setLayoutParams override records
        // the last params set on either banner so they can be reused when views are re-added.
        first = new Banner(activity, fAdsParams, listener) {

            @Override
            protected void onLoad() {
                this.setReadyToSwap(false);
                onLoadBanner(first);
            }

            @Override
            public void setLayoutParams(ViewGroup.LayoutParams params) {
                super.setLayoutParams(params);
                layoutParams = params;
            }
        };
        // Stays hidden until a swap shows it.
        first.setVisibility(View.INVISIBLE);

        second = new Banner(activity, fAdsParams, listener) {

            @Override
            protected void onLoad() {
                this.setReadyToSwap(false);
                onLoadBanner(second);
            }

            @Override
            public void setLayoutParams(ViewGroup.LayoutParams params) {
                super.setLayoutParams(params);
                layoutParams = params;
            }
        };
        second.setVisibility(View.INVISIBLE);

        setAdUnitId(fAdsParams.adUnitBanner);
        // Only the first banner loads now; the second is requested when refresh is first enabled.
        first.loadAd();
        first.setAutorefreshEnabled(false);
        second.setAutorefreshEnabled(false);
        currentBanner = first;
        placeBanner(layout);
    }

    /**
     * Adds both banners and reapplies the recorded params, if any.
     */
    protected void placeBanner(ViewGroup viewGroup){
        this.layout = viewGroup;
        this.layout.addView(first);
        this.layout.addView(second);
        if (this.layoutParams != null){
            first.setLayoutParams(layoutParams);
            second.setLayoutParams(layoutParams);
        }
    }


    protected void setAdUnitId(String adUnitId) {
        first.setAdUnitId(adUnitId);
        second.setAdUnitId(adUnitId);
    }

    /**
     * Ignored unless refreshing. If params are known and the container no longer holds exactly two
     * children, it is cleared and rebuilt with both banners hidden, then the current one is shown
     * again if the caller wants it on screen.
     */
    private void onLoadBanner(Banner bannerLoaded) {
        if (!isRefresh()) return;

        if (this.layoutParams != null && this.layout.getChildCount() != 2) {
            FAdsUtils.writeLogs("banner layout's children count: " + this.layout.getChildCount() +
                    "\nResetting layout...");
            this.layout.removeAllViews();
            // Only a banner with no parent is re-added; one still attached to another group is
            // left there.
            if (first.getParent()==null) {
                this.layout.addView(first, layoutParams);
                first.setVisibility(View.INVISIBLE);
            }
            if (second.getParent()==null){
                this.layout.addView(second, layoutParams);
                second.setVisibility(View.INVISIBLE);
            }
            if (this.needOnScreen){
                this.getCurrentBanner().setVisibility(View.VISIBLE);
            }
        }

        // A swap needs a loaded banner that is not current, and a current one that is ready or
        // that has not yet been swapped at all.
        if ((this.currentBanner.isReadyToSwap() || this.firstSwap) && !bannerLoaded.equals(this.currentBanner)) {
            this.firstSwap = false;
            swapBanners();
        }
    }

    /**
     * Swaps only when the other banner is loaded, otherwise does nothing. Views switch only if the
     * outgoing banner is attached; both are marked not ready and the outgoing one not loaded.
     */
    private void swapBanners() {

        if (this.currentBanner == null) {
            this.currentBanner = this.first;
            return;
        }

        if (this.currentBanner.equals(this.first) && this.second.isLoaded()) {

            this.first.setReadyToSwap(false);
            this.first.setLoaded(false);
            this.second.setReadyToSwap(false);

            if (first.getParent() != null) {
                first.setVisibility(View.INVISIBLE);
                this.second.setLayoutParams(this.layoutParams);
                this.second.setVisibility(View.VISIBLE);
            }
            FAdsUtils.writeLogs("banner swap uuid = " + this.first.UID + " to banner uuid = " + this.second.UID);

            this.currentBanner = this.second;

            // Example with delays of 5000 and 15000: the new banner shows at t, the old one
            // reloads at t+5 s, and at t+15 s the current banner becomes ready and a swap is
            // tried, which succeeds if the reload has finished.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    first.loadAd();
                }
            }, TIME_FOR_REQUEST);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // currentBanner is read when the runnable runs, so it marks whichever banner
                    // is current then.
                    currentBanner.setReadyToSwap(true);
                    if (isRefresh()) {
                        swapBanners();
                    }
                }
            }, TIME_FOR_SHOW);

            this.currentBanner.onBannerSwaped();

        } else if (this.currentBanner.equals(this.second) && this.first.isLoaded()) {

            this.second.setLoaded(false);
            this.first.setReadyToSwap(false);
            this.second.setReadyToSwap(false);

            if (second.getParent() != null) {
                second.setVisibility(View.INVISIBLE);
                this.first.setLayoutParams(this.layoutParams);
                this.first.setVisibility(View.VISIBLE);
            }
            FAdsUtils.writeLogs("banner swap uuid = " + this.second.UID + " to banner uuid = " + this.first.UID);

            this.currentBanner = this.first;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    second.loadAd();
                }
            }, TIME_FOR_REQUEST);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentBanner.setReadyToSwap(true);
                    if (isRefresh()) {
                        swapBanners();
                    }
                }
            }, TIME_FOR_SHOW);

            this.currentBanner.onBannerSwaped();
        }
    }


    /**
     * Records the request, then applies it through the path shared with pause and resume.
     */
    protected void setVisibility(int view) {
        this.needOnScreen = (view == View.VISIBLE);
        setVisibilityInternal(view);
    }

    private void setVisibilityInternal(int view) {

        // Measured before the change so only a real change is logged.
        boolean isVisibilityChanged = (view != currentBanner.getVisibility());
        currentBanner.setVisibility(view);

        if (view != View.VISIBLE){
            setAutorefreshEnabled(false);
            if (isVisibilityChanged){
                FAdsUtils.writeLogs( "banner hide with uuid = " + currentBanner.UID );
            }

        }else{
            setAutorefreshEnabled(true);
            if (isVisibilityChanged){
                FAdsUtils.writeLogs( "banner show with uuid = " + currentBanner.UID );
            }
        }

    }

    /**
     * Pending timers are removed as well, so no load or swap runs after teardown.
     */
    protected void destroy() {

        this.first.setActive(false);
        this.second.setActive(false);

        this.first.destroy();
        this.second.destroy();

        this.layout.removeAllViews();

        this.handler.removeCallbacksAndMessages(null);
    }

    protected Banner getCurrentBanner() {
        return this.currentBanner;
    }

    protected Activity getCurrentActivity() {
        return activity;
    }

    protected void setCurrentActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * True only when refresh is on, the current banner is visible and not paused.
     */
    private boolean isRefresh() {
        return this.refresh && this.getCurrentBanner().getVisibility() == View.VISIBLE && !pause;
    }

    /**
     * A false-to-true change marks the current banner ready, activates both, and swaps at once if
     * the other is loaded or else starts loading it. Turning it off cancels every timer and
     * deactivates both; a repeated true changes nothing.
     */
    private void setAutorefreshEnabled(boolean refresh) {
        if (refresh && !this.refresh) {

            this.currentBanner.setReadyToSwap(true);

            if (this.first != null) {
                this.first.setActive(true);
            }

            if (this.second != null) {
                this.second.setActive(true);
            }

            if (this.currentBanner.equals(this.second)) {
                if (this.first.isLoaded()) {
                    swapBanners();
                } else {
                    this.first.loadAd();
                }
            } else if (this.currentBanner.equals(this.first)) {
                if (this.second.isLoaded()) {
                    swapBanners();
                } else {
                    this.second.loadAd();
                }
            }
        }

        if (!refresh) {

            this.handler.removeCallbacksAndMessages(null);

            if (this.first != null) {
                this.first.setActive(false);
            }

            if (this.second != null) {
                this.second.setActive(false);
            }
        }

        if (refresh != this.refresh) {
            FAdsUtils.writeLogs("auto refresh = " + refresh);
        }

        this.refresh = refresh;
    }

    /**
     * pause is set first so isRefresh is false at once; hiding goes through the internal path so
     * needOnScreen keeps the caller's wish.
     */
    protected void onPause() {
        this.pause = true;
        if (this.first != null) {
            this.first.setActive(false);
        }
        if (this.second != null) {
            this.second.setActive(false);
        }
        this.handler.removeCallbacksAndMessages(null);
        if (this.needOnScreen){
            setVisibilityInternal(View.INVISIBLE);
        }
    }

    /**
     * Showing again re-enables refresh through the false-to-true path, only if the caller wanted
     * the banner visible.
     */
    protected void onResume() {
        this.pause = false;
        if (this.first != null) {
            this.first.setActive(true);
        }
        if (this.second != null) {
            this.second.setActive(true);
        }
        if (this.needOnScreen){
            setVisibilityInternal(View.VISIBLE);
        }
    }

    /**
     * Values in ms; they apply to timers posted after the call.
     */
    protected void setPrecacheDelays(long timeForRequest, long timeForShow) {
        this.TIME_FOR_REQUEST = timeForRequest;
        this.TIME_FOR_SHOW = timeForShow;
    }

    protected void setListener(FAdsListener listener){
        if (this.first != null) {
            this.first.setListener(listener);
        }
        if (this.second != null) {
            this.second.setListener(listener);
        }
    }
}
