/*
 * Static helpers used across the library, with a little shared state. That state is the main
 * thread and a handler on it, one Jackson mapper that skips unknown JSON fields, and the device
 * and user ids cached after their first lookup. Data files live in the app's private files folder
 * and are read and written as UTF-8. All preferences share one private file, and the id methods
 * are synchronized so a first lookup and its save happen once.
 */
package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shared helpers of the library: stored data files and JSON, preferences, device and network
 * facts, user ids, threads and drawing.
 */
public class Util {

    private static final String TAG = "Util";

    /** Preferences file that holds the grid's values and the app's own ones. */
    private static final String PREFS = "prefs";

    /**
     * Taken when the class loads; isUiThread compares the current thread with it.
     */
    public static final Thread mainThread = Looper.getMainLooper().getThread();

    /**
     * Shared by postOnMainThread, so posted runnables run in order on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Unknown fields in stored or received JSON are skipped instead of failing the read.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Filled on the first lookup with a context and then reused. uid changes only through saveUID.
     */
    private static String udid;
    private static String uid;

    /**
     * Tests an item against a parameter passed alongside it, so one predicate can serve different
     * parameters.
     */
    public interface IPredicate<T, V> {
        boolean apply(T type, V param);
    }

    /** Keeps the items for which the predicate holds, in their order. */
    public static <T, V> List<T> filter(Collection<T> items, V param, IPredicate<T, V> predicate) {
        // Returns a new list and leaves the input unchanged; an empty input gives an empty list.
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.apply(item, param)) {
                result.add(item);
            }
        }
        return result;
    }

    // --- stored data files (in the app's files folder) ---

    public static void storeData(Context context, String name, String data) throws IOException {
        // MODE_PRIVATE without MODE_APPEND replaces the whole file rather than appending to it.
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            // Closed in finally even when the write fails, and the exception still reaches the
            // caller.
            out.write(data.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static String retrieveData(Context context, String name) throws IOException {
        // Throws FileNotFoundException, an IOException, when nothing was stored under that name.
        InputStream in = context.openFileInput(name);
        try {
            return readStream(in);
        } finally {
            in.close();
        }
    }

    public static boolean haveData(Context context, String name) {
        // Looks in the same folder openFileOutput writes to, so the names match storeData's.
        return context.getFileStreamPath(name).exists();
    }

    public static void removeData(Context context, String name) {
        context.deleteFile(name);
    }

    /** Time the data was last stored, 0 when there is none. */
    public static long lastModifiedData(Context context, String name) {
        // Milliseconds since the epoch, as File.lastModified gives them.
        return context.getFileStreamPath(name).lastModified();
    }

    private static String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        // Reads in 4096-char chunks until read returns -1. The stream is not closed here; the
        // callers close it.
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    // --- JSON ---

    public static <T> T JSONToObj(Context context, String name, Class<T> type) throws IOException {
        // Throws IOException both when the file is missing and when its JSON doesn't fit the type.
        return mapper.readValue(retrieveData(context, name), type);
    }

    public static <T> T JSONStringToObj(String json, Class<T> type) throws IOException {
        return mapper.readValue(json, type);
    }

    /** Fills the given object with the values of the stored JSON. */
    public static <T> T JSONToExistingObj(Context context, String name, T obj) throws IOException {
        // Fields absent from the stored JSON keep the values the object already had.
        return mapper.updatingReader(obj).<T>readValue(retrieveData(context, name));
    }

    public static void ObjToJSON(Context context, String name, Object obj) throws IOException {
        storeData(context, name, mapper.writeValueAsString(obj));
    }

    public static String ObjToJSONString(Object obj) throws IOException {
        return mapper.writeValueAsString(obj);
    }

    public static String ObjToJSONString(Context context, Object obj) throws IOException {
        return ObjToJSONString(obj);
    }

    // --- preferences ---

    public static SharedPreferences getGridSharedPreferences(Context context) {
        // Both getters open the same private file, so grid keys and app keys share one namespace
        // and must not clash.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAppSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveCustomPostJSON(Context context, String json) {
        // commit writes synchronously and blocks until the file is saved.
        getGridSharedPreferences(context).edit().putString("customPostJSON", json).commit();
    }

    public static String getReportingID(Context context) {
        // null until something stores a reportingId.
        return getGridSharedPreferences(context).getString("reportingId", null);
    }

    public static String getCountryCode(Context context) {
        return CountryManager.getCountryCode(context);
    }

    /** Analytics may be tracked: no setting of the app turns it off. */
    public static boolean canTrackAnalytics(Context context) {
        return true;
    }

    public static long getVerifiedCurrentTimestamp(Context context) {
        return System.currentTimeMillis();
    }

    // --- user ids ---

    /**
     * The device's id: the advertising id where Play services give one, else the Android id, else
     * a random one; kept once made. Without a context, the one already known (or null).
     */
    public static synchronized String getUDID(Context context) {
        if (udid == null && context != null) {
            SharedPreferences prefs = getAppSharedPreferences(context);
            // Saved preferences are checked before anything else, so Play services are asked only
            // when no id was saved.
            udid = prefs.getString("udid", null);
            if (udid == null) {
                try {
                    // Any exception here, for example when Play services are missing, is logged at
                    // debug level and the next source is tried.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (info != null) {
                        udid = info.getId();
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, "No advertising id: " + e);
                }
                if (udid == null) {
                    udid = getAndroidId(context);
                }
                if (udid == null) {
                    udid = UUID.randomUUID().toString();
                }
                // Saved with commit, so later runs read the same id back. The first source that
                // gave a value wins.
                prefs.edit().putString("udid", udid).commit();
            }
        }
        return udid;
    }

    /** The device's id, or with converted the user id made from it. */
    public static String getUDID(Context context, boolean converted) {
        String id = getUDID(context);
        // Example: converted true gives the 40-digit SHA-1 hex of the id. A null id is returned as
        // null without hashing.
        return converted && id != null ? UserIdConverter.udidToUid(id, context) : id;
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Blank text, the literal text null and one listed fixed value count as no id, so the
        // caller falls back to a random one.
        if (id == null || id.trim().equals("") || id.equals("9774d56d682e549c") || id.equals("null")) {
            return null;
        }
        return id;
    }

    public static synchronized void saveUID(Context context, String newUid) {
        // Memory is set before the preferences, so isUidAvailable turns true at once.
        uid = newUid;
        getAppSharedPreferences(context).edit().putString("uid", newUid).commit();
    }

    /** Loads the stored user id, or makes it from the device's id; true when there is one. */
    public static synchronized boolean loadUid(Context context) {
        // Runs first so the device id is looked up and saved, even when a uid is already known.
        getUDID(context);
        if (uid == null) {
            uid = getAppSharedPreferences(context).getString("uid", null);
        }
        if (uid == null) {
            // A new uid is the SHA-1 of the device id. It is saved, so later loads read it back
            // from the preferences.
            String id = getUDID(context, true);
            if (id != null) {
                saveUID(context, id);
            }
        }
        return uid != null;
    }

    public static synchronized boolean isUidAvailable() {
        return uid != null;
    }

    public static String getUID(Context context) {
        // Loads or makes the uid first, so the result is null only when loadUid returned false.
        loadUid(context);
        return uid;
    }

    public static String getUniqueUserID(Context context) {
        return getUID(context);
    }

    public static String getRuid(Context context) {
        // null until a value is stored under the key ruid.
        return getAppSharedPreferences(context).getString("ruid", null);
    }

    /** This installation's own token, made once. */
    public static synchronized String getAppToken(Context context) {
        SharedPreferences prefs = getAppSharedPreferences(context);
        String token = prefs.getString("appToken", null);
        if (token == null) {
            // A random UUID tied to no system id. Clearing the app's data removes it, and a new
            // one is made on the next call.
            token = UUID.randomUUID().toString();
            prefs.edit().putString("appToken", token).commit();
        }
        return token;
    }

    // --- hashes ---

    public static String SHA1(String text) {
        try {
            // Every Java platform must support UTF-8 and SHA-1, so the wrapped exceptions here and
            // below are not expected.
            return SHA1(text.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String SHA1(byte[] data) {
        try {
            return convToHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String sha1(String text) {
        return SHA1(text);
    }

    /** Lower-case hex, two digits a byte. */
    public static String convToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff turns negative bytes into 0 to 255, so each byte gives exactly two
            // digits. Example: byte -1 becomes ff, and byte 10 becomes 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** SHA-1 of this app's signing certificate, "none" without one. */
    public static String getLocalSha1(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                return SHA1(info.signatures[0].toByteArray());
            }
        } catch (Exception e) {
            Logger.debug(TAG, "No signature: " + e);
        }
        return "none";
    }

    // --- network ---

    public static boolean isOnline(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // True for any connected network type; isWifi narrows this to Wi-Fi.
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Package-private so Connectivity can reuse it. null when the service is missing or no network
     * is active.
     */
    static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** Downloads the URL into its cache file; the file, or null on failure. */
    public static File downloadToFile(Context context, URL url) {
        // The name comes from the URL's last path segment, so two URLs ending in the same name
        // share one cache file.
        File file = context.getFileStreamPath(createFileName(url));
        // The download goes into a .part file and is renamed only after the whole body is read, so
        // an interrupted download doesn't take the cached file's name.
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try {
                // Any status outside 200 to 299 gives null before the body is read; for example,
                // 404 / 100 is 4.
                if (conn.getResponseCode() / 100 != 2) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    // Both streams are closed even when the copy fails; disconnect then runs in
                    // the outer finally.
                    out.close();
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
            // On success the caller gets the cache file that loadImage later finds by the same
            // name.
            return part.renameTo(file) ? file : null;
        } catch (IOException e) {
            Logger.warning(TAG, "Download of " + url + " failed: " + e);
            // On an IO error the partial file is removed, so no .part file remains.
            part.delete();
            return null;
        }
    }

    /** The cached image of the URL, or null when it isn't cached. */
    public static Drawable loadImage(Context context, URL url) {
        File file = context.getFileStreamPath(createFileName(url));
        if (!file.exists()) {
            return null;
        }
        // decodeFile returns null for a file that isn't an image, which gives null here too.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Name of the cache file of a URL; a file URL names the cache file itself. */
    public static String createFileName(URL url) {
        String name = url.getPath();
        // Keeps only what follows the last slash; for example, the path /img/a b.png gives a
        // b.png.
        name = name.substring(name.lastIndexOf('/') + 1);
        if ("file".equals(url.getProtocol())) {
            return name;
        }
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, and F_ prefixes downloaded files. Example: a b.png becomes F_a_b.png.
        return "F_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** URL of a cache file, by its name. */
    public static URL createURL(String fileName) throws IOException {
        // Builds file:/name, whose path createFileName reduces back to the bare name, so the two
        // round-trip.
        return new URL("file", "", "/" + fileName);
    }

    // --- device ---

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Language code sent to the backend, as "en" or "en_US". */
    public static String getO7LanguageCodeParam() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // getCountry returns an empty string, never null, for a locale without a country, which is
        // what the length test relies on.
        return country.length() == 0 ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }

    public static int getNumCores() {
        // Processors available to the runtime at this moment, as the VM reports them.
        return Runtime.getRuntime().availableProcessors();
    }

    /** Highest CPU clock in MHz, 0 when the device doesn't tell. */
    public static int getCPUSpeed() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")));
            try {
                // The file holds kHz, so dividing by 1000 gives MHz: 1800000 gives 1800. A missing
                // file or an empty first line lands in the catch and gives 0.
                return Integer.parseInt(reader.readLine().trim()) / 1000;
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isNonARMArchitecture() {
        String[] abis = Build.SUPPORTED_ABIS;
        // Only the first, preferred ABI is checked. Example: x86 first gives true, and arm64-v8a
        // first gives false. An empty list counts as non-ARM.
        return abis == null || abis.length == 0 || !abis[0].startsWith("arm");
    }

    public static boolean isPhoneRooted() {
        // Any one of these paths existing gives true; no command is run.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPhoneRadio(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without telephony report PHONE_TYPE_NONE.
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static File getExternalFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // Falls back to internal storage when external storage isn't available.
        return dir != null ? dir : context.getFilesDir();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 is enough, since only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Installer of this app (the store it came from), or "" when unknown. */
    public static String getReferrer(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A null installer from the package manager, as for sideloaded apps, becomes an empty
        // string.
        return installer == null ? "" : installer;
    }

    /** Comma-separated list of the installed apps among the package names in the grid data. */
    public static String getIas(Context context, String gridData) {
        JSONArray apps = installedApps(context, gridData);
        StringBuilder sb = new StringBuilder();
        // Joined with commas and no spaces; no apps gives an empty string.
        for (int i = 0; i < apps.length(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(apps.optString(i));
        }
        return sb.toString();
    }

    public static JSONArray getIasJSONArray(Context context) {
        String gridData = null;
        try {
            // A missing gridData file just leaves the list empty.
            gridData = retrieveData(context, "gridData");
        } catch (IOException e) {
            // no grid data stored
        }
        return installedApps(context, gridData);
    }

    private static JSONArray installedApps(Context context, String gridData) {
        List<String> names = new ArrayList<>();
        if (gridData != null) {
            try {
                // Every string value anywhere in the grid JSON is a candidate package name, but
                // keys are not.
                collectStrings(new org.json.JSONTokener(gridData).nextValue(), names);
            } catch (JSONException e) {
                Logger.debug(TAG, "Grid data is no JSON: " + e);
            }
        }
        JSONArray result = new JSONArray();
        for (String name : names) {
            if (name.matches("[A-Za-z][\\w]*(\\.[A-Za-z][\\w]*)+") && isAppInstalled(context, name)) {
                result.put(name);
            }
        }
        return result;
    }

    /**
     * Walks nested arrays and objects depth first. Numbers, booleans and JSON null add nothing.
     */
    private static void collectStrings(Object value, List<String> out) throws JSONException {
        if (value instanceof String) {
            // Duplicates are kept once, in order of first appearance in the JSON.
            if (!out.contains(value)) {
                out.add((String) value);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                collectStrings(array.get(i), out);
            }
        } else if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                collectStrings(obj.get(keys.next()), out);
            }
        }
    }

    // --- files ---

    public static void deleteRecursive(String path) {
        deleteRecursive(new File(path));
    }

    public static void deleteRecursive(File file) {
        // listFiles is null for a plain file or a missing path, so those go straight to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // Children are deleted first because File.delete fails on a folder that isn't empty;
        // failures are ignored.
        file.delete();
    }

    /** Zips the files, each under its own name; false when any fails. */
    public static boolean zipFiles(String[] files, String zipPath) {
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
            try {
                byte[] buf = new byte[8192];
                for (String path : files) {
                    File file = new File(path);
                    // Entries use only the base name. Two files with the same name in different
                    // folders make a duplicate entry, the zip throws, and the result is false.
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    InputStream in = new FileInputStream(file);
                    try {
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            zip.write(buf, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    zip.closeEntry();
                }
            } finally {
                zip.close();
            }
            // Reached only when every file was copied and the archive closed without error.
            return true;
        } catch (IOException e) {
            Logger.warning(TAG, "Zipping failed: " + e);
            return false;
        }
    }

    // --- threads ---

    public static boolean isUiThread() {
        // Compares with the thread captured at class load, so it works on threads that have no
        // Looper.
        return Thread.currentThread() == mainThread;
    }

    public static void ensureUiThread() {
        if (!isUiThread()) {
            // Throws rather than returning false, so the caller stops at once on the wrong thread.
            throw new IllegalStateException("Must be called on the UI thread");
        }
    }

    public static void ensureNotUiThread() {
        if (isUiThread()) {
            throw new IllegalStateException("Must not be called on the UI thread");
        }
    }

    public static void postOnMainThread(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs later rather than inline.
        mainHandler.post(runnable);
    }

    // --- UI ---

    public static void openURL(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that isn't an activity needs NEW_TASK, or
            // startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Throws ActivityNotFoundException when no app handles the URL.
        context.startActivity(intent);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // A view not attached to a window has no token, and then nothing is hidden.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void enableImmersiveMode(Activity activity) {
        // The same flags ImmersiveDialog uses. STICKY lets a swipe show the bars briefly before
        // they hide again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Font from the assets, or null when it isn't there. */
    public static Typeface loadCustomFont(String path, AssetManager assets) {
        try {
            // createFromAsset throws a RuntimeException for a missing or unreadable font, which
            // becomes null here.
            return Typeface.createFromAsset(assets, path);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static int dpToPx(Context context, int dp) {
        return convertDpToPx(context.getResources().getDisplayMetrics(), dp);
    }

    public static int convertDpToPx(DisplayMetrics metrics, float dp) {
        // Rounds to the nearest pixel. Example: 10 dp at density 1.5 gives 15 px, and 3 dp at 1.5
        // gives 4.5, rounded to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned, not a copy, so changes to it show in the
            // drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a size, such as colours, report -1. Taking the max with 1 keeps the
        // bitmap at least one pixel wide and high.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable passed in, and it keeps these bounds afterwards.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The drawable resource (nine-patch or not), null for resource 0. */
    public static Drawable displayNinePatch(int resId, Context context) {
        // Resource id 0 is never valid, so it stands for no drawable.
        return resId == 0 ? null : context.getResources().getDrawable(resId);
    }

    /** The nine-patch resource with the given padding. */
    public static Drawable displayNinePatch(int resId, Context context, Rect padding) {
        if (resId == 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // A plain image has no nine-patch chunk, so it goes to the two-argument form, which
        // ignores the padding.
        if (bitmap == null || bitmap.getNinePatchChunk() == null) {
            return displayNinePatch(resId, context);
        }
        // The chunk read from the bitmap gives the stretch areas; padding sets the content insets.
        return new NinePatchDrawable(context.getResources(), bitmap, bitmap.getNinePatchChunk(), padding, null);
    }
}
