// Stand-in for the AppLovin SDK (an ad service, not rebuilt): keeps what it is given.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    static Context context;

    public static void initializeSdk(Context ctx) {
        context = ctx;
    }
}
