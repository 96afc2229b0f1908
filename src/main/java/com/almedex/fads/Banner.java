/*
 * Wraps a MoPubView banner that listens to its own load, fail and click callbacks and reports each
 * one as an event to an FAdsListener. When an Amazon app key is configured, loadAd first asks
 * Amazon for bid keywords, at most once every 20 seconds, and then calls internalLoad. The bid
 * success and bid failure paths both end in internalLoad. internalLoad stamps the banner waterfall
 * start in FAdsWaterfall before loading, and the loaded and failed callbacks report the waterfall
 * result. A failed load retries after five seconds while the banner is active. One shared map is
 * cleared and refilled for each event.
 */
package com.almedex.fads;

import android.content.Context;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.almedex.FAdsConnectivity;
import com.almedex.FAdsLineItemParser;
import com.almedex.FAdsWaterfall;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.AdResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class Banner extends MoPubView implements MoPubView.BannerAdListener {
  /**
   * Replaced by a random UUID on every internalLoad and sent as "id" with each later event, so
   * events of one load share an id.
   */
  protected String UID = "not load yet";
  protected Context context;
  protected long lifeTime; // time when the banner was loaded.
  /**
   * Cleared on every internalLoad; nothing else in this class sets it.
   */
  protected boolean wasShown;
  private boolean isLoaded;
  /**
   * Only changed through setReadyToSwap; this class never reads it itself.
   */
  private boolean readyToSwap;
  /**
   * Gates the five-second retry after a failure; setting it to false also removes pending handler
   * callbacks.
   */
  private boolean active;
  private FAdsListener listener;
  private String network;
  private String lineItem;
  /**
   * Reused for every event and log call; each callback clears it first so keys from the previous
   * event are not carried over.
   */
  private HashMap<String, String> map = new HashMap<>();
  /**
   * Looked up with "ad_bc_" or "ad_bi_" plus the current line item to find an extra event name to
   * send on click or impression.
   */
  private HashMap<String, String> tokens;
  private MoPubView.MoPubAdSize adSize;

  /**
   * Start of the current bid request, read by calculateTime.
   */
  private long timeAmazonLoad = 0;
  /**
   * Ensures the AdRegistration setup runs only once per Banner instance.
   */
  private boolean isAmazonLoad = false;
  /**
   * Time of the last bid request; it starts at 0, so the first loadAd always sends a bid request.
   */
  private long prevLoadTime;

  private FAds.FAdsParams fAdsParams;

  protected Banner(Context context, FAds.FAdsParams params, FAdsListener listener) {
    super(context);
    this.context = context;
    this.fAdsParams = params;
    // A null tokens map becomes an empty one, so later tokens.get lookups need no null check.
    this.tokens = params.tokens == null ? new HashMap<String, String>() : params.tokens;
    this.listener = listener;

    setBannerAdListener(this);
    setActive(true);
    Map<String, Object> extras = getLocalExtras();
    // The configured banner height picks both the local extra and the view size: 90 gives extra
    // value 2 and HEIGHT_90, and any other height gives 0 and HEIGHT_50.
    if (FAds.FAdsBannerSize.BANNER_HEIGHT_DP == 90) {
      extras.put("mytarget_adsize", 2);
      adSize = MoPubView.MoPubAdSize.HEIGHT_90;
    } else {
      extras.put("mytarget_adsize", 0);
      adSize = MoPubView.MoPubAdSize.HEIGHT_50;
    }
    setAdSize(adSize);
    setLocalExtras(extras);
  }

  @Override
  public void loadAd() {
    // Reactivates the banner, so a banner deactivated earlier can again retry after failures.
    setActive(true);

    if (!fAdsParams.amazonAppKey.isEmpty()) {
      try {
        if (!isAmazonLoad) {
          AdRegistration.getInstance(fAdsParams.amazonAppKey, context);
          AdRegistration.enableLogging(fAdsParams.amazonTest);
          AdRegistration.enableTesting(fAdsParams.amazonTest);
          AdRegistration.useGeoLocation(true);
          AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
          isAmazonLoad = true;
        }

        amazonLoad();
      } catch (Exception ignored) {
      }
    } else {
      // Without a bid key, keywords are cleared so none from an earlier bid go into this request.
      setKeywords(null);
      internalLoad();
    }
  }

  private void calculateTime(boolean isSuccess) {
    // E.g. timeAmazonLoad 5000 and now 6500 give 1.5 seconds in "time_1s".
    float time = (System.currentTimeMillis() - timeAmazonLoad) / 1000f;
    map.clear();
    map.put("connection", FAdsConnectivity.getConnectionName(context, false));
    map.put("time_1s", time + "");
    if (listener != null) {
      listener.FAdsEvent(isSuccess ? "ad_banner_amazon_success" : "ad_banner_amazon_failed", map, null);
    }
  }

  private void amazonLoad() {
    // request amazon at most once in 20 seconds, otherwise load without new keywords.
    if (System.currentTimeMillis() - prevLoadTime < 1000 * 20) {
      FAdsUtils.writeLogs("banner amazon use cache. ", null);
      internalLoad();
      return;
    }

    // Stamped before the request is sent, so a second loadAd within 20 seconds, even before this
    // callback arrives, skips the bid request.
    prevLoadTime = System.currentTimeMillis();
    FAdsUtils.writeLogs("banner amazon requested", null);
    timeAmazonLoad = System.currentTimeMillis();
    // Request ad from amazon.
    DTBAdRequest loader = new DTBAdRequest();
    loader.setSizes(new DTBAdSize(FAds.FAdsBannerSize.BANNER_WIDTH_DP, FAds.FAdsBannerSize.BANNER_HEIGHT_DP, fAdsParams.amazonBannerSlotUUID));
    loader.loadAd(new DTBAdCallback() {
      @Override
      public void onFailure(AdError adError) {
        // calculateTime fills the shared map with connection and time, and the following log call
        // reuses it.
        calculateTime(false);
        if (adError != null) {
          FAdsUtils.writeLogs("banner amazon request failed: " + adError.getMessage(), map);
        } else {
          FAdsUtils.writeLogs("banner amazon request failed", map);
        }
        // Clears earlier bid keywords so a failed bid does not load with stale ones.
        setKeywords(null);
        internalLoad();
      }

      @Override
      public void onSuccess(DTBAdResponse dtbAdResponse) {
        // A null response is still counted as a success in the timing event, but the load runs
        // with no keywords.
        calculateTime(true);
        if (dtbAdResponse != null) {
          String adKeyword = dtbAdResponse.getMoPubKeywords();
          FAdsUtils.writeLogs("banner amazon request success. Keywords: " + adKeyword, map);
          setKeywords(adKeyword);
        } else {
          FAdsUtils.writeLogs("banner amazon request success but without keywords", map);
          setKeywords(null);
        }
        // then we have to load Banner from MoPub.
        internalLoad();
      }
    });
  }

  private void internalLoad() {
    // set waterfall mark. After that fads sdk calculate time to show ad.
    FAdsWaterfall.setBannerTimeWaterfall();
    super.loadAd();
    // Reset after starting the load so state from the previous banner is not reported for this
    // one.
    wasShown = false;
    isLoaded = false;
    UID = UUID.randomUUID().toString();
    map.clear();
    map.put("id", UID);
    map.put("connection", FAdsConnectivity.getConnectionName(context, false));
    map.put("adUnit", getAdUnitId());
    FAdsUtils.writeLogs("banner requested", map);
    if (listener != null) {
      listener.FAdsEvent("ad_banner_request", map, null);
    }
  }

  private void checkParams() {
    // When there is no controller or ad response, network and lineItem keep their values from an
    // earlier load.
    if (getAdViewController() != null) {
      AdResponse response = getAdViewController().getAdResponse();
      if (response != null) {
        network = FAdsLineItemParser.getNetworkName(response.getCustomEventClassName());
        lineItem = FAdsLineItemParser.parseLineItem(network, response.getServerExtras());
      }
    }
  }

  @Override
  public void onBannerLoaded(MoPubView moPubView) {
    checkParams();
    map.clear();
    map.put("network", network);
    map.put("id", UID);
    map.put("connection", FAdsConnectivity.getConnectionName(context, false));
    map.put("adUnit", moPubView.getAdUnitId());
    FAdsUtils.writeLogs("banner loaded (lineitem = " + lineItem + ")", map);
    if (listener != null) {
      listener.FAdsEvent("ad_banner_cached", map, null);
    }
    // Waterfall - Time to show banner from the moment when this show appearance was ordered.
    FAdsWaterfall.calculateBannerTimeWaterfall(context, true);
    // Load time recorded before isLoaded is set and the onLoad hook runs.
    lifeTime = System.currentTimeMillis();
    isLoaded = true;
    onLoad();
  }

  @Override
  public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
    checkParams();
    map.clear();
    map.put("id", UID);
    map.put("connection", FAdsConnectivity.getConnectionName(context, false));
    map.put("error", moPubErrorCode.toString());
    map.put("adUnit", moPubView.getAdUnitId());
    FAdsUtils.writeLogs("banner failed to load.", map);
    if (listener != null) {
      listener.FAdsEvent("ad_banner_failed", map, null);
    }
    // Each failure is reported against the same waterfall start; the retry reaches internalLoad,
    // which stamps a new start.
    FAdsWaterfall.calculateBannerTimeWaterfall(context, false);
    // Checked both before posting and when the retry runs, so deactivating during the five-second
    // delay stops the reload.
    if (isActive()) {
      postDelayed(new Runnable() {
        @Override
        public void run() {
          if (isActive()) {
            loadAd();
          }
        }
      }, 5000);
    }
  }

  @Override
  public void onBannerClicked(MoPubView moPubView) {
    // Save info about banner clicking.
    map.clear();
    map.put("id", UID);
    map.put("connection", FAdsConnectivity.getConnectionName(context, false));
    map.put("network", network);
    map.put("adUnit", moPubView.getAdUnitId());
    FAdsUtils.writeLogs("banner clicked", map);
    if (listener != null) {
      listener.FAdsEvent("ad_banner_click", map, null);
      // When a token exists for this line item, its value is sent as a second event with no
      // parameter map and the third argument set.
      if (tokens.get("ad_bc_" + lineItem) != null) {
        this.listener.FAdsEvent(tokens.get("ad_bc_" + lineItem), null, "adjust");
      }
    }
  }

  @Override
  public void onBannerExpanded(MoPubView moPubView) {
    FAdsUtils.writeLogs("banner " + UID + " expanded");
  }

  @Override
  public void onBannerCollapsed(MoPubView moPubView) {
    FAdsUtils.writeLogs("banner " + UID + " collapsed");
  }

  boolean isLoaded() {
    return isLoaded;
  }

  void setLoaded(boolean loaded) {
    isLoaded = loaded;
  }

  boolean isReadyToSwap() {
    return readyToSwap;
  }

  void setReadyToSwap(boolean readyToSwap) {
    this.readyToSwap = readyToSwap;
  }

  void setListener(FAdsListener l) {
    listener = l;
  }

  /**
   * Reports an impression with the network and line item from the last loaded ad and, if a token
   * exists, a second token event, as on click.
   */
  void onBannerSwaped() {
    map.clear();
    map.put("network", network);
    map.put("id", UID);
    map.put("connection", FAdsConnectivity.getConnectionName(context, false));
    map.put("adUnit", getAdUnitId());
    if (listener != null) {
      listener.FAdsEvent("ad_banner_impression", map, null);
      if (tokens.get("ad_bi_" + lineItem) != null) {
        this.listener.FAdsEvent(tokens.get("ad_bi_" + lineItem), null, "adjust");
      }
    }
  }

  /**
   * Empty hook called at the end of onBannerLoaded, after isLoaded is set.
   */
  void onLoad() {

  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
    // Deactivating removes every pending callback and message on the view's handler, including a
    // scheduled retry; exceptions from this are ignored.
    if (!active) {
      try {
        getHandler().removeCallbacksAndMessages(null);
      } catch (Exception ignored) {
      }
    }
  }
}
