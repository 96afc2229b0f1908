// Stand-in for the Amazon Publisher Services SDK (an ad service, not rebuilt): only what FAds calls.
package com.amazon.device.ads;

import android.content.Context;

/** Keeps the app key, the context and the settings it is given. */
public class AdRegistration {
    private static AdRegistration instance;
    static Context context;
    static String appKey;
    static boolean logging;
    static boolean testing;
    static boolean geoLocation;
    static MRAIDPolicy mraidPolicy;

    public static AdRegistration getInstance(String key, Context ctx) {
        appKey = key;
        context = ctx.getApplicationContext();
        if (instance == null) {
            instance = new AdRegistration();
        }
        return instance;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    public static void useGeoLocation(boolean use) {
        geoLocation = use;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }
}
