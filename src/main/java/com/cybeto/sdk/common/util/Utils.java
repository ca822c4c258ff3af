/*
 * Static helpers shared across the SDK, whose only state is the remembered carrier name. The JSON
 * helpers turn arrays and objects into Java lists and maps and accept null input. The encoding
 * helpers hash text or Base64 it as UTF-8. The device and network helpers read system services and
 * return null or false when they can't. The launch helpers start activities in a new task, and
 * getBackendUrl picks a server URL from a stored override, a dev flag and the two URLs it is
 * given.
 */
package com.cybeto.sdk.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's helpers: text, JSON, encoding, device and network state, opening apps and URLs, and
 * the backend URL choice (dev or production, or an override stored by the debug tools).
 */
public final class Utils {

    private static final String TAG = Utils.class.getName();

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Preferences holding the backend choice: "dev" (use the dev URLs) and "override". */
    private static final String PREF_BACKEND = "bee7_backend";
    private static final String KEY_DEV = "dev";
    private static final String KEY_OVERRIDE = "override";

    /**
     * Set only as a side effect of getIMSI, so getCarrier returns null until getIMSI has run at
     * least once.
     */
    private static String carrier;

    public enum EncodingAlgorithm {
        SHA1("SHA-1");

        /**
         * The standard algorithm name handed to MessageDigest.getInstance.
         */
        private final String name;

        EncodingAlgorithm(String name) {
            this.name = name;
        }
    }

    private Utils() {
    }

    public static boolean hasText(String s) {
        // Whitespace-only text counts as empty: " " gives false, while " a " gives true.
        return s != null && s.trim().length() > 0;
    }

    public static String getPlatform() {
        return "Android";
    }

    /**
     * Every SDK preference file opens in this mode, so a process reloads the file when another
     * process has changed it.
     */
    public static int getMultiProcessPrefMode() {
        return Context.MODE_MULTI_PROCESS;
    }

    // ---------------------------------------------------------------- JSON

    public static List<String> convertToStrings(JSONObject json, String key) {
        // A missing key or a value that is not an array yields an empty list, never null.
        return convertToStrings(json == null ? null : json.optJSONArray(key));
    }

