/*
 * Tests FAdsUnityPlugin as a Unity game sees it, reading each event back from UnityPlayer.messages
 * as object name, method and argument. startGame initializes the plugin with the activity and a
 * config, then idles so the posted work finishes. The helpers pick the last argument sent to a
 * method, or the first AdsEvent with a given event name.
 */
package com.almedex.fadsproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.almedex.fads.FAdsObject;
import com.almedex.fads.FAdsTestBase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Locale;

public class UnityPluginTest extends FAdsTestBase {

  private FAdsUnityPlugin startGame() {
    FAdsUnityPlugin plugin = FAdsUnityPlugin.getInstance();
    plugin.FAdsUnityInitialize(activity);
    plugin.FAdsInitializeConfig(config("", ""), "game");
    idle();
    return plugin;
  }

  /** The last message of the method, after checking every message goes to FAdsManager. */
  private static String last(String method) {
    // A later message to the same method replaces arg, so the result is the last one, or null if
    // that method was never called.
    String arg = null;
    for (String[] message : UnityPlayer.messages) {
      assertEquals("FAdsManager", message[0]);
      arg = message[1].equals(method) ? message[2] : arg;
    }
    return arg;
  }

  private static JSONObject adsEvent(String eventName) throws Exception {
    for (String[] message : UnityPlayer.messages) {
      // An AdsEvent argument is a JSON object with an eventName field. The first match is
      // returned, and null when there is none.
      if (message[1].equals("AdsEvent") && new JSONObject(message[2]).getString("eventName").equals(eventName)) {
        return new JSONObject(message[2]);
      }
    }
    return null;
  }

  @Test
  public void everyListenerCallBecomesOneUnityMessage() throws Exception {
    FAdsUnityPlugin plugin = startGame();
    JSONObject urls = json(last("SdkInitialized"));
    assertTrue(urls.getString("privacyPolicyUrl").startsWith("https://"));
    assertTrue(urls.getString("vendorListUrl").startsWith("https://"));

    JSONObject request = adsEvent("ad_banner_request");
    assertEquals("", request.getString("service"));
    // Event parameters arrive as parallel key and value arrays, so zipping them by index rebuilds
    // the map.
    JSONArray keys = request.getJSONArray("eventKeys");
    JSONArray values = request.getJSONArray("eventVals");
    assertEquals(keys.length(), values.length());
    JSONObject pairs = new JSONObject();
    for (int i = 0; i < keys.length(); i++) {
      pairs.put(keys.getString(i), values.get(i));
    }
    assertEquals("b-phone", pairs.getString("adUnit"));
    assertEquals("wifi", pairs.getString("connection"));
    assertEquals("b-phone", json(last("AdsRevenueImpression")).getString("adunit_id"));

    // A show with nothing loaded only starts a load, so the second show, after idling, is the one
    // expected to play and send ShouldReward.
    plugin.ShowRewarded();
    idle();
    plugin.ShowRewarded();
    idle();
    assertEquals("", last("ShouldReward"));
    assertNotNull(adsEvent("ad_rewarded_shouldreward"));
    assertEquals("wifi", plugin.GetConnectionType());
  }

  @Test
  public void bannerIsPinnedToTheTopOnlyForPositionOne() {
    FAdsUnityPlugin plugin = startGame();
    ViewGroup content = activity.findViewById(android.R.id.content);
    plugin.setBannerPosition(1);
    plugin.BannerShow();
    // The overlay added by BannerShow is taken to be the content view's last child, with the
    // banner view as its first child.
    ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getChildAt(0).getLayoutParams();
    assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
    assertEquals(FAdsObject.dpToPx(activity, 50), params.height);
    plugin.setBannerPosition(2);
    plugin.BannerShow();
    params = (FrameLayout.LayoutParams) overlay.getChildAt(0).getLayoutParams();
    assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
  }

  @Test
  public void gdprApplicableMapsToOneZeroMinusOne() {
    FAdsUnityPlugin plugin = FAdsUnityPlugin.getInstance();
    assertEquals(0, plugin.isGDPRApplicable());
    startGame();
    assertEquals(-1, plugin.isGDPRApplicable());
    // No new init runs between these calls, so the answer is read from the current default locale
    // on each call.
    Locale.setDefault(Locale.GERMANY);
    assertEquals(1, plugin.isGDPRApplicable());
    Locale.setDefault(Locale.ENGLISH);
    assertEquals(0, plugin.isGDPRApplicable());
  }
}
