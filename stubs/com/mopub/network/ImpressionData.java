// Stand-in for the MoPub SDK 5.8.0 (an ad service, not rebuilt): only what FAds calls.
package com.mopub.network;

import org.json.JSONException;
import org.json.JSONObject;

/** One shown ad's impression: its ad unit, format, ad group and revenue. */
public class ImpressionData {
    private final String adUnitId;
    private final String adUnitFormat;
    private final String adGroupName;
    private final Double publisherRevenue;

    public ImpressionData(String adUnitId, String adUnitFormat, String adGroupName, Double publisherRevenue) {
        this.adUnitId = adUnitId;
        this.adUnitFormat = adUnitFormat;
        this.adGroupName = adGroupName;
        this.publisherRevenue = publisherRevenue;
    }

    public String getAdUnitFormat() {
        return adUnitFormat;
    }

    public String getAdGroupName() {
        return adGroupName;
    }

    public Double getPublisherRevenue() {
        return publisherRevenue;
    }

    public JSONObject getJsonRepresentation() {
        JSONObject json = new JSONObject();
        try {
            json.put("adunit_id", adUnitId);
            json.put("adunit_format", adUnitFormat);
            json.put("adgroup_name", adGroupName);
            json.put("publisher_revenue", publisherRevenue);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
