// Stand-in for the Amazon Publisher Services SDK (an ad service, not rebuilt): only what FAds calls.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
