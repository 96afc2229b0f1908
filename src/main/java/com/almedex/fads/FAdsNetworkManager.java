/*
 * Keeps at most one connectivity receiver, held in a static field. Registering while one exists
 * does nothing. Unregistering detaches it from the given activity and clears the field, so a later
 * call can register again. Each broadcast logs the connection name without its subtype.
 */
package com.almedex.fads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.almedex.FAdsConnectivity;

/**
 * Logs each change of the device's connection while the ad activity lives.
 */
class FAdsNetworkManager {

    private static BroadcastReceiver receiver;

    static void registerNetworkManager(Activity activity) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FAdsUtils.writeLogs("connection changed: " + FAdsConnectivity.getConnectionName(context, false));
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static void unregisterNetworkManager(Activity activity) {
        if (receiver == null) {
            return;
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered
        // with this activity; that case is ignored, and the field is cleared either way.
        try {
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
        receiver = null;
    }
}
