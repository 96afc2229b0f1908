// Stand-in for the Fyber Inneractive SDK (an ad service, not rebuilt): keeps what it is given.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public class InneractiveAdManager {
    static Context context;
    static String appId;
    static Boolean gdprConsent;

    public static void initialize(Context ctx, String id) {
        context = ctx;
        appId = id;
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void destroy() {
        context = null;
        appId = null;
    }
}
