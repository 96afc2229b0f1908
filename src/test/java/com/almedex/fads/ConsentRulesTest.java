/*
 * Runs one init for each locale and stored-grant pair. US stands for GDPR not applying, GERMANY
 * for applying, and ENGLISH, which has no country, for unknown. Consent is expected to be needed
 * whenever GDPR applies or is unknown. Ads start when consent is not needed or a grant was already
 * stored.
 */
package com.almedex.fads;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

/** isNeedShowConsent and the init gate, for GDPR applying, not applying and unknown. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ConsentRulesTest extends FAdsTestBase {
  private final Locale locale;
  private final boolean storedGrant;
  private final boolean needConsent;
  private final boolean adsStart;

  public ConsentRulesTest(Locale locale, boolean storedGrant, boolean needConsent, boolean adsStart) {
    this.locale = locale;
    this.storedGrant = storedGrant;
    this.needConsent = needConsent;
    this.adsStart = adsStart;
  }

  /**
   * Each row gives the locale, whether a grant is stored before init, the expected
   * isNeedShowConsent, and whether a banner request is expected.
   */
  @Parameters(name = "{0} grant={1}")
  public static Collection<Object[]> cases() {
    return Arrays.asList(new Object[][]{
        {Locale.US, false, false, true},
        {Locale.GERMANY, false, true, false},
        {Locale.ENGLISH, false, true, false},
        {Locale.US, true, false, true},
        {Locale.GERMANY, true, true, true},
        {Locale.ENGLISH, true, true, true}});
  }

  @Test
  public void gate() {
    Locale.setDefault(locale);
    if (storedGrant) {
      // The grant is stored before init, as a grant from an earlier session would be.
      FAdsUtils.storeBool(activity, FAdsUtils.CONSENT_GRANTED, true);
    }
    init(config("", ""));
    assertEquals(needConsent, FAdsObject.isNeedShowConsent());
    assertEquals(adsStart, events.contains("ad_banner_request"));
  }
}
