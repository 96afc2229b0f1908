/*
 * Checks reporting. Impression revenue data reaches the listener as JSON and as event params. Slow
 * requests and waterfalls are reported once they pass their per-format thresholds from the config.
 * A rewarded waterfall result drops its request marks. filter_events stops the listed events from
 * being logged.
 */
package com.almedex.fads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.almedex.AdFormat;
import com.almedex.FAdsWaterfall;

import org.junit.Test;

import java.util.HashMap;

/** Impression revenue, slow waterfall and request reports, and the event filter. */
public class ReportsTest extends FAdsTestBase {

  @Test
  public void impressionRevenueReachesTheListener() throws Exception {
    // Init alone produces one impression for the b-phone banner unit. Its event params carry the
    // revenue with six decimals and the same adgroup name as the JSON.
    init(config("", ""));
    assertEquals(1, impressions.size());
    assertEquals("b-phone", json(impressions.get(0)).getString("adunit_id"));
    HashMap<String, String> params = lastParams.get("ad_imp_banner_impression");
    assertEquals("0.000000", params.get("publisher_revenue"));
    assertEquals(json(impressions.get(0)).getString("adgroup_name"), params.get("adgroup_name"));
  }

  @Test
  public void slowWaterfallsAndRequestsAreReported() {
    // The thresholds are 1.5 s for banner requests, 2 s for interstitial waterfalls and 1 s for
    // rewarded requests.
    init(config("\"banner_delay_longrequest\":1.5,\"interstitial_delay_longwaterfall\":2,\"rewarded_delay_longrequest\":1", ""));
    idleFor(1000);
    assertTrue(events.contains("ad_interstitial_cached"));
    // The waterfall that init starts finishes within 1 s, under its 2 s threshold, so no long
    // event is sent.
    assertFalse(events.contains("ad_interstitial_longwaterfall"));

    // The marks start together, and 2.5 s later each measurement passes its threshold. time_1s is
    // the elapsed seconds, success is "1" or "0" from the flag, and lineitem joins the network and
    // the line item with "_".
    FAdsWaterfall.setBannerTimeRequest("li-1", "com.ads.Network");
    FAdsWaterfall.setInterstitialTimeWaterfall();
    FAdsWaterfall.setRewardedTimeRequest("li-2", "Other");
    idleFor(2500);
    FAdsWaterfall.calculateBannerTimeRequest(activity, true);
    FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, false);
    FAdsWaterfall.calculateRewardedTimeRequest(activity, "li-2", true);
    HashMap<String, String> request = lastParams.get("ad_banner_longrequest");
    assertEquals("2.5", request.get("time_1s"));
    assertEquals("1", request.get("success"));
    assertEquals("com.ads.Network", request.get("network"));
    assertEquals("com.ads.Network_li-1", request.get("lineitem"));
    assertEquals("0", lastParams.get("ad_interstitial_longwaterfall").get("success"));
    assertEquals("Other_li-2", lastParams.get("ad_rewarded_longrequest").get("lineitem"));
  }

  @Test
  public void thresholdsRulePerFormat() {
    init(config("\"banner_delay_longwaterfall\":1,\"banner_delay_longrequest\":1,\"interstitial_delay_longrequest\":0", ""));
    events.clear();
    // One call is expected to add two events with this name.
    FAdsWaterfall.sendEvent(AdFormat.BANNER, "ad_banner_request_waterfall", null, 2);
    assertEquals(2, count("ad_banner_request_waterfall"));
    // The three calls add nothing. The banner time of 1 is not above its 1 s threshold, the
    // interstitial threshold is 0, and no rewarded waterfall threshold is configured.
    FAdsWaterfall.sendEvent(AdFormat.BANNER, "ad_banner_longwaterfall", null, 1);
    FAdsWaterfall.sendEvent(AdFormat.INTERSTITIAL, "ad_interstitial_longrequest", null, 100);
    FAdsWaterfall.sendEvent(AdFormat.REWARDED_VIDEO, "ad_rewarded_longwaterfall", null, 100);
    assertEquals(2, events.size());

    // A rewarded waterfall result drops the request marks of its line items.
    init(config("\"rewarded_delay_longrequest\":1", ""));
    FAdsWaterfall.setRewardedTimeRequest("li", "Network");
    // The waterfall result removes the "li" mark. So 3 s later, well past the 1 s threshold, the
    // request measurement sends nothing.
    FAdsWaterfall.calculateRewardedTimeWaterfall(activity, true);
    idleFor(3000);
    FAdsWaterfall.calculateRewardedTimeRequest(activity, "li", true);
    assertFalse(events.contains("ad_rewarded_longrequest"));
  }

  @Test
  public void filteredEventsAreNotLogged() {
    // Before any config, no event is filtered. Afterwards only the listed name returns false.
    assertTrue(FAdsObject.shouldLogEvent("ad_banner_request", "analytics"));
    init(config("\"filter_events\":[\"ad_banner_request\"]", ""));
    assertFalse(FAdsObject.shouldLogEvent("ad_banner_request", "analytics"));
    assertTrue(FAdsObject.shouldLogEvent("ad_banner_cached", "analytics"));
  }
}
