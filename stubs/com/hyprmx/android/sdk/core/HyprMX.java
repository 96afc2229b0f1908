// Stand-in for the HyprMX SDK (an ad service, not rebuilt): keeps what it is given.
package com.hyprmx.android.sdk.core;

import com.hyprmx.android.sdk.consent.ConsentStatus;

public final class HyprMX {
    public static final HyprMX INSTANCE = new HyprMX();
    private ConsentStatus consentStatus;

    public void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }
}
