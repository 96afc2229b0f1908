// Stand-in for the Amazon Publisher Services SDK (an ad service, not rebuilt): only what FAds calls.
package com.amazon.device.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * One bid: posts onFailure when offline or unregistered, else onSuccess with the keywords built
 * from the requested slot and size.
 */
public class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AdRegistration.context == null || AdRegistration.appKey == null || sizes.length == 0) {
                    callback.onFailure(new AdError("not registered or no size requested"));
                    return;
                }
                ConnectivityManager manager = (ConnectivityManager) AdRegistration.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info == null || !info.isConnected()) {
                    callback.onFailure(new AdError("no network connection"));
                    return;
                }
                DTBAdSize size = sizes[0];
                callback.onSuccess(new DTBAdResponse("amzn_b:" + size.slotUUID + ",amznslots:" + size.width + "x" + size.height));
            }
        });
    }
}
