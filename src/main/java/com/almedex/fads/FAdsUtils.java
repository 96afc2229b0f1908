/*
 * Static helpers for the ads layer: a config file is read from app-private storage, falling back
 * to the bundled asset, then decoded and parsed into an FAds.FAdsParams, while writeToFile stores
 * one platform subtree encoded with the package name. Logging follows the log flag of the
 * FAdsObject singleton, except in writeLogsForce. One lazily created SharedPreferences, shared by
 * the storage methods, records the first-session flag and booleans. Display density is measured
 * once and cached for dp conversion. initParams needs params.isTablet set before the call, because
 * it picks the "tablet" or "phone" block.
 */
package com.almedex.fads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class FAdsUtils {

    private static final String TAG = "MoPub[F]";
    private static final String FILE_CONFIG = "FAdsConfig";
    protected static String SHARED_STORAGE = "fads_storage";
    protected static String CONSENT_GRANTED = "fads_grant_consent";
    /**
     * Created by whichever storage method runs first; later calls reuse it, so the Activity passed
     * to them is not used to look it up again.
     */
    static SharedPreferences prefs;

    /**
     * Fetches the singleton on every call, so turning logging on or off at runtime takes effect at
     * once.
     */
    static void writeLogs(String log)
    {
        if(FAdsObject.getFAdsInstance().isLogEnabled())
        {
            Log.d(TAG,log);
        }
    }
    /**
     * Logs even when logging is disabled, for messages that must always appear.
     */
    static void writeLogsForce(String log)
    {
        Log.d(TAG,log);
    }

    static void writeLogs(String msg, HashMap<String, String> params)
    {
        if(!FAdsObject.getFAdsInstance().isLogEnabled())return;

        // An empty map is treated like null, so the message is logged without the params suffix.
        if(params!=null && params.size()>0) {
            Log.d(TAG, msg+". with params:\n"+params.toString());
        }else{
            Log.d(TAG,msg);
        }
    }

    /**
     * Runs the action inline when already on the main looper and otherwise posts it to the given
     * handler, so for UI work that handler must be bound to the main looper.
     */
    static void runOnUiThread(Handler handler, Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            handler.post(action);
        }
    }

    /**
     * Fills params from JSON text and returns the same object. Keys come from the platform object,
     * or from its nested "android" object if present, and absent keys leave existing field values
     * untouched. An exception in the outer block skips setInit(true), so the init flag shows
     * whether parsing got through, for example a missing platform or device block.
     */
    static FAds.FAdsParams initParams(FAds.FAdsParams params,String fileContent,String platform) {

        try {
            // A null or empty platform falls back to the "android" key.
            if(platform==null || platform.isEmpty())
                platform = "android";
            JSONObject infoObject = new JSONObject(fileContent);

            JSONObject subObject = infoObject.getJSONObject(platform);
            // Unwraps one extra level, so {"android":{"android":{...}}} is read from the inner
            // object.
            if(subObject.has("android")){
                subObject = subObject.getJSONObject("android");
            }

            if(subObject!=null){
                if(subObject.has("log"))
                    params.log = subObject.getInt("log") == 1;

                // Waterfall and request values stay in float seconds with no scaling, unlike the
                // delay and show-time values further down.
                if(subObject.has("banner_delay_longwaterfall"))
                    params.bannerLongWaterfall = (float)subObject.getDouble("banner_delay_longwaterfall");

                if(subObject.has("interstitial_delay_longwaterfall"))
                    params.interstitialLongWaterfall = (float)subObject.getDouble("interstitial_delay_longwaterfall");

                if(subObject.has("rewarded_delay_longwaterfall"))
                    params.rewardedLongWaterfall = (float)subObject.getDouble("rewarded_delay_longwaterfall");


                if(subObject.has("banner_delay_longrequest"))
                    params.bannerLongRequest = (float)subObject.getDouble("banner_delay_longrequest");

                if(subObject.has("interstitial_delay_longrequest"))
                    params.interstitialLongRequest = (float)subObject.getDouble("interstitial_delay_longrequest");

                if(subObject.has("rewarded_delay_longrequest"))
                    params.rewardedLongRequest = (float)subObject.getDouble("rewarded_delay_longrequest");

                // Seconds become milliseconds, truncated toward zero: 1.5 gives 1500 and 0.0004
                // gives 0.
                if(subObject.has("banner_delay_load"))
                    params.bannerDelayLoad = (long)(subObject.getDouble("banner_delay_load")*1000);

                if(subObject.has("banner_time_show"))
                    params.bannerShowTime = (long)(subObject.getDouble("banner_time_show")*1000);

                if(subObject.has("delay_interstitial_interstitial"))
                    params.delayInterstitial = (long)(subObject.getDouble("delay_interstitial_interstitial")*1000);

                if(subObject.has("delay_rewarded_interstitial"))
                    params.delayRewarded = (long)(subObject.getDouble("delay_rewarded_interstitial")*1000);

                if(subObject.has("pubNativeAppId"))
                    params.pubNativeAppId = subObject.getString("pubNativeAppId");

                if(subObject.has("innerActiveAppId"))
                    params.inneractiveAppId = subObject.getString("innerActiveAppId");

                // A missing block makes getJSONObject throw, which jumps to the outer catch, skips
                // tokens and filter events, and leaves params not initialised.
                JSONObject deviceObject;
                if(params.isTablet)
                    deviceObject = subObject.getJSONObject("tablet");
                else
                    deviceObject = subObject.getJSONObject("phone");

                if(deviceObject!=null){
                    if(deviceObject.has("banner_adunit"))
                        params.adUnitBanner = deviceObject.getString("banner_adunit");

                    if(deviceObject.has("interstitial_adunit"))
                        params.adUnitInterstitial = deviceObject.getString("interstitial_adunit");

                    if(deviceObject.has("rewarded_adunit"))
                        params.adUnitRewarded = deviceObject.getString("rewarded_adunit");

                    // Errors in this group are swallowed: fields read before the failing key keep
                    // their values and parsing carries on.
                    try {
                        if (deviceObject.has("amazonAppKey"))
                            params.amazonAppKey = deviceObject.getString("amazonAppKey");

                        if (deviceObject.has("amazonBannerSlotUUID"))
                            params.amazonBannerSlotUUID = deviceObject.getString("amazonBannerSlotUUID");

                        if (deviceObject.has("amazonInterstitialSlotUUID"))
                            params.amazonInterstitialSlotUUID = deviceObject.getString("amazonInterstitialSlotUUID");

                        if (deviceObject.has("amazonInterstitialIsStatic"))
                            params.amazonIsStatic = deviceObject.getInt("amazonInterstitialIsStatic") == 1;

                        if (deviceObject.has("amazonTest"))
                            params.amazonTest = deviceObject.getInt("amazonTest") == 1;
                    }catch (Exception ex){

                    }

                }

                // Each token pair is copied on its own: a pair that fails to read is skipped
                // without ending the loop, and a key already in params.tokens is overwritten.
                try {
                    if (subObject.has("event_tokens_map")) {
                        JSONObject tokensObject = subObject.getJSONObject("event_tokens_map");
                        JSONArray keysArray;
                        if (tokensObject != null && (keysArray = tokensObject.names()) != null) {
                            int keysCount = keysArray.length();
                            for (int i = 0; i < keysCount; i++) {
                                try {
                                    String key = keysArray.getString(i);
                                    String value = tokensObject.getString(key);

                                    params.tokens.put(key, value);
                                } catch (Exception ex) {

                                }
                            }
                        }
                    }
                }catch (Exception ex){
                    writeLogs("fail to parse event_tokens. "+ex.getMessage());
                }

                //filter events
                if(subObject.has("filter_events")){
                    try {
                        // Errors raised while handing the filter array to FAdsEventProcced are
                        // ignored and do not prevent setInit.
                        FAdsEventProcced.formParams(subObject.getJSONArray("filter_events"));
                    }catch (Exception ex){

                    }
                }
            }

            // Reached only when every lookup without its own try has succeeded.
            params.setInit(true);
        } catch (Exception e) {
            writeLogs("error parsing file: "+e.getMessage());
        }
        return params;
    }

    /**
     * Tries the app-private copy first and opens the packaged asset of the same name only if that
     * throws. Lines are joined with no separator, which drops the line breaks that Base64 output
     * contains. If both sources fail, an empty string is passed to decodeString.
     */
    static String readFromFile(Context context) {

        InputStream inputStream = null;
        BufferedReader reader = null;

        StringBuilder builder = new StringBuilder();
        try {

            try{
                inputStream = context.openFileInput(FILE_CONFIG);
            }catch (Exception ex){
                inputStream = context.getAssets().open(FILE_CONFIG);
            }

            if ( inputStream != null ) {
                reader = new BufferedReader( new InputStreamReader(inputStream));
                String line;
                while (( line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
        }
        catch (Exception ex) {}
        finally {
            if(reader!=null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return decodeString(context,builder.toString());
    }

    /**
     * Replaces the app-private file. With a platform, only that key's object is kept, so
     * {"android":{...},"ios":{...}} with "android" stores just the inner object, which is then
     * encoded with the package name. A failure before the file is opened, such as a missing
     * platform key, is logged and leaves the old file in place.
     */
    static void writeToFile(Context context,String data,String platform) {
        try {

            String encodedData;
            if(platform!=null && !platform.isEmpty()){
                JSONObject infoObject = new JSONObject(data);
                encodedData = infoObject.getJSONObject(platform).toString();
            }else{
                encodedData = data;
            }

            encodedData = StringCoder.encode(encodedData,context.getPackageName());

            FileOutputStream outputStream = context.openFileOutput(FILE_CONFIG, Context.MODE_PRIVATE);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(encodedData);
            outputStreamWriter.close();
        }
        catch (Exception ex) {
            Log.e("Exception", "File write failed: " + ex.toString());
        }
    }

    /**
     * Text starting with '{' is taken as plain JSON and returned as is, so plain and encoded files
     * are both accepted. Anything else, empty text included, goes through StringCoder.decode with
     * the package name, and a failure yields an empty string.
     */
    static String decodeString(Context context, String encodedData){
        String ret = "";

        if(encodedData==null || encodedData.isEmpty() || encodedData.charAt(0)!='{'){
            try{
                ret = StringCoder.decode(encodedData,context.getPackageName());
            }catch (Exception ex){

            }
        }else{
            ret = encodedData;
        }
        return ret;
    }

    /**
     * Reversible transform: UTF-8 bytes are XORed with a repeating key and then Base64-encoded,
     * and decode undoes these steps in reverse order. The same seed must be used in both
     * directions.
     */
    static class StringCoder{
        static String encode(String data, String seed) {
            byte[] bytes;
            try {
                bytes = data.getBytes("UTF-8");
            } catch (final UnsupportedEncodingException e) {
                // Falls back to the platform default charset.
                bytes = data.getBytes();
            }

            try {
                byte[] xord = xorWithKey(bytes, seed.getBytes());
                // Base64.DEFAULT wraps long output with line breaks; readFromFile removes them
                // when joining lines, and decoding accepts the text without them.
                return new String(Base64.encode(xord, Base64.DEFAULT));
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        static String decode(String data, String seed) {
            byte[] bytes;
            byte[] bytes64;
            try {
                bytes = data.getBytes("UTF-8");
            } catch (final Exception e) {
                bytes = data.getBytes();
            }
            try {
                bytes64 = Base64.decode(bytes, Base64.DEFAULT);
            } catch (final Exception e) {
                e.printStackTrace();
                // Invalid Base64 becomes an empty array, so decode returns an empty string instead
                // of throwing.
                bytes64 = new byte[]{};
            }
            try {
                byte[] edi = xorWithKey(bytes64, seed.getBytes());
                // Android's default charset is UTF-8, which matches the bytes encode produced.
                return new String(edi);
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * The key repeats cyclically: with a 3-byte key, index 3 uses key[0] and index 4 uses
         * key[1]. Applying the XOR twice with the same key restores the input.
         */
        private static byte[] xorWithKey(byte[] a, byte[] key) {
            byte[] out = new byte[a.length];
            for (int i = 0; i < a.length; i++) {
                out[i] = (byte) (a[i] ^ key[i % key.length]);
            }
            return out;
        }
    }

    //events persistance storage
    protected static boolean initPersistanceStorage(Activity activity)
    {
        boolean isFirstSession = false;

        if(prefs==null)
            prefs = activity.getSharedPreferences(SHARED_STORAGE, Activity.MODE_PRIVATE);

        String key = "FAds_init";
        // True only on the first call after install or after cleanPersistanceStorage. The flag is
        // set before returning, so a second call in the same run gives false.
        isFirstSession = !prefs.getBoolean(key,false);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean(key, true);
        // apply updates the in-memory value at once and writes to disk in the background.
        prefsEdit.apply();
        return isFirstSession;
    }

    protected static void storeBool(Activity activity, String key, boolean value)
    {
        try {
            if (prefs == null)
                prefs = activity.getSharedPreferences(SHARED_STORAGE, Activity.MODE_PRIVATE);

            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putBoolean(key, value);
            prefsEdit.apply();
        }catch (Exception ex){

        }
    }

    protected static boolean readBool(Activity activity, String key)
    {
        try {
            if (prefs == null)
                prefs = activity.getSharedPreferences(SHARED_STORAGE, Activity.MODE_PRIVATE);

            // A missing key, or any failure, reads as false.
            return prefs.getBoolean(key,false);
        }catch (Exception ex){
            return  false;
        }
    }

    protected static void cleanPersistanceStorage(Activity activity)
    {
        try {

            if (prefs == null)
                prefs = activity.getSharedPreferences(SHARED_STORAGE, Activity.MODE_PRIVATE);
            String key = "FAds_init";
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putBoolean(key, false);
            // commit writes synchronously, so the reset is on disk when this returns, unlike the
            // apply calls elsewhere.
            prefsEdit.commit();
        }catch (Exception ex)
        {

        }
    }

    protected static void storeCommonString(Activity activity, String key, String value)
    {
        try
        {
            // Writes to the app's default preferences and not to the fads_storage file behind
            // prefs, so these values are kept apart from the flags above.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            editor.apply();
        }
        catch(Exception ex)
        {}
    }

    /**
     * Deletes only the app-private copy written by writeToFile; the packaged asset remains, so the
     * next readFromFile falls back to it. Returns false when there is no file or deletion fails.
     */
    static boolean clearCache(Context context)
    {
        try {
            File file = new File(context.getFilesDir(), FILE_CONFIG);
            if (file.exists() && !file.isDirectory()) {
                boolean result = file.delete();
                if(result)
                    writeLogs("cache cleared");
                return result;
            }
        }catch (Exception ex){

        }
        return false;
    }

    /**
     * Zero means not yet measured; once set, the first Activity's density is reused for the rest
     * of the process.
     */
    private static float density = 0;
    protected static float getDensity(Activity activity)
    {
        if(density!=0)return density;

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        return density;

    }

    /**
     * Rounds to the nearest pixel rather than truncating, so 3 dp at density 1.5 gives 4.5, which
     * rounds to 5.
     */
    protected static int dpToPx(Activity activity, int dp)
    {
        float density = FAdsUtils.getDensity(activity);
        // For example, 10 dp at density 1.5 gives 15.
        return Math.round(dp * density);
    }
}
