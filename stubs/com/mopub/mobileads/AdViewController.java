// Stand-in for the MoPub SDK 5.8.0 (an ad service, not rebuilt): only what FAds calls.
package com.mopub.mobileads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.mopub.network.AdResponse;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionsEmitter;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the ads of one format: offline a load fails with NO_CONNECTION, online it records the
 * response (the serving class and the ad unit in the server extras). Answers come posted.
 */
public class AdViewController {
    interface LoadCallback {
        /** errorCode is null when the ad loaded. */
        void onResult(MoPubErrorCode errorCode);
    }

    private final Context context;
    private final String adUnitFormat;
    private final String className;
    private AdResponse adResponse;

    AdViewController(Context context, String adUnitFormat, String className) {
        this.context = context;
        this.adUnitFormat = adUnitFormat;
        this.className = className;
    }

    public AdResponse getAdResponse() {
        return adResponse;
    }

    void load(final String adUnitId, final LoadCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info == null || !info.isConnected()) {
                    callback.onResult(MoPubErrorCode.NO_CONNECTION);
                    return;
                }
                Map<String, String> serverExtras = new HashMap<>();
                serverExtras.put("adUnitId", adUnitId);
                adResponse = new AdResponse(className, serverExtras);
                callback.onResult(null);
            }
        });
    }

    /** Reports that the ad of adUnitId was shown. */
    void sendImpression(String adUnitId) {
        ImpressionsEmitter.send(adUnitId, new ImpressionData(adUnitId, adUnitFormat, className, 0d));
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
