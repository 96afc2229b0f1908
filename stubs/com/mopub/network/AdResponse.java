// Stand-in for the MoPub SDK 5.8.0 (an ad service, not rebuilt): only what FAds calls.
package com.mopub.network;

import java.util.Map;

/** What one ad request brought back: the class that serves the ad and its server extras. */
public class AdResponse {
    private final String customEventClassName;
    private final Map<String, String> serverExtras;

    public AdResponse(String customEventClassName, Map<String, String> serverExtras) {
        this.customEventClassName = customEventClassName;
        this.serverExtras = serverExtras;
    }

    public String getCustomEventClassName() {
        return customEventClassName;
    }

    public Map<String, String> getServerExtras() {
        return serverExtras;
    }
}
