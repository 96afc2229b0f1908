// Stand-in for the MoPub SDK 5.8.0 (an ad service, not rebuilt): only what FAds calls.
package com.mopub.common.privacy;

/** The privacy policy and vendor list links, in the given language. */
public class ConsentData {
    private final String language;

    ConsentData(String language) {
        this.language = language;
    }

    public String getCurrentVendorListLink() {
        return "https://ads.example.com/vendors?language=" + language;
    }

    public String getCurrentPrivacyPolicyLink() {
        return "https://ads.example.com/privacy?language=" + language;
    }
}
