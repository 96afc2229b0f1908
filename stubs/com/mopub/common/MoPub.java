// Stand-in for the MoPub SDK 5.8.0 (an ad service, not rebuilt): only what FAds calls.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static boolean sdkInitialized;
    private static Context context;
    private static PersonalInfoManager personalInfoManager;

    /** Marks the SDK initialized and posts the finish to the main looper. */
    public static void initializeSdk(Context ctx, SdkConfiguration configuration, final SdkInitializationListener listener) {
        context = ctx.getApplicationContext();
        sdkInitialized = true;
        if (personalInfoManager == null) {
            personalInfoManager = new PersonalInfoManager();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationFinished();
            }
        });
    }

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }

    /** Null until the SDK is initialized. */
    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    /** The application context given at init, for the ad loads that take none. */
    public static Context getContext() {
        return context;
    }

    public static void onCreate(Activity activity) {}

    public static void onStart(Activity activity) {}

    public static void onResume(Activity activity) {}

    public static void onPause(Activity activity) {}

    public static void onStop(Activity activity) {}

    public static void onDestroy(Activity activity) {}
}
