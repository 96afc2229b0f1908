// Stand-in for the MoPub SDK 5.8.0 (an ad service, not rebuilt): only what FAds calls.
package com.mopub.mobileads;

import com.mopub.network.AdResponse;

public class MoPubRewardedVideoManager {
    static AdResponse adResponse;

    /** The response of the last rewarded video that loaded. */
    public static AdResponse getAdResponse() {
        return adResponse;
    }
}
