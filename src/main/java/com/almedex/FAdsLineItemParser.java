package com.almedex;

import java.util.Locale;
import java.util.Map;

public class FAdsLineItemParser {

  /**
   * The network is the simple name of the mediation class, e.g. "com.mopub.mobileads.HtmlBanner"
   * gives "HtmlBanner". A null or empty name gives "".
   */
  public static String getNetworkName(String customEventClassName) {
    if (customEventClassName == null || customEventClassName.isEmpty()) {
      return "";
    }
    return customEventClassName.substring(customEventClassName.lastIndexOf('.') + 1);
  }

  /**
   * The line item is the placement id that the server extras carry: the value under the first key
   * that names an id ("adUnitId", "placement_id", "zoneId", ...). Null when there is none.
   */
  public static String parseLineItem(String network, Map<String, String> serverExtras) {
    if (serverExtras == null) {
      return null;
    }
    for (Map.Entry<String, String> extra : serverExtras.entrySet()) {
      String key = extra.getKey().toLowerCase(Locale.US);
      if (key.endsWith("id") && extra.getValue() != null && !extra.getValue().isEmpty()) {
        return extra.getValue();
      }
    }
    return null;
  }
}
