/*
 * Checks the init paths. A config starts the SDK, then the banner and a second later the
 * interstitial. A listener that returns no activity stops setup after the SDK init. A stored
 * config is reused by an init with null json and tag until clearCache removes it.
 */
package com.almedex.fads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;

public class InitTest extends FAdsTestBase {

  @Test
  public void initFromConfigStartsTheSdkAndTheAds() {
    init(config("", ""));
    assertEquals(1, initialized);
    assertTrue(FAdsObject.isInit());
    // Under the default US locale, the IAB preference is written as not subject to GDPR.
    assertEquals("0", PreferenceManager.getDefaultSharedPreferences(activity).getString("IABConsent_SubjectToGDPR", null));
    assertEquals("b-phone", lastParams.get("ad_banner_request").get("adUnit"));
    // The banner request comes during init, while the interstitial request needs a second of
    // looper time.
    idleFor(1000);
    assertEquals("i-phone", lastParams.get("ad_interstitial_request").get("adUnit"));
  }

  @Test
  public void nullActivityFromTheListenerStopsAfterTheSdkInit() {
    listenerGivesActivity = false;
    init(config("", ""));
    idleFor(2000);
    assertEquals(1, initialized);
    assertTrue(events.isEmpty());
  }

  @Test
  public void storedConfigComesBackUntilTheCacheIsCleared() {
    init(config("", ""));
    newSession();
    // With a null json and tag, init uses the config stored by the first session. It runs the SDK
    // init and the banner request a second time, with the same unit.
    init(null, null);
    assertEquals(2, initialized);
    assertEquals(2, count("ad_banner_request"));
    assertEquals("b-phone", lastParams.get("ad_banner_request").get("adUnit"));

    newSession();
    // clearCache returns true while there is something to remove and false once it is gone.
    // Afterwards an init with null json and tag does not reach the SDK init.
    assertTrue(FAdsObject.clearCache(activity));
    init(null, null);
    assertEquals(2, initialized);
    assertFalse(FAdsObject.clearCache(activity));
  }
}