    /**
     * Each element goes through optString, so numbers and booleans become their text; the result
     * is never null.
     */
    public static List<String> convertToStrings(JSONArray array) {
        List<String> result = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                result.add(array.optString(i));
            }
        }
        return result;
    }

    /**
     * Non-string values become their text; the HashMap does not keep the JSON key order.
     */
    public static Map<String, String> convertToStringMap(JSONObject json) {
        Map<String, String> result = new HashMap<String, String>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, json.optString(key));
            }
        }
        return result;
    }

    /**
     * Entries whose value is no valid URL are left out.
     */
    public static Map<String, URL> convertToUrlMap(JSONObject json) {
        Map<String, URL> result = new HashMap<String, URL>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    result.put(key, new URL(json.optString(key)));
                } catch (MalformedURLException e) {
                    Logger.debug(TAG, "Invalid URL for {0}", key);
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- encoding

    /**
     * Lower-case hex of the digest of the UTF-8 bytes.
     */
    public static String encodeWithAlgorithm(EncodingAlgorithm algorithm, String value) {
        // Any failure, such as an unknown algorithm or a null value, is rethrown as an unchecked
        // IllegalStateException, so callers need no try block.
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm.name);
            byte[] hash = digest.digest(value.getBytes(UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0..255, so byte -1 prints as "ff";
                // %02x pads 10 to "0a". A 20-byte SHA-1 digest gives 40 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * URL-safe Base64 on one line, so the result can stand in a query parameter.
     */
    public static String encodeToBase64(String value) {
        // URL_SAFE writes '-' and '_' instead of '+' and '/', and NO_WRAP leaves out line breaks;
        // '=' padding is still added.
        return Base64.encodeToString(value.getBytes(UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String decodeFromBase64(String value) {
        // Expects text encoded with the same flags as encodeToBase64; text that is not valid
        // Base64 makes Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP), UTF_8);
    }

    // ---------------------------------------------------------------- device

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * The subscriber id, or null when it can't be read; also remembers the carrier's name for
     * getCarrier.
     */
    public static String getIMSI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The carrier is stored before the subscriber id is read, so it is kept even when
            // getSubscriberId throws, for example for lack of permission.
            carrier = tm.getNetworkOperatorName();
            return tm.getSubscriberId();
        } catch (Exception e) {
            Logger.debug(TAG, "Cannot read IMSI: {0}", e.getMessage());
            return null;
        }
    }

    public static String getCarrier() {
        return carrier;
    }

    /**
     * The mobile network's type (TelephonyManager's number) as text, or null.
     */
    public static String getMPT(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The integer constant is returned as text, so 13 becomes "13"; a missing service
            // throws inside the try and yields null.
            return String.valueOf(tm.getNetworkType());
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isRooted() {
        // Only checks whether an su file exists in these three directories, and answers true at
        // the first one found.
        for (String dir : new String[] {"/system/bin/", "/system/xbin/", "/sbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The store that installed this app, or null.
     */
    public static String getStoreId(Context context) {
        try {
            // Null also when the installer is not known to the package manager.
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String appId) {
        if (!hasText(appId)) {
            return false;
        }
        try {
            // Any exception, including NameNotFoundException for an absent package, means not
            // installed; blank ids are turned away before the lookup.
            context.getPackageManager().getPackageInfo(appId, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- network

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like no network, so the callers answer false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isBroadbandNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Only a connected wifi or ethernet network counts; mobile and any other transport do not.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * 0 offline, 1 mobile, 2 broadband (wifi or ethernet).
     */
    public static int networkState(Context context) {
        if (!isOnline(context)) {
            return 0;
        }
        // For example, a connected wifi network gives 2, a connected cellular network gives 1, and
        // no active network gives 0.
        return isBroadbandNetwork(context) ? 2 : 1;
    }

    // ---------------------------------------------------------------- opening apps and URLs

    /**
     * Starts the app appId; a url with a scheme is handed to it as the intent's data.
     */
    public static void openApp(Context context, String appId, String url) throws ActivityNotFoundException {
        // The package's launcher intent is the base, so the app's launch activity is started; an
        // app without one fails at once with ActivityNotFoundException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appId);
        if (intent == null) {
            throw new ActivityNotFoundException("No launcher for " + appId);
        }
        if (url != null && Uri.parse(url).getScheme() != null) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
        }
        // NEW_TASK is needed whenever context is not an activity, such as the application context
        // the publisher keeps.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openUrl(Context context, String url) throws ActivityNotFoundException {
        // The system picks the app that opens the URL; when none can, startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void setImmersiveModeFlags(View decorView) {
        // Sticky immersive mode: the status and navigation bars are hidden and come back only
        // briefly on a swipe, while the content is laid out behind them with stable insets.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // ---------------------------------------------------------------- backend URLs

    private static SharedPreferences getBackendPrefs(Context context) {
        // A separate file from the one SharedPreferencesHelper uses, also opened in multi-process
        // mode.
        return context.getSharedPreferences(PREF_BACKEND, getMultiProcessPrefMode());
    }

    public static boolean isDevBackendEnabled(Context context) {
        return getBackendPrefs(context).getBoolean(KEY_DEV, false);
    }

    /**
     * The dev or production URL, unless an override is stored: a full URL is used as it is, an
     * environment name (such as "sdk") takes the place of the dev URL's environment prefix.
     * index tells the caller's URL (0 publisher, 1 advertiser, 2 events); all share the override.
     */
    public static String getBackendUrl(Context context, String devUrl, String prodUrl, int index) {
        // A missing or blank override falls through to the choice made by the dev flag.
        String override = getBackendPrefs(context).getString(KEY_OVERRIDE, null);
        if (hasText(override)) {
            // Text containing "://" is taken as a whole URL and returned for every index alike.
            if (override.contains("://")) {
                return override;
            }
            int dash = devUrl.indexOf('-');
            if (dash > 0) {
                return "https://" + override + devUrl.substring(dash);
            }
        }
        return isDevBackendEnabled(context) ? devUrl : prodUrl;
    }

    public static void overrideBackendUrl(Context context, String env) {
        // env may be a whole URL or an environment name; getBackendUrl tells the two apart by
        // whether it contains "://".
        getBackendPrefs(context).edit().putString(KEY_OVERRIDE, env).commit();
    }

    public static void clearBackendUrl(Context context) {
        getBackendPrefs(context).edit().remove(KEY_OVERRIDE).commit();
    }
}
