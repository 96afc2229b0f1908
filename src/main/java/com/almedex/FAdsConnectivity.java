package com.almedex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class FAdsConnectivity {

  /**
   * Returns the active connection's type in lower case ("wifi", "mobile", ...), or "none" when no
   * network is connected. With detailed set, a mobile connection also names its subtype, e.g.
   * "mobile_lte".
   */
  public static String getConnectionName(Context context, boolean detailed) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    if (info == null || !info.isConnected()) {
      return "none";
    }
    String name = info.getTypeName().toLowerCase(Locale.US);
    if (detailed && info.getType() == ConnectivityManager.TYPE_MOBILE && info.getSubtypeName() != null) {
      name += "_" + info.getSubtypeName().toLowerCase(Locale.US);
    }
    return name;
  }
}
