/*
 * Each test starts by putting every static field of the listed classes back to the value captured
 * before the first test changed it. It then fixes the clock, locale and network and builds a
 * resumed activity. The listener records each callback into fields that tests assert on. Time
 * moves only when a test idles the main looper, so delayed ad steps are reached with idleFor.
 */
package com.almedex.fads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Starts every test as a fresh app: the statics of FAds and of the stand-ins back to their first
 * values, a US locale, a Wi-Fi connection and a resumed activity; records what the listener gets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FAdsTestBase {
  /**
   * The classes are loaded by name with Class.forName, so a name that cannot be loaded fails the
   * first setup with ClassNotFoundException.
   */
  private static final String[] STATIC_CLASSES = {
      "com.almedex.fads.FAdsObject", "com.almedex.fads.FAdsUtils", "com.almedex.fads.FAds$FAdsBannerSize",
      "com.almedex.FAdsWaterfall", "com.almedex.fads.FAdsEventProcced", "com.almedex.fads.FAdsNetworkManager",
      "com.almedex.fadsproxy.FAdsUnityPlugin", "com.mopub.common.MoPub", "com.mopub.network.ImpressionsEmitter",
      "com.mopub.mobileads.MoPubRewardedVideos", "com.mopub.mobileads.MoPubRewardedVideoManager",
      "com.amazon.device.ads.AdRegistration", "com.fyber.inneractive.sdk.external.InneractiveAdManager",
      "com.my.target.common.MyTargetPrivacy", "com.unity3d.player.UnityPlayer"};
  /**
   * The snapshot is static, so it is taken once and shared by all test instances. Insertion order
   * fixes the restore order. Collections and maps are stored as copies, so later changes to the
   * live objects leave the snapshot as it was.
   */
  private static final Map<Field, Object> firstValues = new LinkedHashMap<>();
  /**
   * Captured when the class loads, so restoreLocale can undo the locale that each test sets.
   */
  private static final Locale defaultLocale = Locale.getDefault();

  protected ActivityController<Activity> controller;
  protected Activity activity;
  /**
   * Events are kept in arrival order, including repeats, which count and indexOf rely on.
   */
  protected final List<String> events = new ArrayList<>();
  /**
   * Only the latest params for each event name are kept. They are copied, so later changes by the
   * sender do not reach the assertions.
   */
  protected final Map<String, HashMap<String, String>> lastParams = new HashMap<>();
  /**
   * Maps each event name to the service it was addressed to, or null for FAds' own events.
   */
  protected final Map<String, String> services = new HashMap<>();
  protected final List<String> impressions = new ArrayList<>();
  protected int rewards;
  protected int initialized;
  protected View bannerView;
  protected int bannerWidth;
  protected int bannerHeight;
  /**
   * When false, the init callback returns null, which stops setup once the SDK init has run.
   */
  protected boolean listenerGivesActivity = true;

  protected final FAdsListener listener = new FAdsListener() {
    @Override
    public Activity FAdsMoPubInitialized(String privacyPolicyUrl, String vendorListUrl) {
      // Counts SDK init callbacks across sessions within one test.
      initialized++;
      return listenerGivesActivity ? activity : null;
    }

    @Override
    public void FAdsEvent(String eventName, HashMap<String, String> params, String service) {
      events.add(eventName);
      lastParams.put(eventName, params == null ? null : new HashMap<>(params));
      services.put(eventName, service);
    }

    @Override
    public void FAdsBannerPosition(View banner, int width, int height) {
      bannerView = banner;
      bannerWidth = width;
      bannerHeight = height;
    }

    @Override
    public void FAdsShouldReward() {
      rewards++;
    }

    @Override
    public void onImpressionCallbackReceived(String impressionData) {
      impressions.add(impressionData);
    }
  };

  @Before
  public void freshApp() throws Exception {
    // The first test run captures the snapshot before anything has changed the statics. Later
    // tests only restore from it.
    if (firstValues.isEmpty()) {
      for (String name : STATIC_CLASSES) {
        for (Field field : Class.forName(name).getDeclaredFields()) {
          if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
            field.setAccessible(true);
            Object value = field.get(null);
            // A Collection is copied into an ArrayList and a Map into a HashMap. Any other value
            // is kept as the reference itself.
            firstValues.put(field, value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                : value instanceof Map ? new HashMap<>((Map<?, ?>) value) : value);
          }
        }
      }
    }
    for (Map.Entry<Field, Object> first : firstValues.entrySet()) {
      restore(first.getKey(), first.getValue());
    }
    // The project's System.currentTimeMillis() reads the looper's clock: start it at a wall-clock time.
    SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
    // US is treated as GDPR not applying, so no consent is needed unless a test sets another
    // locale.
    Locale.setDefault(Locale.US);
    setNetwork("WIFI");
    // setup() takes the activity through create, start and resume, so the module sees a resumed
    // host.
    controller = Robolectric.buildActivity(Activity.class).setup();
    activity = controller.get();
  }

  /**
   * Collections and maps are cleared and refilled in place, so final fields and references held
   * elsewhere see the restored contents. Any other value is set back only when its field is not
   * final.
   */
  @SuppressWarnings("unchecked")
  private static void restore(Field field, Object value) throws Exception {
    Object current = field.get(null);
    if (current instanceof Collection) {
      ((Collection<Object>) current).clear();
      ((Collection<Object>) current).addAll((Collection<Object>) value);
    } else if (current instanceof Map) {
      ((Map<Object, Object>) current).clear();
      ((Map<Object, Object>) current).putAll((Map<Object, Object>) value);
    } else if (!Modifier.isFinal(field.getModifiers())) {
      field.set(null, value);
    }
  }

  @After
  public void restoreLocale() {
    Locale.setDefault(defaultLocale);
  }

  /** A connected network of the given type ("WIFI", "MOBILE"), or none for null. */
  protected static void setNetwork(String typeName) {
    // A null type leaves no active network, so getConnectionName returns "none".
    NetworkInfo info = null;
    if (typeName != null) {
      // Any type name other than "WIFI" becomes a mobile connection with subtype 0. mTypeName is
      // set so that getTypeName returns the given name, which getConnectionName lowers to "wifi"
      // or "mobile".
      info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
          typeName.equals("WIFI") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true);
      ReflectionHelpers.setField(info, "mTypeName", typeName);
    }
    Context context = RuntimeEnvironment.getApplication();
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
  }

  /** A config under the tag "game" for the android platform; extra is added to the phone object. */
  protected static String config(String platformKeys, String phoneKeys) {
    // For example, config("\"x\":1", "") gives
    // {"game":{"android":{"x":1,"phone":{...},"tablet":{...}}}}. A comma is added only when extra
    // keys are given, so empty strings still make valid JSON.
    return "{\"game\":{\"android\":{" + platformKeys + (platformKeys.isEmpty() ? "" : ",")
        + "\"phone\":{\"banner_adunit\":\"b-phone\",\"interstitial_adunit\":\"i-phone\",\"rewarded_adunit\":\"r-phone\""
        + (phoneKeys.isEmpty() ? "" : "," + phoneKeys) + "},"
        + "\"tablet\":{\"banner_adunit\":\"b-tablet\",\"interstitial_adunit\":\"i-tablet\",\"rewarded_adunit\":\"r-tablet\"}}}}";
  }

  protected void init(String json) {
    init(json, "game");
  }

  protected void init(String json, String tag) {
    // The listener is set before the config is passed in. Afterwards the looper runs every task
    // due now, but the clock does not move, so delayed steps still wait for idleFor.
    FAdsObject.setListener(listener);
    FAdsObject.initializeConfig(activity, json, tag);
    idle();
  }

  /** Closes the app's activity, which tears the module down, and opens a new one. */
  protected void newSession() {
    // The full lifecycle up to destroy lets the module see its activity go. The new activity is
    // built and resumed, but init is not called.
    controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(Activity.class).setup();
    activity = controller.get();
  }

  protected static void idle() {
    // idle runs tasks that are due without moving the clock. idleFor moves the clock forward and
    // runs each task as its time comes.
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  protected int count(String event) {
    int count = 0;
    for (String name : events) {
      if (name.equals(event)) {
        count++;
      }
    }
    return count;
  }

  /**
   * A Class owner reads a static field, and any other owner reads an instance field. The lookup
   * goes up the superclass chain and throws NoSuchFieldException once no class declares the name.
   */
  protected static Object field(Object owner, String name) throws Exception {
    Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
    while (true) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
      } catch (NoSuchFieldException notHere) {
        type = type.getSuperclass();
        if (type == null) {
          throw notHere;
        }
      }
    }
  }

  protected static JSONObject json(String text) throws Exception {
    return new JSONObject(text);
  }
}
