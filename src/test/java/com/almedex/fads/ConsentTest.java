/*
 * Under a German locale, init runs the SDK and asks for consent but starts no ads. grantConsent
 * then starts the banner and interstitial loads and stores the grant. It also writes the IAB
 * consent string and sets consent in the myTarget, InneractiveAdManager and HyprMX settings, read
 * here by reflection. A new session with the same config then starts ads at once from the stored
 * grant.
 */
package com.almedex.fads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.core.HyprMX;
import com.my.target.common.MyTargetPrivacy;

import org.junit.Test;

import java.util.Locale;

public class ConsentTest extends FAdsTestBase {

  @Test
  public void grantUnderGdprStartsTheAdsAndIsRememberedNextSession() throws Exception {
    Locale.setDefault(Locale.GERMANY);
    String json = config("\"innerActiveAppId\":\"ia-1\"", "");
    init(json);
    idleFor(2000);
    assertEquals(1, initialized);
    assertTrue(FAdsObject.isNeedShowConsent());
    assertTrue(events.isEmpty());

    FAdsObject.grantConsent(activity);
    idleFor(2000);
    assertTrue(events.contains("ad_banner_request"));
    assertTrue(events.contains("ad_interstitial_request"));
    assertFalse(FAdsObject.isNeedShowConsent());
    assertTrue(FAdsUtils.readBool(activity, FAdsUtils.CONSENT_GRANTED));
    assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("IABConsent_ConsentString", null));
    assertEquals(true, field(MyTargetPrivacy.class, "userConsent"));
    assertEquals(true, field(InneractiveAdManager.class, "gdprConsent"));
    assertEquals(ConsentStatus.CONSENT_GIVEN, field(HyprMX.INSTANCE, "consentStatus"));

    // events is cleared so the second session's checks see only its own events. initialized
    // reaching 2 shows that the SDK init ran again.
    newSession();
    events.clear();
    init(json);
    assertEquals(2, initialized);
    assertTrue(events.contains("ad_banner_request"));
  }
}
