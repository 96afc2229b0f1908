// Stand-in for the HyprMX SDK (an ad service, not rebuilt): keeps what it is given.
package com.hyprmx.android.sdk.consent;

public enum ConsentStatus { CONSENT_GIVEN }
