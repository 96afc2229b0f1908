// Stand-in for the MoPub SDK 5.8.0 (an ad service, not rebuilt): only what FAds calls.
package com.mopub.common.privacy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** GDPR follows the default locale's country; consent is UNKNOWN until it is granted. */
public class PersonalInfoManager {
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO",
            "GB", "CH"));
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    /** Null while the country is unknown. */
    public Boolean gdprApplies() {
        String country = Locale.getDefault().getCountry();
        if (country.isEmpty()) {
            return null;
        }
        return GDPR_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }

    public ConsentStatus getPersonalInfoConsentStatus() {
        return consentStatus;
    }

    public boolean shouldShowConsentDialog() {
        return !Boolean.FALSE.equals(gdprApplies()) && consentStatus == ConsentStatus.UNKNOWN;
    }

    public void grantConsent() {
        consentStatus = ConsentStatus.EXPLICIT_YES;
    }

    public ConsentData getConsentData() {
        return new ConsentData(Locale.getDefault().getLanguage());
    }
}
