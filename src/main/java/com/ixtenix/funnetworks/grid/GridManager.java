/*
 * Downloads a remote JSON configuration, the "grid", on a background thread and spreads it into
 * the "prefs" SharedPreferences, files in the app's files directory and a few static caches that
 * the static getters later read back. A GridManager is built with an Activity and owns a
 * GridSetup; setupGrid queues downloadGridDataAsynch, which calls the static downloadGridData up
 * to five times while it returns true, meaning a server-issued uid was applied and the request
 * must be repeated. The request is POSTed to each entry of the static hpl URL list in turn, and
 * the list is rebuilt from the response for the next run. Much state is static and so shared by
 * every instance: the URL lists, cached JSON strings, gts, the isDownloading flag and the
 * BigQueryTracker, which must be set through setBigQueryTracker before a download logs events.
 * After a successful parse the class runs callbacks on the UI thread, reloads ad providers,
 * fetches button images and probes URLs from the "cT" section on a new thread.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.exceptions.NonFatalReporting;
import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridManager {
    public static final String TAG_GRID = "Grid";

    public static final String TAG = GridManager.class.getSimpleName();

    /**
     * Name of the main preferences file. Most values written by downloadGridData and read by the
     * static getters live here; several methods spell it as the literal "prefs", which is the same
     * file.
     */
    public static final String PREFS = "prefs";
    /**
     * Separate preferences file for the "g" and "aR" user-data values. downloadGridData reads it
     * to build the request and rewrites it from the response, both only when the stored age gate
     * is passed.
     */
    public static final String PREFS_FB = "FB_SHARED_PREFS_01";
    /**
     * Preference key for the response's "gts" value; getGts reads it when the in-memory cache is
     * empty.
     */
    public static final String PREFS_JSON_GTS = "gts";

    // Development backend
    private static final String hplBE = "https://be.example";
    /**
     * Path appended to a base URL to form the events URL when the response's "sDL" section gives
     * no "eUs", or appended to the dev backend URL when the dev backend marker file exists.
     */
    public static final String eventsFallback = "/rest/data/1/events";

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    public static final long GRID_CHECK_INTERVAL_MILLIS = 1000 * 60 * 60 * 24;
    /**
     * Eighteen hours in milliseconds: 1000 × 60 × 60 × 18 = 64,800,000; showFreeGridAtStartup
     * compares the time since the grid was last shown against it.
     */
    public static final long GRID_SHOW_INTERVAL_MILLIS = 1000 * 60 * 60 * 18;
    /**
     * One minute, 60,000 ms; it is not final, so other code can change it at runtime.
     */
    public static long gridCheckIntervalMillisDebug = 1000 * 60;

    /**
     * In this class the flag is only sent as the "grid_post_debug" extra of non-fatal reports for
     * failed download attempts.
     */
    public final static boolean GRID_DEBUG = true;

    /**
     * Ordered list of base URLs that downloadGridData tries; it is rebuilt at the start of each
     * call from the dev backend, a built-in list or the stored comma-separated list, then rebuilt
     * again from the response. Several branches replace it with a new ArrayList instead of filling
     * the old one, so code holding an earlier reference sees a different list.
     */
    private static ArrayList<String> hpl;
    /**
     * Built-in fallback lists filled by the constructor; china selects which one the first run and
     * a missing "sDL" section use, and their order is the order in which URLs are tried.
     */
    private static ArrayList<String> hplCN;
    private static ArrayList<String> hplROW;
    /**
     * True when the default locale's language code starts with "zh"; fixed when a GridManager is
     * constructed.
     */
    private static boolean china;
    /**
     * Comma-joined form of hpl as saved by FunNetworks.setHplList, e.g. a list [A, B] becomes
     * "A,B".
     */
    private static String hplList;
    /**
     * Version code read by the constructor; downloadGridData compares it with FunNetworks.getVC to
     * see whether the app was updated since the last stored value, and stores it after a
     * successful request.
     */
    public static int vc;

    public static final String BQ_EVENT_GID_PROMO_NEWS = "promo-news";

    /**
     * Tracker shared by all events logged here; it stays null until setBigQueryTracker is called,
     * and logPromoNewsBqEvent throws a NullPointerException when it is still null.
     */
    private static BigQueryTracker bqTracker = null;
    /**
     * In-memory copy of the response's "gts" value; null means unknown, and setGts turns any
     * negative value into null.
     */
    private static Long gts = null;
    /**
     * Set true once a download has a uid and set false in its finally block; isDownloading()
     * exposes it to other classes.
     */
    private static boolean isDownloading = false;

    /**
     * Used both as the key inside the "ext" section of the response and as the preference key the
     * value is stored under.
     */
    public static final String JIGTY_URL = "jigtyUrl";
    private static final String IAPU_PACKS = "iapuPacks";

    /**
     * Each of these four strings mirrors a preference; the getters load it lazily on first use,
     * and downloadGridData assigns the cache while it writes the preference, only when the
     * matching section is present.
     */
    private static String adJsonString = null;
    private static String extJsonString = null;
    private static String iapuPacksJsonString = null;
    private static String cdnItemsConfigurationJsonString = null;
    /**
     * Held only in memory: each successful download sets it to the text of the "updateBanner"
     * object, or to null when that key is missing or not an object.
     */
    private static String updateBanner = null;
    /**
     * Static, so the latest constructed GridManager sets it; a nonzero value lets the first
     * successful download log a "first-grid" event with the time elapsed since startup.
     */
    private static long mStartupTime = 0;

    /**
     * Last id that had no entry in getPromoSharingText's requested list; a later lookup that ends
     * on the "default" id retries the default list with this id. Being static, it is shared by all
     * callers and threads.
     */
    public static String oldId = "default";

    /**
     * Single-thread pool, so periodic ad-list fetches run one at a time in submission order.
     */
    private static ExecutorService periodicAdListFetchPool = Executors.newFixedThreadPool(1);
    protected AdProvidersCallback adProvidersCallback;
    protected VideoAdProvidersCallback videoAdProvidersCallback;
    /**
     * The Activity supplies Context for preferences and files, and runOnUiThread for callbacks.
     */
    protected final Activity activity;
    public final GridSetup gridSetup;
    protected final int gridButtonId;
    private OnGridReadyCallback onGridReadyCallback;
    private OnVideoGalleryReadyCallback onVideoGalleryReadyCallback;
    private OnGridDownloadedCallback onGridDownloadedCallback;
    private OnGridErrorCallback onGridErrorCallback;

    /**
     * Created in the constructor; isAgeGateEnabled and the age gate refresh after each download go
     * through it.
     */
    private final AgeGateInfo mAgeGateInfo;

    /**
     * Per-instance single-thread pool: repeated setupGrid calls on one instance are queued and run
     * one after another, never in parallel with each other.
     */
    private ExecutorService gridFetchPool = Executors.newFixedThreadPool(1);

    /**
     * Keys read from the grid response or used as preference names; JSON_USE_APP_CIRCLE,
     * PUZZLES_PACKS, PUZZLES_DOWNLOAD_BASE_URL, JSON_SONGS_STORES and JSON_ACTIVE_EVENT_GROUPS are
     * each used as both.
     */
    public static final String JSON_PUZZLE_BASE_URL = "postcardsBaseUrl";
    public static final String PREFS_PUZZLE = "prefs_puzzle";
    public static final String PUZZLES_PACKS = "puzzlesPacks";
    public static final String PUZZLES_DOWNLOAD_BASE_URL = "puzzlesDownloadBaseUrl";
    private static final String JSON_USE_APP_CIRCLE = "useAppCircle";
    public static final String JSON_SONGS_STORES = "songsStores";
    public static final String REWARD_TARGET_GAMES = "rewardTargetGames";
    public static final String SHARING_PROMO_TEXT = "sharingPromoText";
    public static final String PREFS_WHEEL = "prefs_wheel";
    public static final String JSON_ACTIVE_EVENT_GROUPS = "activeEventGroups";

    /**
     * Returns the cached "ad" section text, loading it from preferences on first use. A null
     * result leaves the cache null, so each later call reads preferences again until a value has
     * been stored.
     */
    public static String getAdJsonString(Context context) {
        if (adJsonString == null) {
            adJsonString = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("adJsonString", null);
        }
        return adJsonString;
    }

    /**
     * Same lazy load as getAdJsonString, for the "ext" section stored under "extJsonString".
     */
    public static String getExtJsonString(Context context) {
        if (extJsonString == null) {
            extJsonString = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("extJsonString", null);
        }
        return extJsonString;
    }

    /**
     * Same lazy load, for the "iapuPacks" array text stored under IAPU_PACKS; isGridIntegrityOK
     * checks this stored value against its hash.
     */
    public static String getIapuPacks(Context context) {
        if (iapuPacksJsonString == null) {
            iapuPacksJsonString = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(IAPU_PACKS, null);
        }
        return iapuPacksJsonString;
    }

    /**
     * Same lazy load, for the "cIsCs" array text stored under "cdnItemsConfigurationJsonString".
     */
    public static String getCdnItemsConfigurationJsonString(Context context) {
        if (cdnItemsConfigurationJsonString == null) {
            cdnItemsConfigurationJsonString = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cdnItemsConfigurationJsonString", null);
        }
        return cdnItemsConfigurationJsonString;
    }

    /**
     * Returns the in-memory banner text from the last successful download in this process; null
     * before one has completed or when that response had none.
     */
    public static String getUpdateBanner() {
        return updateBanner;
    }

    /**
     * Sets up one manager. GridSetup receives this object before mAgeGateInfo, the URL lists and
     * vc are assigned, so its constructor sees them unset. The static fields written here
     * (mStartupTime, the URL lists, vc, china) are overwritten by every new instance.
     */
    public GridManager(Activity activity, int gridButtonId, long startupTime) {
        this.activity = activity;
        this.gridButtonId = gridButtonId;
        mStartupTime = startupTime;

        gridSetup = new GridSetup(this);

        // Remote WebView debugging is turned on only on API 19 and up, where the method exists,
        // and only when the app's debuggable flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // For 4.4 and up
            if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) { // Only active for debug builds
                try {
                    WebView.setWebContentsDebuggingEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // AgeGateInfo is built from the Activity here and reused for every download and age gate
        // query on this instance.
        mAgeGateInfo = new AgeGateInfo(activity);

        // Fresh lists on each construction: any hpl that an earlier download rebuilt is dropped
        // here, and the next download picks its list again from the stored state.
        hpl = new ArrayList<>();
        hplCN = new ArrayList<>();
        hplROW = new ArrayList<>();

        // Insertion order is the try order: the first entry is attempted first, twice, before
        // moving to the next.
        hplCN.add(0, "https://apps2-hk.example");
        hplCN.add(1, "https://apps2.example");
        hplCN.add(2, "https://apps.example");
        hplROW.add(0, "https://apps.example");
        hplROW.add(1, "https://apps2.example");

        // Compared with FunNetworks.getVC during each download to decide whether the stored URL
        // list may be reused.
        vc = Util.getVersionCode(activity);
        china = java.util.Locale.getDefault().getLanguage().startsWith("zh");
    }

    /**
     * Short form of gridCheck with no pid and no force.
     */
    public void gridCheck(boolean gotPushNotification) {
        gridCheck(gotPushNotification, null, false);
    }

    /**
     * Hands the decision to GridSetup.checkGrid; this class does not start a download itself from
     * here.
     */
    public void gridCheck(boolean gotPushNotification, String pid, boolean force) {
        gridSetup.checkGrid(gotPushNotification, pid, force);
    }

    /**
     * Returns AgeGateInfo.canPassAge for this instance's age gate.
     */
    public boolean isAgeGateEnabled() {
        return mAgeGateInfo.canPassAge();
    }

    public AgeGateInfo getAgeGateInfo() {
        return mAgeGateInfo;
    }

    /**
     * Returns this so the setters can be chained; the callback is read when setupGrid and
     * downloadGridData run.
     */
    public GridManager setAdProvidersCallback(AdProvidersCallback adProvidersCallback) {
        this.adProvidersCallback = adProvidersCallback;
        return this;
    }

    public GridManager setVideoAdProvidersCallback(VideoAdProvidersCallback videoAdProvidersCallback) {
        this.videoAdProvidersCallback = videoAdProvidersCallback;
        return this;
    }

    /**
     * Passes the stored "adProviderPriority" text to the callback, which is null before any
     * response has supplied it. Nothing happens for a null callback. setupGrid passes shouldReset
     * false before a download and downloadGridData passes true after its final attempt.
     */
    public static void setupAdProviders(AdProvidersCallback adProvidersCallback, Context activity, boolean shouldReset) {
        if (adProvidersCallback != null) {
            String adProviderPriority = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("adProviderPriority", null);
            adProvidersCallback.setupAdProviders(adProviderPriority, shouldReset);
        }
    }

    /**
     * Same as setupAdProviders for the stored "videoAdProviders" array text.
     */
    public static void setupVideoAdProviders(VideoAdProvidersCallback videoAdProvidersCallback, Context activity, boolean shouldReset) {
        if (videoAdProvidersCallback != null) {
            String videoAdProviders = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("videoAdProviders", null);
            videoAdProvidersCallback.setupVideoAdProviders(videoAdProviders, shouldReset);
        }
    }

    /**
     * Sets up ad providers from stored data without reloading them, then queues the download on
     * gridFetchPool, so this returns at once and the network work runs on the pool thread.
     */
    public void setupGrid(final boolean gotPushNotification, final String pid) {
        try {
            setupAdProviders(adProvidersCallback, activity, false);
            gridFetchPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Wraps gridSetup.downloadFinished so it runs at most once per setupGrid call,
                    // although both downloadGridData and the finally block below call this
                    // runnable.
                    final Runnable afterDownload = new Runnable() {
                        private int runCount;

                        @Override
                        public void run() {
                            // Trace: after a successful parse downloadGridData runs it with
                            // runCount 0, so downloadFinished fires and runCount becomes 1; the
                            // finally call then sees 1 and does nothing. After a failure the
                            // finally call is the first, so downloadFinished still fires once.
                            // Both calls happen on the same pool thread.
                            if (runCount++ == 0) {
                                gridSetup.downloadFinished();
                            }
                        }
                    };

                    try {
                        downloadGridDataAsynch(gotPushNotification, pid, afterDownload);
                    } finally {
                        // Makes sure downloadFinished() is called even if the download failed;
                        // the runnable only acts on its first call.
                        afterDownload.run();
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions from submitting the task end up here; failures inside the task are
            // handled on the pool thread.
            Log.e(TAG, "" + e, e);
        }
    }

    /**
     * Runs on the gridFetchPool thread. It repeats downloadGridData while that asks for another
     * round, then fires the video gallery callback and refreshes the age gate whether or not a
     * download succeeded.
     */
    private void downloadGridDataAsynch(boolean gotPushNotification, String pid, Runnable afterDownload) {
        // Passed unchanged to every downloadGridData call.
        int retry = 0;
        int iterations = 0;
        try {
            boolean again;

            // Up to five calls: iterations reaches 1 after the first call, and the loop stops once
            // it reaches 5 or a call returns false. Example: two calls returning true, then one
            // returning false, make three calls.
            do {
                again = downloadGridData(adProvidersCallback, videoAdProvidersCallback, gridSetup, onGridDownloadedCallback,
                        onGridErrorCallback, activity, gotPushNotification, pid, retry, afterDownload);
            }
            while (again && ++iterations < 5);
        } catch (Exception e) {
            //NOP
        }
        // Fires on the UI thread even when every attempt failed or no uid was available.
        if (onVideoGalleryReadyCallback != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    onVideoGalleryReadyCallback.onVideoGalleryReady();
                }
            });
        }

        // Update age gate info from the grid
        if (AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_PASSED ||
                AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_FAILED ||
                AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_GRID_LIMIT_PENDING) {
            // Only PASSED, FAILED and GRID_LIMIT_PENDING states are refreshed from the grid data;
            // the stored state is read up to three times for the check above, and any other state
            // is left alone.
            Logger.debug("==AgeGate== Updating Age gate from grid");
            // Gets the shared static tracker, which may still be null if setBigQueryTracker was
            // never called.
            mAgeGateInfo.verifyAgeGateStateFromGrid(activity, bqTracker);
        }
    }

    /**
     * Keys of the "uD" object added to the request body. "g" and "aR" are also the keys in the
     * PREFS_FB file and in the response's "uD" section.
     */
    public static final String FB_USER_DATA = "uD";
    public static final String FB_USER_DATA_AGE_RANGE = "aR";
    public static final String FB_USER_DATA_GENDER = "g";
    public static final String FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH = "aGBY";
    public static final String FB_USER_DATA_AGE_GATE_GENDER = "aGG";

    /**
     * Returns -1 when the stored age gate is not passed or the stored year is negative; otherwise
     * the year from FunNetworks.getAgeGateYearOfBirth.
     */
    private static int getYearOfBirth(Activity activity) {
        int yob;
        boolean ageGatePassed = AgeGateInfo.getStoredAgeGatePassed(activity);
        if (!ageGatePassed) {
            yob = -1;
            Logger.debug("==077==", "Age gate not passed");
        } else {
            yob = FunNetworks.getAgeGateYearOfBirth(activity);
            Logger.debug("==077==", "yob = " + yob);
            if (yob < 0) {
                yob = -1;
                Logger.debug("==077==", "Year of birth unknown");
            }
        }
        return yob;
    }

    /**
     * Reads the gender saved by the age gate in its own preferences file; -1 when none was saved.
     */
    private static int getAgeGateGender(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE);
        int gender = settings.getInt("ageGateGender", -1);
        return gender;
    }

    /**
     * Performs one full request-and-store round and returns true only when the response carried
     * "generatedUid" and it was applied, telling the caller to repeat with the new uid. It is
     * static, so every collaborator arrives as a parameter. Steps: build the POST body, choose the
     * URL list, try URLs until one answers, then write every section into one editor that is
     * committed at once, then run callbacks.
     */
    public static boolean downloadGridData(AdProvidersCallback adProvidersCallback, VideoAdProvidersCallback videoAdProvidersCallback, GridSetup gridSetup,
                                           OnGridDownloadedCallback onGridDownloadedCallback, OnGridErrorCallback onGridErrorCallback,
                                           Activity activity, boolean gotPushNotification, String pid, int retry, Runnable afterDownload) {
        boolean again;

        Logger.debug(TAG, "downloadGridData; uid exists: " + FunNetworks.isUidAvailable());

        // Without a uid nothing is requested and false is returned before the main try block, so
        // isDownloading, the callbacks, the grid button and the ad provider reload are all left
        // untouched.
        if (!FunNetworks.isUidAvailable()) {
            Logger.debug(TAG, "Not fetching grid yet; uid null");
            again = false;
            return again;
        }

        again = false;
        // Cleared again in the finally block of the main try, on success and on failure.
        isDownloading = true;
        if (onGridDownloadedCallback != null) {
            // Called on the download thread, not the UI thread.
            onGridDownloadedCallback.loadingStarted();
        }

        // Button image URLs gathered from the "grid" section; they are fetched only after the
        // preferences are committed and only when no repeat round follows.
        List<String> imgsToDownload = new LinkedList<>();

        // Same file as PREFS. Values read through settings are the ones committed before this
        // round, because the editor below is committed near the end.
        SharedPreferences settings = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        JSONObject postJSON = new JSONObject();
        try {
            // Copies customPostJSON by serializing and reparsing it, so the keys added below do
            // not change the shared static object. If a step throws, the body keeps what was added
            // before it.
            postJSON = new JSONObject(customPostJSON.toString());
            postJSON.put("iAs", Util.getIasJSONArray(activity));
            postJSON.put("aMR", Util.getReferrer(activity));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // add user data
        JSONObject userData = new JSONObject();

        // User data goes into the body only when the stored age gate is passed; any exception
        // while collecting it is printed and the body goes out without the rest.
        if (AgeGateInfo.getStoredAgeGatePassed(activity)) {
            SharedPreferences settingsFb = activity.getSharedPreferences(PREFS_FB, Context.MODE_PRIVATE);
            try {
                int yob = getYearOfBirth(activity);
                // -1 means unknown or not passed, so the year key is left out instead of being
                // sent as -1.
                if (yob >= 0) {
                    userData.put(FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH, yob);
                }

                int gender = getAgeGateGender(activity);
                if (gender > -1) {
                    userData.put(FB_USER_DATA_AGE_GATE_GENDER, gender);
                }

                String value;
                value = settingsFb.getString(FB_USER_DATA_GENDER, "");
                // Empty strings, the default when a key is missing, are left out.
                if (value != null && value.length() > 0) {
                    userData.put(FB_USER_DATA_GENDER, value);
                }
                value = settingsFb.getString(FB_USER_DATA_AGE_RANGE, "");
                if (value != null && value.length() > 0) {
                    userData.put(FB_USER_DATA_AGE_RANGE, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The stored country code is sent only when CountryManager reports the override
            // enabled and the code is not empty.
            if (CountryManager.isCountryCodeOverrideEnabled(activity) && !TextUtils.isEmpty(CountryManager.getCountryCode(activity))) {
                userData.put(USER_COUNTRY_CODE, CountryManager.getCountryCode(activity));
            }

            // "uD" is added only when it holds at least one value, so the body has no empty
            // object.
            if (userData.length() > 0) {
                postJSON.put(FB_USER_DATA, userData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String postBody = postJSON.toString();
        Logger.debug("==077==", "postBody = " + postBody);

        // Headers map sent with each POST attempt below.
        Map<String, String> headers = new TreeMap<>();
        headers.put("Content-Type", "application/json");

        SharedPreferences.Editor preferencesEditor = settings.edit();
        long newsTs;
        // A grid URL prefix ending in "-devel" forces newsTs to 0 for this request; otherwise the
        // stored "newsTs" is used, defaulting to 0.
        if (!FunNetworks.getGridURLPrefix().endsWith("-devel")) {
            newsTs = settings.getLong("newsTs", 0);
        } else {
            newsTs = 0;
        }
        // Reset before any attempt so that setCustomPostJSON, if called during the download, does
        // not save the custom body; it becomes true once a response is in hand.
        gridSuccess = false;
        boolean isOnline = Util.isOnline(activity);
        JSONObject json = null;
        int failureCount = 0;
        Exception rememberException = null;
        StringBuilder err = new StringBuilder();
        // Both UDID forms are captured before any uid change, so the "generated-id" event can
        // report the ids in use before the change.
        Pair<String, String> oldIds = new Pair<>(Util.getUDID(activity, false), Util.getUDID(activity, true));

        // 0 means no successful download has been recorded; this value is also written back by
        // handleUDIDchange when a repeat round is needed.
        long lastGridDownload = settings.getLong("lastGridDownload", 0);
        // Starts as the stored base URL and is replaced by the URL that answers; it is passed to
        // every URL rewrite below.
        String useApps = FunNetworks.getBaseUrl(activity);
        String eventsUrl;
        String appBaseUrl;
        String messengerbaseUrl;
        hplList = FunNetworks.getHplList(activity);
        String listhpl;

        // Chooses the URL list: the dev backend alone when its marker file exists; on a first run
        // (no download recorded and stored VC 0) the built-in list for the locale; when the
        // version is unchanged the stored list, unless that list is the dev backend alone; after
        // an app update the ROW list, whatever the locale.
        if (FunNetworks.getDevBackendMarker().exists()) {
            hpl.clear();
            hpl.add(hplBE);
            Log.d(TAG_GRID, "Dev backend enabled");
            eventsUrl = hplBE + eventsFallback;
            // With the dev backend the events URL is set before any request, from the dev URL plus
            // eventsFallback.
            FunNetworks.setEventsUrl(activity, eventsUrl);
        } else if (lastGridDownload == 0 && FunNetworks.getVC(activity) == 0) {
            Log.d(TAG_GRID, "First run");
            if (china) {
                hpl.clear();
                hpl = new ArrayList<>(hplCN);
            } else {
                hpl.clear();
                hpl = new ArrayList<>(hplROW);
            }
        } else if (vc == FunNetworks.getVC(activity)) {
            hplList = FunNetworks.getHplList(activity);
            // A stored list with no comma that contains the dev backend URL is a leftover from a
            // dev session whose marker file has since been removed, so the built-in list for the
            // locale is used instead.
            if (!hplList.contains(",") && hplList.contains(hplBE)) {
                hpl.clear();
                if (china) {
                    hpl = new ArrayList<>(hplCN);
                    Log.d(TAG_GRID, "Dev BE turned off, using CN");
                } else {
                    hpl = new ArrayList<>(hplROW);
                    Log.d(TAG_GRID, "Dev BE turned off, using ROW");
                }
            } else {
                Log.d(TAG_GRID, "App not updated, old grid: " + hplList);
                hpl.clear();
                // The saved list is split on commas back into URLs in their stored order, e.g.
                // "A,B" gives [A, B].
                String[] hplArray = hplList.split(",");
                Collections.addAll(hpl, hplArray);
            }
        } else {
            // After an update the built-in ROW list is used even when china is true; listhpl is
            // built only for the log line below.
            hpl.clear();
            hpl = new ArrayList<>(hplROW);
            listhpl = "";
            for (int i = 0; i < hpl.size(); i++) {
                if (!listhpl.equals("")) {
                    listhpl += ",";
                }
                listhpl += hpl.get(i);
            }
            Log.d(TAG_GRID, "App has been updated from: " + FunNetworks.getVC(activity) + " to: " + vc + ". Hpl list: " + listhpl);
        }

        // Each URL gets two attempts in a row: j = i / 2, so for two URLs i runs 0..3 and j is 0,
        // 0, 1, 1. The loop stops at the first attempt that does not throw; if every attempt
        // throws, json stays null.
        for (int i = 0; i < hpl.size() * 2; i++) {
            Log.d(TAG_GRID, "hpl size: " + hpl.size());
            int j = (int) Math.floor(i / 2);
            String url = null;
            try {
                // The request URL is rebuilt on each attempt from the candidate base, the stored
                // timestamps, the push flag and pid.
                url = FunNetworks.getGridUrl(lastGridDownload, newsTs, hpl.get(j), activity, gotPushNotification, false, pid);
                if (isOnline) {
                    logPromoNewsBqEvent(activity, "data-download-start", null, hpl.get(j));
                }

                // Any exception from building the URL, logging or this call falls to the catch
                // below and the next attempt.
                json = RESTClient.getJSONObject(url, postBody, RESTClient.RequestType.POST, FunNetworks.getUserAgent(), err, false, headers, true);

                // The loop ends on the first call that does not throw. The chosen base URL,
                // useApps and the VC are stored at that point, before the response is checked for
                // null below.
                FunNetworks.setBaseUrl(activity, hpl.get(j));
                useApps = hpl.get(j);
                FunNetworks.setVC(activity, vc);

                Log.d(TAG_GRID, hpl.get(j) + " is selected");
                break;
            } catch (Exception e) {
                if (isOnline) {
                    // The event name depends on the exception type: a JSONException gives
                    // "data-parse-error" and anything else "data-download-error"; the message gets
                    // the shortened stack trace from getGridParseError.
                    String s = (e instanceof JSONException ? "data-parse-error" : "data-download-error");
                    String msg = e.toString();
                    msg += getGridParseError(e);
                    logPromoNewsBqEvent(activity, s, msg, hpl.get(j), true, true, true);
                }

                Log.d(TAG_GRID, "Attempt to get grid with " + hpl.get(j) + " failed");

                // Each failed attempt is reported separately with the URL, body and candidate
                // base, so two failures per URL give two reports.
                final HashMap<String, String> extra = new HashMap<>();
                extra.put("grid_post_debug", String.valueOf(GRID_DEBUG));
                extra.put("grid_post_url", url);
                extra.put("grid_post_body", postBody);
                extra.put("grid_post_attempt_with", hpl.get(j));
                NonFatalReporting.postNonFatalException(e, extra);
            }
        }

        // Everything from here to the commit works on one editor. If any unguarded step throws,
        // control goes to the catch below before the commit, so none of the preference edits in
        // this block are saved.
        try {
            if (json != null) {
                // The "first-grid" timing event fires only when no stored response file exists yet
                // and a startup time was given; elapsed time is the milliseconds since that
                // startup time.
                if (!new File(activity.getFilesDir(), FILE_JSON_RESPONSE + ".data").exists() && mStartupTime != 0) {
                    BigQueryEvent.Builder bqEvent = new BigQueryEvent.Builder("grid", "first-grid");
                    bqEvent.setElapsedTime(System.currentTimeMillis() - mStartupTime);
                    bqTracker.addEvent(bqEvent.build(activity), true);
                    bqTracker.sendEventsToBackend();
                    Logger.debug("First grid: " + (System.currentTimeMillis() - mStartupTime));
                }
                // The value is both saved to preferences and cached; a negative value is saved but
                // setGts caches null.
                if (json.has("gts")) {
                    long gts = json.getLong("gts");
                    preferencesEditor.putLong("gts", gts);
                    setGts(gts);
                }
                if (isOnline) {
                    logPromoNewsBqEvent(activity, "data-download-ok", null, FunNetworks.getBaseUrl(activity), false, true, false);
                }
                gridSuccess = true;
            } else {
                // Throwing here sends a null response into the same error path as any other
                // failure.
                throw new Exception("Grid could not be downloaded from GAE" +
                        (failureCount != 0 ? ": " + rememberException.getMessage() : ""));
            }

            // putString keeps the old stored value when a key is missing; the ContainsRemove
            // variants delete it. The Apps variants pass each value through
            // FunNetworks.replaceApps2Maybe with the chosen base URL.
            for (String param : gridPutStringParams) {
                putString(preferencesEditor, useApps, json, param, activity);
            }

            for (String param : gridPutStringParamsApps) {
                putString(preferencesEditor, useApps, json, param, true, activity);
            }

            for (String param : gridPutStringContainsRemoveParams) {
                putStringContainsRemove(settings, preferencesEditor, useApps, json, param, activity);
            }

            for (String param : gridPutStringContainsRemoveParamsApps2) {
                putStringContainsRemove(settings, preferencesEditor, useApps, json, param, true, activity);
            }

            // Stored under "updateUrl" plus the current version code, e.g. version 120 gives
            // "updateUrl120". getUpdateUrl reads the key for the running version, so a value saved
            // under another version's key is not returned after an update.
            putStringContainsRemove(settings, preferencesEditor, useApps, json, "updateUrl", "updateUrl" + Util.getVersionCode(activity), true, activity);

            // With "sDL", the URL list is rebuilt from it unless the dev backend marker exists,
            // and the events, app base and messenger base URLs are taken from it; without it the
            // list falls back to the built-in one for the locale.
            if (json.has("sDL")) {
                if (!FunNetworks.getDevBackendMarker().exists()) {
                    try {
                        Log.d(TAG_GRID, "Generating new hpl list");
                        // SDLjson is a static field that keeps its value between calls; the later
                        // null checks load it from the response only when no earlier call has set
                        // it.
                        SDLjson = json.getJSONObject("sDL");
                        JSONArray USjson = new JSONArray();
                        try {
                            // "bUs" may be an array or a single string; getJSONArray throws for a
                            // string, which is then wrapped as a one-element array.
                            USjson = SDLjson.getJSONArray("bUs");
                        } catch (JSONException e) {
                            USjson.put(SDLjson.getString("bUs"));
                        }
                        // An empty array leaves hpl as it was for this request.
                        if (USjson.length() != 0) {
                            hpl.clear();
                            hplList = "";
                            // Response URLs come first, then built-in URLs not already present.
                            // Example: response [A] with ROW [R0, R1] gives [A, R0, R1]; response
                            // [R1] gives [R1, R0].
                            for (int i = 0; i < USjson.length(); i++) {
                                hpl.add(i, String.valueOf(USjson.get(i)));
                            }
                            if (china) {
                                for (int i = 0; i < hplCN.size(); i++) {
                                    if (!hpl.contains(hplCN.get(i))) {
                                        hpl.add(hplCN.get(i));
                                    }
                                }
                            } else {
                                for (int i = 0; i < hplROW.size(); i++) {
                                    if (!hpl.contains(hplROW.get(i))) {
                                        hpl.add(hplROW.get(i));
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // On any JSON error while rebuilding, the list falls back to the ROW list
                        // regardless of locale.
                        Log.d(TAG, "hpl list error");
                        hpl.clear();
                        hpl = new ArrayList<>(hplROW);
                        e.printStackTrace();
                    }
                }

                try {
                    if (SDLjson == null) {
                        SDLjson = json.getJSONObject("sDL");
                    }
                    // The events URL is the first element of "eUs" when it is an array, else its
                    // string value; without "eUs" it is the dev backend URL plus eventsFallback
                    // when the marker exists, otherwise the stored base URL plus eventsFallback.
                    if (SDLjson.has("eUs")) {
                        try {
                            JSONArray eventsUrlArray = SDLjson.getJSONArray("eUs");
                            eventsUrl = String.valueOf(eventsUrlArray.get(0));
                        } catch (JSONException e) {
                            eventsUrl = SDLjson.getString("eUs");
                        }
                    } else if (FunNetworks.getDevBackendMarker().exists()) {
                        eventsUrl = hplBE + eventsFallback;
                    } else {
                        eventsUrl = FunNetworks.getBaseUrl(activity) + eventsFallback;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "events url override error");
                    eventsUrl = FunNetworks.getBaseUrl(activity) + eventsFallback;
                    e.printStackTrace();
                }
                // Reached on every branch above, so the events URL is refreshed on each download
                // whose response has "sDL".
                FunNetworks.setEventsUrl(activity, eventsUrl);

                try {
                    if (SDLjson == null) {
                        SDLjson = json.getJSONObject("sDL");
                    }
                    // Same pattern as "eUs" for "aBUs"; without it, or on a JSON error, the app
                    // base URL is the base URL chosen in the download loop.
                    if (SDLjson.has("aBUs")) {
                        try {
                            JSONArray appBaseUrlArray = SDLjson.getJSONArray("aBUs");
                            appBaseUrl = String.valueOf(appBaseUrlArray.get(0));
                        } catch (JSONException e) {
                            appBaseUrl = SDLjson.getString("aBUs");
                        }
                    } else {
                        appBaseUrl = FunNetworks.getBaseUrl(activity);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "appbase url override error");
                    appBaseUrl = FunNetworks.getBaseUrl(activity);
                    e.printStackTrace();
                }
                FunNetworks.setAppBaseUrl(activity, appBaseUrl);

                try {
                    if (SDLjson == null) {
                        SDLjson = json.getJSONObject("sDL");
                    }
                    // Same pattern for "mBUs", falling back to the chosen base URL for the
                    // messenger base URL.
                    if (SDLjson.has("mBUs")) {
                        try {
                            JSONArray messengerbaseUrlArray = SDLjson.getJSONArray("mBUs");
                            messengerbaseUrl = String.valueOf(messengerbaseUrlArray.get(0));
                        } catch (JSONException e) {
                            messengerbaseUrl = SDLjson.getString("mBUs");
                        }
                    } else {
                        messengerbaseUrl = FunNetworks.getBaseUrl(activity);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "messengerbus url override error");
                    messengerbaseUrl = FunNetworks.getBaseUrl(activity);
                    e.printStackTrace();
                }
                FunNetworks.setMessengerBaseUrl(activity, messengerbaseUrl);

            } else {
                // No "sDL": the next run starts from the built-in list for the locale.
                if (china) {
                    hpl = new ArrayList<>(hplCN);
                } else {
                    hpl = new ArrayList<>(hplROW);
                }
            }

            // Joins the list with commas for storage, e.g. [A, B, C] gives "A,B,C"; the next run's
            // unchanged-version branch splits it back.
            hplList = "";
            for (int i = 0; i < hpl.size(); i++) {
                if (i == 0) {
                    hplList += hpl.get(i);
                } else {
                    hplList += "," + hpl.get(i);
                }
            }

            Log.d(TAG_GRID, "New hpl list: " + hplList);

            FunNetworks.setHplList(activity, hplList);
            FunNetworks.setVC(activity, vc);

            // The country code override flag defaults to true when the "pC" section, or its "sCCO"
            // key, is missing.
            if (json.has("pC")) {
                JSONObject pCjson = json.getJSONObject("pC");
                if (pCjson.has("sCCO")) {
                    preferencesEditor.putBoolean(COUTRY_CODE_OVERRIDE, pCjson.getBoolean(COUTRY_CODE_OVERRIDE));
                } else {
                    preferencesEditor.putBoolean(COUTRY_CODE_OVERRIDE, true);
                }

                // ConsentTool receives the sub-object stored under its own main tag, only when the
                // response contains it.
                if (pCjson.has(ConsentTool.getInstance(activity.getBaseContext()).getMainTag())) {
                    ConsentTool.getInstance(activity.getBaseContext()).onReceiveNewGrid(
                            pCjson.getJSONObject(ConsentTool.getInstance(activity.getBaseContext()).getMainTag())
                    );
                }

                if (pCjson.has(PRIVACY_POLICY_URL)) {
                    preferencesEditor.putString(PRIVACY_POLICY_URL, pCjson.getString(PRIVACY_POLICY_URL));
                }
            } else {
                preferencesEditor.putBoolean(COUTRY_CODE_OVERRIDE, true);
            }

            // The country code from the response's "uD" section is stored under USER_COUNTRY_CODE;
            // a missing value leaves the old one.
            if (json.has("uD")) {
                JSONObject uDjson = json.getJSONObject("uD");
                if (uDjson.has("cC")) {
                    preferencesEditor.putString(USER_COUNTRY_CODE, uDjson.getString("cC"));
                }
            }

            // A next-grid time is kept only if it lies more than one hour ahead. Example: with now
            // = T, a value of T + 30 min is dropped and any stored one removed, while T + 2 h is
            // stored as a string. A missing or unparseable value also removes the stored one.
            if (json.has("nextGridTs")) {
                try {
                    long nextGridTsLong = Long.parseLong(json.getString("nextGridTs"));
                    if (nextGridTsLong > System.currentTimeMillis() + 1000 * 60 * 60) { // set at least one hour in the future
                        preferencesEditor.putString("nextGridTs", "" + nextGridTsLong);
                    } else {
                        if (settings.contains("nextGridTs")) {
                            preferencesEditor.remove("nextGridTs");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (settings.contains("nextGridTs")) {
                        preferencesEditor.remove("nextGridTs");
                    }
                }
            } else {
                if (settings.contains("nextGridTs")) {
                    preferencesEditor.remove("nextGridTs");
                }
            }

            // Held in memory only; a value that is not an object gives null.
            if (json.has("updateBanner")) {
                try {
                    updateBanner = json.getJSONObject("updateBanner").toString();
                } catch (Exception e) {
                    updateBanner = null;
                }
            } else {
                updateBanner = null;
            }

            // The object form is read first. The "ad" section below may fill it from
            // "adDelayFirstInterstitialCallSec" only while it is still null, so these two blocks
            // must stay in this order.
            if (json.has("interstitialTimeout")) {
                try {
                    interstitialTimeout = json.getJSONObject("interstitialTimeout").toString();
                } catch (Exception e) {
                    interstitialTimeout = null;
                }
            } else {
                interstitialTimeout = null;
            }

            // The three values are stored only as a set: if any one is missing, all three are
            // removed, e.g. a title and action with no icon clear all of them.
            if (json.has("updateTitle") && json.has("updateAction") && json.has("updateIcon")) {
                preferencesEditor.putString("updateTitle", json.getString("updateTitle"));
                preferencesEditor.putString("updateAction", json.getString("updateAction"));
                preferencesEditor.putString("updateIcon", json.getString("updateIcon"));
            } else {
                if (settings.contains("updateTitle")) {
                    preferencesEditor.remove("updateTitle");
                }
                if (settings.contains("updateAction")) {
                    preferencesEditor.remove("updateAction");
                }
                if (settings.contains("updateIcon")) {
                    preferencesEditor.remove("updateIcon");
                }
            }

            // remember the previous experiment id
            preferencesEditor.putString("oldExperimentId", settings.getString("experimentId", ""));

            // Each "ga" value is stored when present and removed when missing; without the section
            // all five are removed.
            if (json.has("ga")) {
                JSONObject json1 = json.getJSONObject("ga");
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "sampled", activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "trackAll", activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "experimentId", activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "splitIndex", activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "sRGA", activity);
            } else {
                if (settings.contains("sampled")) {
                    preferencesEditor.remove("sampled");
                }
                if (settings.contains("trackAll")) {
                    preferencesEditor.remove("trackAll");
                }
                if (settings.contains("experimentId")) {
                    preferencesEditor.remove("experimentId");
                }
                if (settings.contains("splitIndex")) {
                    preferencesEditor.remove("splitIndex");
                }
                if (settings.contains("sRGA")) {
                    preferencesEditor.remove("sRGA");
                }
            }

            // The whole "ad" object text is cached and stored; getAdJsonString returns it.
            if (json.has("ad")) {
                JSONObject adjson = json.getJSONObject("ad");

                adJsonString = adjson.toString();
                if (adJsonString != null) {
                    preferencesEditor.putString("adJsonString", adJsonString);
                }

                // "o7Interstitials" is normalized to JSON array text whether it arrives as an
                // array or an object.
                if (adjson.has("o7Interstitials")) {
                    preferencesEditor.putString("o7Interstitials",
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(adjson, "o7Interstitials").toString());
                } else {
                    if (settings.contains("o7Interstitials")) {
                        preferencesEditor.remove("o7Interstitials");
                    }
                }
                // Stored as text, e.g. 5 becomes "5"; this only applies when "interstitialTimeout"
                // above gave no value.
                if (interstitialTimeout == null && adjson.has("adDelayFirstInterstitialCallSec")) {
                    try {
                        interstitialTimeout = "" + adjson.getInt("adDelayFirstInterstitialCallSec");
                    } catch (Exception e) {
                        interstitialTimeout = null;
                    }
                }
                // Updated only when the "ad" section exists; a response without "ad" leaves the
                // previous in-memory value.
                if (adjson.has("rewardedClipsCaps")) {
                    try {
                        rewardedClipsCaps = adjson.getJSONObject("rewardedClipsCaps").toString();
                    } catch (Exception e) {
                        rewardedClipsCaps = null;
                    }
                } else {
                    rewardedClipsCaps = null;
                }
            } else {
                if (settings.contains("o7Interstitials")) {
                    preferencesEditor.remove("o7Interstitials");
                }
                if (settings.contains("adJsonString")) {
                    preferencesEditor.remove("adJsonString");
                }
            }

            // A news entry resets "shown" to false and records the download time, so the news
            // counts as new again.
            if (json.has("news")) {
                JSONObject json1 = json.getJSONObject("news");
                Log.w(TAG, "Got news JSON: " + json1.toString());
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "fullScreenNewsHtmlUrl", true, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "newsId", true, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "closeUrl", true, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "appId", activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "url", true, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "videoUrl", true, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "impUrl", true, activity);
                try {
                    // A missing "requiredConnectivity" is stored as "none".
                    preferencesEditor.putString("requiredConnectivity", json1.getString("requiredConnectivity"));
                } catch (Exception e) {
                    // requiredConnectivity is optional, defaults to None
                    preferencesEditor.putString("requiredConnectivity", "none");
                }
                // "timestamp" is required: without it getLong throws, and the whole download fails
                // with no preference saved.
                preferencesEditor.putLong("timestamp", json1.getLong("timestamp"));
                preferencesEditor.putBoolean("shown", false);
                preferencesEditor.putLong("newsDownloaded", System.currentTimeMillis());
            } else {
                Log.w(TAG, "Did not get news JSON!");
            }

            // Any stored "gridPage" is removed on every successful download.
            if (settings.contains("gridPage")) {
                preferencesEditor.remove("gridPage");
            }

            // Only the "id" string of each entry is kept; entries without one are skipped.
            // Example: [{"id":"a"}, {"x":1}] stores ["a"].
            if (json.has("eAs")) {
                JSONArray eAs = new JSONArray();
                JSONArray eAsjson = RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "eAs");
                for (int i = 0; i < eAsjson.length(); i++) {
                    try {
                        JSONObject eAsobj = eAsjson.getJSONObject(i);
                        String id = eAsobj.getString("id");
                        eAs.put(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                preferencesEditor.putString("eAs", eAs.toString());
            } else {
                if (settings.contains("eAs")) {
                    preferencesEditor.remove("eAs");
                }
            }

            // The three privacy update values are renamed to the keys isPrivacyUpdate checks; it
            // needs all three present.
            if (json.has("nUB")) {
                JSONObject json1 = json.getJSONObject("nUB");
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "id", "privacyUpdateVersion", true, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "t", "privacyUpdateTitle", true, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "u", "privacyUpdateUrl", true, activity);
            } else {
                if (settings.contains("privacyUpdateVersion")) {
                    preferencesEditor.remove("privacyUpdateVersion");
                }
                if (settings.contains("privacyUpdateTitle")) {
                    preferencesEditor.remove("privacyUpdateTitle");
                }
                if (settings.contains("privacyUpdateUrl")) {
                    preferencesEditor.remove("privacyUpdateUrl");
                }
            }

            // The grid's "fullScreenNewsHtmlUrl" is stored as "gridHtmlUrl", which getGridHtmlUrl
            // returns.
            if (json.has("grid")) {
                JSONObject json1 = json.getJSONObject("grid");
                Log.w(TAG, "Got new grid JSON: " + json1.toString());
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "fullScreenNewsHtmlUrl", "gridHtmlUrl", true, activity);
                if (json1.has("buttons")) {
                    JSONArray buttons = RESTClient.JSONArrayOrJSONObjectToJSONArray(json1, "buttons");
                    preferencesEditor.putString("buttons", buttons.toString());
                    for (int b = 0; b < buttons.length(); b++) {
                        // Each button URL has "60.png" replaced by the size from the
                        // grid_button_size resource, e.g. "btn60.png" with a resource value of
                        // "120" becomes "btn120.png", and is then passed through
                        // replaceApps2Maybe.
                        imgsToDownload.add(FunNetworks.replaceApps2Maybe(buttons.getString(b).replace("60.png", activity.getString(R.string.grid_button_size) + ".png"), useApps, activity));
                    }
                } else {
                    if (settings.contains("buttons")) {
                        preferencesEditor.remove("buttons");
                    }
                }
                // "timestamp" is required here too; a missing one fails the whole download.
                // "closeAfterClick" defaults to true.
                preferencesEditor.putLong("gridTs", json1.getLong("timestamp"));
                preferencesEditor.putBoolean("gridCloseAfterClick", json1.optBoolean("closeAfterClick", true)); // default is true
                if (json1.has("bP")) {
                    preferencesEditor.putString("bP", json1.getString("bP"));
                } else {
                    if (settings.contains("bP")) {
                        preferencesEditor.remove("bP");
                    }
                }
            } else {
                Log.w(TAG, "Did not get new grid JSON!");
                if (settings.contains("buttons")) {
                    preferencesEditor.remove("buttons");
                }
            }

            // Provider lists are stored as JSON array text; when missing, the previous stored
            // value is kept, and setupAdProviders and setupVideoAdProviders read these keys.
            if (json.has("adProviderPriority")) {
                String adProviderPriority = RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "adProviderPriority").toString();
                preferencesEditor.putString("adProviderPriority", adProviderPriority);
            }

            if (json.has("videoAdProviders")) {
                String videoAdProviders = RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "videoAdProviders").toString();
                preferencesEditor.putString("videoAdProviders", videoAdProviders);
            }

            if (json.has(JSON_USE_APP_CIRCLE)) {
                preferencesEditor.putBoolean(JSON_USE_APP_CIRCLE, json.getBoolean(JSON_USE_APP_CIRCLE));
            } else if (settings.contains(JSON_USE_APP_CIRCLE)) {
                preferencesEditor.remove(JSON_USE_APP_CIRCLE);
            }

            // The packs are saved with a SHA-1 of the packs text plus the UDID, which
            // isGridIntegrityOK recomputes later; the in-memory cache is updated as well.
            if (json.has("iapuPacks")) {
                String iapuPacks = RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "iapuPacks").toString();
                iapuPacksJsonString = iapuPacks;
                String iapuPacksH = Util.SHA1(iapuPacks + Util.getUDID(activity, false));
                preferencesEditor.putString(IAPU_PACKS, iapuPacks);
                preferencesEditor.putString("iapuPacksH", iapuPacksH);
            } else if (settings.contains(IAPU_PACKS)) {
                preferencesEditor.remove(IAPU_PACKS);
            }

            if (json.has(JSON_SONGS_STORES)) {
                try {
                    preferencesEditor.putString(JSON_SONGS_STORES,
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(json, JSON_SONGS_STORES).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // "dlBaseUrl" and "addOnNumberLimit" are required: if either is missing the rest of
            // the section is skipped, but the download carries on, and values put before the
            // failure stay in the editor.
            if (json.has("storeInventory")) {
                try {
                    JSONObject storeInventory = json.getJSONObject("storeInventory");
                    String dlBaseUrl = storeInventory.getString(JSON_ADDON_DLBASEURL);
                    preferencesEditor.putString(JSON_ADDON_DLBASEURL, dlBaseUrl);
                    preferencesEditor.putInt(JSON_ADDON_LIMIT, storeInventory.getInt("addOnNumberLimit"));

                    if (storeInventory.has("withdrawnAddOnIds")) {
                        preferencesEditor.putString(JSON_ADDON_WITHDRAWN_LIST,
                                RESTClient.JSONArrayOrJSONObjectToJSONArray(storeInventory, "withdrawnAddOnIds").toString());
                    }

                    if (storeInventory.has(JSON_ADDON_ADDITIONAL_BACKGROUNDS)) {
                        preferencesEditor.putString(JSON_ADDON_ADDITIONAL_BACKGROUNDS,
                                RESTClient.JSONArrayOrJSONObjectToJSONArray(storeInventory, "additionalBackgrounds").toString());
                    }

                    if (storeInventory.has(JSON_BALANCE_AND_STOCK)) {
                        preferencesEditor.putString(JSON_BALANCE_AND_STOCK,
                                storeInventory.getJSONObject(JSON_BALANCE_AND_STOCK).toString());
                    }

                    if (storeInventory.has("categories")) {
                        preferencesEditor.putString(JSON_ADDON_CATEGORY_LIST,
                                RESTClient.JSONArrayOrJSONObjectToJSONArray(storeInventory, "categories").toString());
                    }

                    // Add-ons go to files rather than preferences, with a SHA-1 of the text plus
                    // the UDID stored in a second file whose name ends in "H".
                    if (storeInventory.has("addOns")) {
                        String addOnsStr = RESTClient.JSONArrayOrJSONObjectToJSONArray(storeInventory, "addOns").toString();
                        String addOnsStrH = Util.SHA1(addOnsStr + Util.getUDID(activity, false));

                        Util.storeData(activity, JSON_ADDON_LIST, addOnsStr);
                        Util.storeData(activity, JSON_ADDON_LIST + "H", addOnsStrH);
                    }

                    if (storeInventory.has("showCategories")) {
                        preferencesEditor.putBoolean(JSON_ADDON_SHOW_CATEGORIES,
                                storeInventory.getBoolean("showCategories"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // ****** ITEMS CONF: START ******
            if (json.has("cIsCs")) {
                // Cached and stored as JSON array text; removed from preferences when missing.
                cdnItemsConfigurationJsonString = RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "cIsCs").toString();
                preferencesEditor.putString("cdnItemsConfigurationJsonString", cdnItemsConfigurationJsonString);
            } else {
                if (settings.contains("cdnItemsConfigurationJsonString")) {
                    preferencesEditor.remove("cdnItemsConfigurationJsonString");
                }
            }
            // ****** ITEMS CONF: END ******

            if (json.has("ext")) {
                // The whole "ext" object text is cached and stored; the values below are also
                // stored one by one.
                JSONObject json1 = json.getJSONObject("ext");

                extJsonString = json1.toString();
                if (extJsonString != null) {
                    preferencesEditor.putString("extJsonString", extJsonString);
                }

                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "infoBuyUrl", true, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "eFN", true, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "sFN", true, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "iFN", true, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "dFN", true, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "aFN", true, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "cFN", true, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, "yFN", true, activity);
                if (json1.has(JSON_PROMO_VIDEOS)) {
                    preferencesEditor.putString(JSON_PROMO_VIDEOS,
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(json1, JSON_PROMO_VIDEOS).toString());

                } else if (settings.contains(JSON_PROMO_VIDEOS)) {
                    preferencesEditor.remove(JSON_PROMO_VIDEOS);
                }
                if (json1.has("externalGames")) {
                    preferencesEditor.putString("externalGames",
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(json1, "externalGames").toString());
                } else if (settings.contains("externalGames")) {
                    preferencesEditor.remove("externalGames");
                }
                if (json1.has(PUZZLES_PACKS)) {
                    preferencesEditor.putString(PUZZLES_PACKS,
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(json1, PUZZLES_PACKS).toString());
                } else if (settings.contains(PUZZLES_PACKS)) {
                    preferencesEditor.remove(PUZZLES_PACKS);
                }
                if (json1.has("bundleSpecialOffers")) {
                    preferencesEditor.putString("bundleSpecialOffers",
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(json1, "bundleSpecialOffers").toString());
                } else if (settings.contains("bundleSpecialOffers")) {
                    preferencesEditor.remove("bundleSpecialOffers");
                }
                if (json1.has("climberPrices")) {
                    preferencesEditor.putString(CLIMBER_PRICES,
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(json1, CLIMBER_PRICES).toString());
                } else if (settings.contains(CLIMBER_PRICES)) {
                    preferencesEditor.remove(CLIMBER_PRICES);
                }
                if (json1.has(GROOVERACER_PACKS_ON_SALE)) {
                    preferencesEditor.putString(GROOVERACER_PACKS_ON_SALE,
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(json1, GROOVERACER_PACKS_ON_SALE).toString());
                } else if (settings.contains(GROOVERACER_PACKS_ON_SALE)) {
                    preferencesEditor.remove(GROOVERACER_PACKS_ON_SALE);
                }
                if (json1.has(GROOVERACER_BUNDLE)) {
                    preferencesEditor.putString(GROOVERACER_BUNDLE,
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(json1, GROOVERACER_BUNDLE).toString());
                } else if (settings.contains(GROOVERACER_BUNDLE)) {
                    preferencesEditor.remove(GROOVERACER_BUNDLE);
                }
                if (json1.has(SWAMPATTACK_SPECIAL_OFFERS)) {
                    preferencesEditor.putString(SWAMPATTACK_SPECIAL_OFFERS,
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(json1, SWAMPATTACK_SPECIAL_OFFERS).toString());
                } else if (settings.contains(SWAMPATTACK_SPECIAL_OFFERS)) {
                    preferencesEditor.remove(SWAMPATTACK_SPECIAL_OFFERS);
                }
                // These six keys are stored as plain strings without URL rewriting and removed
                // when missing.
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, SWAMPATTACK_MAX_REWARDED_ADS, false, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, SWAMPATTACK_REWARDED_ADS_TIME_FRAME_IN_SEC, false, activity);

                putStringContainsRemove(settings, preferencesEditor, useApps, json1, SWAMPATTACK_BASE_MULTIPLAYER_DIFFICULTY, false, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, SWAMPATTACK_MIN_STEP_FOR_MULTIPLAYER, false, activity);

                putStringContainsRemove(settings, preferencesEditor, useApps, json1, SWAMPATTACK_DOWNLOAD_CONTENT_INDEX, false, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, SWAMPATTACK_ABTESTGROUP, false, activity);

                // getBoolean accepts a boolean or the strings "true" and "false"; any other value
                // throws and fails the whole download, as these lines are not guarded.
                if (json1.has(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE)) {
                    preferencesEditor.putBoolean(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE, json1.getBoolean(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE));
                } else if (settings.contains(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE)) {
                    preferencesEditor.remove(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE);
                }

                if (json1.has(SWAMPATTACK_CDN_DOWNLOAD_ALL)) {
                    preferencesEditor.putBoolean(SWAMPATTACK_CDN_DOWNLOAD_ALL, json1.getBoolean(SWAMPATTACK_CDN_DOWNLOAD_ALL));
                } else if (settings.contains(SWAMPATTACK_CDN_DOWNLOAD_ALL)) {
                    preferencesEditor.remove(SWAMPATTACK_CDN_DOWNLOAD_ALL);
                }

                if (json1.has(SWAMPATTACK_UPSELL)) {
                    preferencesEditor.putBoolean(SWAMPATTACK_UPSELL, json1.getBoolean(SWAMPATTACK_UPSELL));
                } else if (settings.contains(SWAMPATTACK_UPSELL)) {
                    preferencesEditor.remove(SWAMPATTACK_UPSELL);
                }

                if (json1.has(SWAMPATTACK_IAPENABLED)) {
                    preferencesEditor.putBoolean(SWAMPATTACK_IAPENABLED, json1.getBoolean(SWAMPATTACK_IAPENABLED));
                } else if (settings.contains(SWAMPATTACK_IAPENABLED)) {
                    preferencesEditor.remove(SWAMPATTACK_IAPENABLED);
                }

                if (json1.has(JIGTY_URL)) {
                    preferencesEditor.putString(JIGTY_URL,
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(json1, JIGTY_URL).toString());
                } else if (settings.contains(JIGTY_URL)) {
                    preferencesEditor.remove(JIGTY_URL);
                }

                // Rewritten through replaceApps2Maybe and removed when missing.
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, PUZZLES_DOWNLOAD_BASE_URL, true, activity);

                {
                    if (json1.has("fHC")) {
                        try {
                            // Each "fHC" value is stored under a key prefixed "fHC-"; if "fHC" is
                            // not an object the exception is printed and the stored values are
                            // left unchanged.
                            JSONObject fHC = json1.getJSONObject("fHC");
                            putStringContainsRemove(settings, preferencesEditor, useApps, fHC, "t", "fHC-t", true, activity);
                            putStringContainsRemove(settings, preferencesEditor, useApps, fHC, "nCT", "fHC-nCT", true, activity);
                            putStringContainsRemove(settings, preferencesEditor, useApps, fHC, "mS", "fHC-mS", true, activity);
                            putStringContainsRemove(settings, preferencesEditor, useApps, fHC, "d", "fHC-d", true, activity);
                            putStringContainsRemove(settings, preferencesEditor, useApps, fHC, "tS", "fHC-tS", true, activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (settings.contains("fHC-t")) {
                            preferencesEditor.remove("fHC-t");
                        }
                        if (settings.contains("fHC-nCT")) {
                            preferencesEditor.remove("fHC-nCT");
                        }
                        if (settings.contains("fHC-mS")) {
                            preferencesEditor.remove("fHC-mS");
                        }
                        if (settings.contains("fHC-d")) {
                            preferencesEditor.remove("fHC-d");
                        }
                        if (settings.contains("fHC-tS")) {
                            preferencesEditor.remove("fHC-tS");
                        }
                    }
                }
                {
                    if (json1.has("lRR")) {
                        try {
                            // Same scheme as "fHC", with keys prefixed "lRR-".
                            JSONObject lRR = json1.getJSONObject("lRR");
                            putStringContainsRemove(settings, preferencesEditor, useApps, lRR, "i", "lRR-i", true, activity);
                            putStringContainsRemove(settings, preferencesEditor, useApps, lRR, "u", "lRR-u", true, activity);
                            putStringContainsRemove(settings, preferencesEditor, useApps, lRR, "c", "lRR-c", true, activity);
                            putStringContainsRemove(settings, preferencesEditor, useApps, lRR, "r", "lRR-r", true, activity);
                            putStringContainsRemove(settings, preferencesEditor, useApps, lRR, "d", "lRR-d", true, activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (settings.contains("lRR-i")) {
                            preferencesEditor.remove("lRR-i");
                        }
                        if (settings.contains("lRR-u")) {
                            preferencesEditor.remove("lRR-u");
                        }
                        if (settings.contains("lRR-c")) {
                            preferencesEditor.remove("lRR-c");
                        }
                        if (settings.contains("lRR-r")) {
                            preferencesEditor.remove("lRR-r");
                        }
                        if (settings.contains("lRR-d")) {
                            preferencesEditor.remove("lRR-d");
                        }
                    }
                }
                { // Nine Lives campaign flag
                    if (json1.has("rB9L")) {
                        // Stored as given; isNineLivesCampaign treats only the exact text "true"
                        // as on.
                        preferencesEditor.putString("rB9L", json1.getString("rB9L"));
                    } else if (settings.contains("rB9L")) {
                        preferencesEditor.remove("rB9L");
                    }
                }
                { // new pixel format flag
                    if (json1.has("nPF")) {
                        // isNewPixelFormatEnabled reads this value with a default of "true" when
                        // it is missing.
                        preferencesEditor.putString("nPF", json1.getString("nPF"));
                    } else if (settings.contains("nPF")) {
                        preferencesEditor.remove("nPF");
                    }
                }
                if (json1.has(CANCEL_SUBSCRIPTION_KEY)) {
                    // Kept from earlier downloads when the key is missing.
                    preferencesEditor.putString(CANCEL_SUBSCRIPTION_KEY, json1.getString(CANCEL_SUBSCRIPTION_KEY));
                }
            } else {
                // Without "ext" only "extJsonString" is removed; the values stored one by one from
                // earlier "ext" sections remain.
                if (settings.contains("extJsonString")) {
                    preferencesEditor.remove("extJsonString");
                }
            }

            if (json.has("rewardTargetGames")) {
                preferencesEditor.putString("rewardTargetGames",
                        RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "rewardTargetGames").toString());
            } else if (settings.contains("rewardTargetGames")) {
                preferencesEditor.remove("rewardTargetGames");
            }

            if (json.has("sharingPromoText")) {
                String sharingPromoText = RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "sharingPromoText").toString();
                preferencesEditor.putString("sharingPromoText", sharingPromoText);
            }

            // These three bookkeeping values are written on every successful download;
            // handleUDIDchange may later overwrite "lastGridDownload" with its earlier value.
            preferencesEditor.putInt("gridDataVersion", Util.getVersionCode(activity));
            preferencesEditor.putBoolean("lastConnectivityWasWifi", Util.isWifi(activity));
            preferencesEditor.putLong("lastGridDownload", Long.valueOf(System.currentTimeMillis()).longValue());

            // Put video list json file on file system and update video gallery timestamp
            // in shared preferences.
            if (json.has(JSON_VIDEO_LIST)) {
                try {
                    // The video list goes to a file; its timestamp is updated only if storing the
                    // file succeeded.
                    Util.storeData(activity, JSON_VIDEO_LIST, json.getString(JSON_VIDEO_LIST));
                    preferencesEditor.putLong(PREFS_VIDEO_LIST_TIMESTAMP, System.currentTimeMillis());
                } catch (IOException e) {
                    // NOP
                }
            }
            Logger.debug("vgl: has video gallery list = " + json.has(JSON_VIDEO_LIST));
            // Read only for the log; it reflects the timestamp committed before this download,
            // since the editor has not been committed yet.
            SharedPreferences tempPrefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long vgTs = tempPrefs.getLong(PREFS_VIDEO_LIST_TIMESTAMP, 0);
            Logger.debug("vgl: vgTs = " + vgTs);

            // Each sharing list is stored as given and removed when missing.
            if (json.has(JSON_IMAGE_SHARING_LIST)) {
                preferencesEditor.putString(JSON_IMAGE_SHARING_LIST, json.getString(JSON_IMAGE_SHARING_LIST));
            } else if (settings.contains(JSON_IMAGE_SHARING_LIST)) {
                preferencesEditor.remove(JSON_IMAGE_SHARING_LIST);
            }

            if (json.has(JSON_VIDEO_SHARING_LIST)) {
                preferencesEditor.putString(JSON_VIDEO_SHARING_LIST, json.getString(JSON_VIDEO_SHARING_LIST));
            } else if (settings.contains(JSON_VIDEO_SHARING_LIST)) {
                preferencesEditor.remove(JSON_VIDEO_SHARING_LIST);
            }

            if (json.has(JSON_VIDEO_SENDING_LIST)) {
                preferencesEditor.putString(JSON_VIDEO_SENDING_LIST, json.getString(JSON_VIDEO_SENDING_LIST));
            } else if (settings.contains(JSON_VIDEO_SENDING_LIST)) {
                preferencesEditor.remove(JSON_VIDEO_SENDING_LIST);
            }

            if (json.has(JSON_LINK_SHARING_LIST)) {
                preferencesEditor.putString(JSON_LINK_SHARING_LIST, json.getString(JSON_LINK_SHARING_LIST));
            } else if (settings.contains(JSON_LINK_SHARING_LIST)) {
                preferencesEditor.remove(JSON_LINK_SHARING_LIST);
            }

            if (json.has(JSON_INVITE_SHARING_LIST)) {
                preferencesEditor.putString(JSON_INVITE_SHARING_LIST, json.getString(JSON_INVITE_SHARING_LIST));
            } else if (settings.contains(JSON_INVITE_SHARING_LIST)) {
                preferencesEditor.remove(JSON_INVITE_SHARING_LIST);
            }

            if (json.has(JSON_TOILET_PAPER_TEXTURE_LINK)) {
                preferencesEditor.putString(JSON_TOILET_PAPER_TEXTURE_LINK, json.getString(JSON_TOILET_PAPER_TEXTURE_LINK));
            } else if (settings.contains(JSON_TOILET_PAPER_TEXTURE_LINK)) {
                preferencesEditor.remove(JSON_TOILET_PAPER_TEXTURE_LINK);
            }

            // The info URLs and the age flags below are kept from earlier downloads when missing.
            if (json.has(JSON_INFO_SHOP_URL)) {
                preferencesEditor.putString(JSON_INFO_SHOP_URL, json.getString(JSON_INFO_SHOP_URL));
            }
            if (json.has(JSON_INFO_WEBSITE_URL)) {
                preferencesEditor.putString(JSON_INFO_WEBSITE_URL, json.getString(JSON_INFO_WEBSITE_URL));
            }

            if (json.has(JSON_AGE_SCREEN)) {
                preferencesEditor.putBoolean(JSON_AGE_SCREEN, json.getBoolean(JSON_AGE_SCREEN));
            }

            if (json.has(JSON_AGE_SCREEN_RECORDING)) {
                preferencesEditor.putBoolean(JSON_AGE_SCREEN_RECORDING, json.getBoolean(JSON_AGE_SCREEN_RECORDING));
            }

            if (json.has(JSON_AGE_OPT_IN)) {
                preferencesEditor.putBoolean(JSON_AGE_OPT_IN, json.getBoolean(JSON_AGE_OPT_IN));
            }

            if (json.has(JSON_ACTIVE_EVENT_GROUPS)) {
                preferencesEditor.putString(JSON_ACTIVE_EVENT_GROUPS,
                        RESTClient.JSONArrayOrJSONObjectToJSONArray(json, JSON_ACTIVE_EVENT_GROUPS).toString());
            }

            // Each error-report flag is stored when present and removed when missing; without "cR"
            // all three are removed.
            if (json.has("cR")) {
                JSONObject json1 = json.getJSONObject("cR");
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, SEND_ERROR_REPORT_ENABLED, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, SEND_ANR_REPORT_ENABLED, activity);
                putStringContainsRemove(settings, preferencesEditor, useApps, json1, SEND_NON_FATAL_REPORT_ENABLED, activity);
            } else {
                if (settings.contains(SEND_ERROR_REPORT_ENABLED)) {
                    preferencesEditor.remove(SEND_ERROR_REPORT_ENABLED);
                }
                if (settings.contains(SEND_ANR_REPORT_ENABLED)) {
                    preferencesEditor.remove(SEND_ANR_REPORT_ENABLED);
                }
                if (settings.contains(SEND_NON_FATAL_REPORT_ENABLED)) {
                    preferencesEditor.remove(SEND_NON_FATAL_REPORT_ENABLED);
                }
            }

            try {
                // The PREFS_FB values are refreshed only when the stored age gate is passed,
                // through their own editor committed here; any failure is logged without failing
                // the download.
                if (AgeGateInfo.getStoredAgeGatePassed(activity)) {
                    SharedPreferences settingsFb = activity.getSharedPreferences(PREFS_FB, Context.MODE_PRIVATE);
                    SharedPreferences.Editor preferencesEditorFb = settingsFb.edit();

                    if (json.has("uD")) {
                        JSONObject json1 = json.getJSONObject("uD");
                        putStringContainsRemove(settingsFb, preferencesEditorFb, useApps, json1, "aR", activity);
                        putStringContainsRemove(settingsFb, preferencesEditorFb, useApps, json1, "g", activity);
                    } else {
                        if (settingsFb.contains("aR")) {
                            preferencesEditorFb.remove("aR");
                        }
                        if (settingsFb.contains("g")) {
                            preferencesEditorFb.remove("g");
                        }
                    }

                    preferencesEditorFb.commit();
                }
            } catch (Exception fbExc) {
                Log.w(TAG, fbExc.getMessage(), fbExc);
            }

            // Removes any preference entry under FILE_JSON_RESPONSE, since the response is kept in
            // a file of that name.
            if (settings.contains(FILE_JSON_RESPONSE)) {
                preferencesEditor.remove(FILE_JSON_RESPONSE);
            }

            // The full response is saved under two file names; periodicAdListDownloadMaybe parses
            // FILE_JSON_RESPONSE and uses its modification time.
            Util.storeData(activity, FILE_JSON_RESPONSE, json.toString());
            Util.storeData(activity, FILE_JSON_RESPONSE_UNITY, json.toString());

            // All preference edits above become persistent here at once, and synchronously; an
            // exception before this line leaves none of them saved.
            preferencesEditor.commit();

            // Runs after the commit, so the values it restores replace those just written.
            boolean isUDIDchanged = handleUDIDchange(activity, json, lastGridDownload, newsTs, oldIds);
            if (isUDIDchanged) {
                again = true;
            }

            // The wheel rewards are stored in their own file and only when both values are
            // present.
            if (json.has("wheelRewardNormal") && json.has("wheelRewardPush")) {
                SharedPreferences.Editor preferencesEditor2 = activity.getSharedPreferences(
                        PREFS_WHEEL, Context.MODE_PRIVATE).edit();
                preferencesEditor2.putString(JSON_WHEEL_REWARD_NORMAL, json.getString(JSON_WHEEL_REWARD_NORMAL));
                preferencesEditor2.putString(JSON_WHEEL_REWARD_PUSH, json.getString(JSON_WHEEL_REWARD_PUSH));
                preferencesEditor2.commit();
            }

            isDownloading = false;
            // Fires gridSetup.downloadFinished on the first successful round, even when a repeat
            // round follows.
            afterDownload.run();

            // When a repeat round follows, the analytics, UI callback, image downloads and
            // connectivity test are left for that round.
            if (!again) {
                bqTracker.onGridLoad();

                if (onGridDownloadedCallback != null) {
                    final boolean firstInstall = json.optBoolean("firstInstall");
                    if (activity instanceof Activity) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // If the badge was shown for the same timestamp it now carries,
                                // the badge is cleared. Example: timestamp "5" and shown "5"
                                // clears it; a new timestamp "6" with shown "5" keeps it.
                                SharedPreferences vgSharedPreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                                String videoGalleryBadgeTimestamp = vgSharedPreferences.getString(PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP, "");
                                String videoGalleryBadgeShownTimestamp = vgSharedPreferences.getString(PREFS_VIDEO_GALLERY_BADGE_SHOWN_TIMESTAMP, "");
                                if (!videoGalleryBadgeShownTimestamp.equals("")) {
                                    // if badge was already shown and video gallery was not recently updated, then remove the badge otherwise keep it
                                    if (videoGalleryBadgeShownTimestamp.equals(videoGalleryBadgeTimestamp)) {
                                        vgSharedPreferences.edit().putString(PREFS_VIDEO_GALLERY_BADGE, "").commit();
                                    }
                                }
                                // Runs on the UI thread after the badge check, with the response's
                                // "firstInstall" flag (false when absent).
                                onGridDownloadedCallback.onGridDownloaded(firstInstall, gotPushNotification);
                            }
                        });
                    }
                }
                for (String url : imgsToDownload) {
                    // Images already loadable are skipped; otherwise the download is tried, and
                    // tried once more if the first try returns null.
                    if (Util.loadImage(activity, new URL(url)) == null) {
                        if (Util.downloadToFile(activity, new URL(url)) == null) {
                            Util.downloadToFile(activity, new URL(url));
                        }
                    }
                }

                // Starts the optional connectivity probes; the probes run on their own thread.
                doConnectivityTesting(activity, json);
            }
        } catch (final Exception e) {
            final HashMap<String, String> extra = new HashMap<>();
            // The report carries the full response text, or "null" when no response was received.
            extra.put("json_from_grid", String.valueOf(json));
            NonFatalReporting.postNonFatalException(e, extra);
            Log.w(TAG, e.getMessage(), e);
            // The error callback runs on the UI thread with the exception message, which may be
            // null.
            if (onGridErrorCallback != null) {
                if (activity instanceof Activity) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            onGridErrorCallback.onGridError(e.getMessage());
                        }
                    });
                }
            }
        } finally {
            // Runs on success and on failure, but after the early uid-missing return it does not
            // run. When a repeat round follows, the grid button and the provider reload are left
            // for that round.
            isDownloading = false;
            if (!again) {
                if (gridSetup != null) {
                    gridSetup.showGridButton();
                }

                setupAdProviders(adProvidersCallback, activity, true);
                setupVideoAdProviders(videoAdProvidersCallback, activity, true);
            }
        }

        // True only when handleUDIDchange applied a new uid and no exception came after it.
        return again;
    }

    /**
     * When the response carries "generatedUid", puts back the "lastGridDownload" and "newsTs"
     * values from before this download, so the repeat request is built as if this round had not
     * happened. It then stores the new uid and logs both old ids. It returns true only if all of
     * that finished without a JSONException.
     */
    private static boolean handleUDIDchange(Activity context, JSONObject json, long lastGridDownload, long newsTs, Pair<String, String> oldIds) {
        boolean isSucessfull = false;
        try {
            if (json.has("generatedUid")) {
                logPromoNewsBqEvent(context, "uid-change", null, null);

                SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor preferencesEditor = settings.edit();

                preferencesEditor.putLong("lastGridDownload", lastGridDownload);
                preferencesEditor.putLong("newsTs", newsTs);
                preferencesEditor.commit();

                Logger.debug("==UID== Setting UID from grid: " + json.getString("generatedUid"));
                FunNetworks.setUID(context, json.getString("generatedUid"));

                BigQueryEvent.Builder bqEvent = new BigQueryEvent.Builder("generated-id", "device-id");
                // The event's elapsed time is the gts value, which may be null when unknown.
                bqEvent.setElapsedTime(getGts(context));
                bqEvent.setP1(oldIds.first);
                bqEvent.setP2(oldIds.second);
                bqTracker.addEvent(bqEvent.build(context), true);
                bqTracker.sendEventsToBackend(true, true);
                isSucessfull = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isSucessfull;
    }

    /**
     * Stores under the JSON key itself, without URL rewriting.
     */
    private static boolean putString(SharedPreferences.Editor preferencesEditor, String useApps, JSONObject json, String name, Context context) {
        return putString(preferencesEditor, useApps, json, name, name, false, context);
    }

    private static boolean putString(SharedPreferences.Editor preferencesEditor, String useApps, JSONObject json, String name, boolean replaceApps2, Context context) {
        return putString(preferencesEditor, useApps, json, name, name, replaceApps2, context);
    }

    /**
     * Returns true only when the key exists and its value could be read. getString turns numbers
     * and booleans into text, e.g. {"iapFreeOffersCount": 3} stores "3". A missing key leaves any
     * stored value alone.
     */
    private static boolean putString(SharedPreferences.Editor preferencesEditor, String useApps, JSONObject json, String name, String prefKey, boolean replaceApps2, Context context) {
        boolean result = false;
        boolean has = json.has(name);
        try {
            if (has) {
                Log.d(TAG, "putString(): " + name + " = " + json.getString(name));
                if (replaceApps2) {
                    preferencesEditor.putString(prefKey, FunNetworks.replaceApps2Maybe(json.getString(name), useApps, context));
                } else {
                    preferencesEditor.putString(prefKey, json.getString(name));
                }
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void putStringContainsRemove(SharedPreferences settings, SharedPreferences.Editor preferencesEditor, String useApps, JSONObject json, String name, Context context) {
        putStringContainsRemove(settings, preferencesEditor, useApps, json, name, name, false, context);
    }

    private static void putStringContainsRemove(SharedPreferences settings, SharedPreferences.Editor preferencesEditor, String useApps, JSONObject json, String name, boolean replaceApps2, Context context) {
        putStringContainsRemove(settings, preferencesEditor, useApps, json, name, name, replaceApps2, context);
    }

    /**
     * Like putString, but removes the preference when the key is missing or its value can't be
     * read, so stale values don't outlive the response.
     */
    private static void putStringContainsRemove(SharedPreferences settings, SharedPreferences.Editor preferencesEditor, String useApps, JSONObject json, String name, String prefKey, boolean replaceApps2, Context context) {
        if (!putString(preferencesEditor, useApps, json, name, prefKey, replaceApps2, context)) {
            if (settings.contains(prefKey)) {
                preferencesEditor.remove(prefKey);
            }
        }
    }

    /**
     * Has two modes. With update false it only answers: true when at least 18 hours have passed
     * since "gridShownTimestamp"; never shown means 0, so true. Example: shown at T, asked at T +
     * 17 h gives false, at T + 18 h gives true. With update true it records now and returns false.
     */
    public static boolean showFreeGridAtStartup(Context c, boolean update) {
        boolean result = false;
        SharedPreferences settings = c.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (!update) {
            long now = System.currentTimeMillis();
            long gridShownTimestamp = settings.getLong("gridShownTimestamp", 0);
            if (now - gridShownTimestamp >= GRID_SHOW_INTERVAL_MILLIS) {
                result = true;
            }
        } else {
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("gridShownTimestamp", System.currentTimeMillis());
            editor.commit();
        }
        return result;
    }

    // grid and update info integrity check
    public boolean isGridIntegrityOK() {
        // Recomputes each stored hash from the value plus the current UDID. The result is false
        // when a value exists but its hash is missing or differs; a missing value passes. A
        // changed UDID also makes both checks fail.
        boolean ok = true;

        {
            // check iapuPacks
            SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String iapuPacks = prefs.getString(IAPU_PACKS, null);
            String iapuPacksH = prefs.getString("iapuPacksH", null);

            if (iapuPacks != null) {
                String newIapuPacksH = Util.SHA1(iapuPacks + Util.getUDID(activity, false));
                if (iapuPacksH != null) {
                    if (!newIapuPacksH.equals(iapuPacksH)) {
                        ok = false;
                    }
                } else {
                    ok = false;
                }
            }
        }

        {
            // check addOns
            String addOns = null;
            String addOnsH = null;

            // If reading a file fails the error is logged and the value stays null, so that check
            // passes.
            try {
                addOns = Util.retrieveData(activity, JSON_ADDON_LIST);
                addOnsH = Util.retrieveData(activity, JSON_ADDON_LIST + "H");
            } catch (IOException e) {
                Log.e(TAG, "" + e, e);
            }

            if (addOns != null) {
                String newAddOnsH = Util.SHA1(addOns + Util.getUDID(activity, false));
                if (addOnsH != null) {
                    if (!newAddOnsH.equals(addOnsH)) {
                        ok = false;
                    }
                } else {
                    ok = false;
                }
            }
        }

        return ok;
    }

    public OnGridReadyCallback getOnGridReadyCallback() {
        return onGridReadyCallback;
    }

    public void setOnGridReadyCallback(OnGridReadyCallback onGridReadyCallback) {
        this.onGridReadyCallback = onGridReadyCallback;
    }

    public void setOnVideoGalleryReadyCallback(OnVideoGalleryReadyCallback onVideoGalleryReadyCallback) {
        this.onVideoGalleryReadyCallback = onVideoGalleryReadyCallback;
    }

    public void setOnGridDownloadedCallback(OnGridDownloadedCallback onGridDownloadedCallback) {
        this.onGridDownloadedCallback = onGridDownloadedCallback;
    }

    public void setOnGridErrorCallback(OnGridErrorCallback onGridErrorCallback) {
        this.onGridErrorCallback = onGridErrorCallback;
    }

    public GridSetup getGridSetup() {
        return gridSetup;
    }

    /**
     * Reports the static flag, true only while a download round with a uid is between its start
     * and its finally block.
     */
    public static boolean isDownloading() {
        return isDownloading;
    }

    public String getUpdateUrl(boolean clear) {
        return getUpdateUrl(activity, clear);
    }

    /**
     * A pending privacy update takes priority and returns its URL. With clear it is marked shown
     * for its version, e.g. version "3" sets "privacyShown3", so isPrivacyUpdate turns false until
     * a new version id arrives. Otherwise the URL stored under the current version's key is
     * returned and, with clear, removed.
     */
    public static String getUpdateUrl(Context c, boolean clear) {
        String result = null;
        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (isPrivacyUpdate(c)) {
            if (clear) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("privacyShown" + prefs.getString("privacyUpdateVersion", ""), true);
                editor.commit();
            }
            result = prefs.getString("privacyUpdateUrl", null);
        } else {
            String key = "updateUrl" + Util.getVersionCode(c);
            result = prefs.getString(key, null);
            if (clear) {
                SharedPreferences.Editor editor = prefs.edit();
                if (prefs.contains(key)) {
                    editor.remove(key);
                }
                editor.commit();
            }
        }
        return result;
    }

    /**
     * True only for the exact stored text "true"; a missing value counts as "false".
     */
    public static boolean isNineLivesCampaign(Context context) {
        String nineLives = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("rB9L", "false");
        if (nineLives.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A missing value counts as "true", so the flag is on unless the response set another value.
     */
    public static boolean isNewPixelFormatEnabled(Context context) {
        String isPixelFormatEnabled = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("nPF", "true");
        if (isPixelFormatEnabled.equals("true")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the stored "bP" text from the grid section, or "NORMAL" when none is stored.
     */
    public static String getABTestingConfiguration(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("bP", "NORMAL");
    }

    /**
     * While a privacy update is pending its title replaces the app update title.
     */
    public static String getUpdateTitle(Context context) {
        String result = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!isPrivacyUpdate(context)) {
            result = sharedPreferences.getString("updateTitle", null);

        } else {
            result = sharedPreferences.getString("privacyUpdateTitle", null);
        }
        return result;
    }

    /**
     * No action while a privacy update is pending.
     */
    public static String getUpdateAction(Context context) {
        String result = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!isPrivacyUpdate(context)) {
            result = sharedPreferences.getString("updateAction", null);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * While a privacy update is pending the icon is the literal "icon" instead of the stored one.
     */
    public static String getUpdateIcon(Context context) {
        String result = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!isPrivacyUpdate(context)) {
            result = sharedPreferences.getString("updateIcon", null);
        } else {
            result = "icon";
        }
        return result;
    }

    /**
     * Needs all three privacy keys and no "privacyShown" flag for the stored version; e.g. version
     * "3" with "privacyShown3" true gives false.
     */
    public static boolean isPrivacyUpdate(Context context) {
        boolean result = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences.contains("privacyUpdateVersion") && sharedPreferences.contains("privacyUpdateTitle")
                && sharedPreferences.contains("privacyUpdateUrl")) {
            result = !sharedPreferences.getBoolean("privacyShown" + sharedPreferences.getString("privacyUpdateVersion", ""), false);
        }
        return result;
    }

    public static String getGridHtmlUrl(Context activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sharedPreferences.getString("gridHtmlUrl", null);
    }

    public static String getShopHtmlUrl(Context activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sharedPreferences.getString("buttonShopUrl", null);
    }

    /**
     * Looks up a text by list name and id in the stored "sharingPromoText" array, with fallbacks:
     * a missing id retries the same list with "default" (remembering the id in oldId); when that
     * also misses, the "default" list is tried with oldId; a missing list retries the "default"
     * list with the same id. Any exception, including no stored array, returns " ". The "default"
     * list ends the chain: for it, the retry with oldId is skipped.
     */
    public static String getPromoSharingText(Activity activity, String list, String id, Object... params) {
        String fallback = " ";
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray spt = new JSONArray(prefs.getString("sharingPromoText", null));
            JSONObject listObj = RESTClient.findJSONObjectWithId(spt, "name", list);
            if (listObj != null) {
                JSONObject textObj = RESTClient.findJSONObjectWithId(RESTClient.JSONArrayOrJSONObjectToJSONArray(listObj, "list"), "id", id);
                if (textObj != null) {
                    String text = textObj.getString("text");
                    // A text with "%s" is formatted only when the number of placeholders equals
                    // the number of params, e.g. "Hi %s from %s" with two params; with one param
                    // the result stays " ". With no params the raw text, placeholders included, is
                    // returned.
                    if (text.contains("%s") && params != null && params.length != 0) {
                        // Placeholder count is pieces minus one; the -1 limit keeps empty trailing
                        // pieces, so "a%sb%s" splits into ["a", "b", ""] giving 2.
                        if (params != null && params.length > 0 && text.split("%s", -1).length - 1 == params.length) {
                            fallback = String.format(text, params);
                        }
                    } else {
                        fallback = text;
                    }
                } else if (!id.equals("default")) {
                    oldId = id;
                    fallback = getPromoSharingText(activity, list, "default", params);
                } else if (!oldId.equals("default") && !list.equals("default")) {
                    fallback = getPromoSharingText(activity, "default", oldId, params);
                }
            } else {
                if (!list.equals("default")) {
                    fallback = getPromoSharingText(activity, "default", id, params);
                }
            }
        } catch (Exception e) {
            // failure falls back
        }
        return fallback;
    }

    /**
     * Short form without force.
     */
    public static void periodicAdListDownloadMaybe(final Runnable callback, final Activity ctx) {
        periodicAdListDownloadMaybe(callback, ctx, false);
    }

    /**
     * Refreshes ad-provider lists from the server when the stored grid response is older than its
     * "adProvidersRefreshInMinutes" (60 when missing); a negative value turns this off, and force
     * sets it to 0 so both freshness checks fail and a fetch starts. The result is saved as
     * "periodicAdResponse" and the callback runs on the pool thread, not the UI thread. Example:
     * 60 minutes is 3,600,000 ms, so a response file written 30 minutes ago is still fresh.
     */
    public static void periodicAdListDownloadMaybe(final Runnable callback, final Activity ctx, final boolean force) {
        try {
            final JSONResponse jsonResponse = Util.JSONToObj(ctx, FILE_JSON_RESPONSE, JSONResponse.class);
            Logger.debug("==1010==", "adProvidersRefreshInMinutes = " + jsonResponse.ad.adProvidersRefreshInMinutes);
            if (force) {
                jsonResponse.ad.adProvidersRefreshInMinutes = 0;
            }

            if (!(jsonResponse.ad.adProvidersRefreshInMinutes < 0)) {
                final long now = System.currentTimeMillis();
                final long gridLastModified = Util.lastModifiedData(ctx, FILE_JSON_RESPONSE);
                if (now - gridLastModified < jsonResponse.ad.adProvidersRefreshInMinutes * 60 * 1000) {
                    Logger.debug("==1010==", "grid still fresh");
                } else {
                    periodicAdListFetchPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug("==1010==", "fetching ad list");
                            // Checked again on the pool thread, so a fetch that finished while
                            // this task waited in the queue stops another one.
                            long periodicLastModified = Util.lastModifiedData(ctx, "periodicAdResponse");
                            if ((now - periodicLastModified) < (jsonResponse.ad.adProvidersRefreshInMinutes * 60 * 1000)) {
                                Logger.debug("==1010==", "periodic still fresh");
                            } else {
                                final SharedPreferences settings = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                                long lastGridDownload = settings.getLong("lastGridDownload", 0);
                                long newsTs = settings.getLong("newsTs", 0);

                                String url = FunNetworks.getGridUrl(lastGridDownload, newsTs, FunNetworks.getBaseUrl(ctx), ctx, false, false, null);
                                Logger.debug("==1010==", "+ url = " + url);
                                // The grid URL is reused with its path segment swapped, and the
                                // request is sent as a GET with no body.
                                url = url.replace("/rest/talkingFriends/", "/rest/ads/providers/");
                                Logger.debug("==1010==", "- url = " + url);
                                try {
                                    JSONObject json = RESTClient.getJSONObject(url, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(), false);
                                    if (json != null) {
                                        Logger.debug("==1010==", "content = " + json);
                                        Util.storeData(ctx, "periodicAdResponse", json.toString());
                                        callback.run();
                                    }
                                } catch (Exception e) {
                                    Logger.debug("==1010==", "" + e, e);
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // NOP
        }
    }

    /**
     * Shape for the saved "periodicAdResponse" data; the field names match its JSON keys, and both
     * lists start empty.
     */
    public static class PeriodicAdResponse implements NonObfuscatable {
        public List<String> adProviderPriority = new ArrayList<>();
        public List<String> fullPageAdProviders = new ArrayList<>();
    }

    /**
     * Only the "ad" part of the stored response is read here; missing keys keep the defaults, e.g.
     * a 60-minute refresh interval.
     */
    public static class JSONResponse implements NonObfuscatable {
        public Ad ad = new Ad();

        public static class Ad implements NonObfuscatable {
            public float adProvidersRefreshInMinutes = 60;
            public String adListDownloadUrl;
        }
    }

    public static BigQueryTracker getBigQueryTracker() {
        return bqTracker;
    }

    public static void setBigQueryTracker(BigQueryTracker tracker) {
        bqTracker = tracker;
    }

    /**
     * Returns the cached value, otherwise loads the stored one; a stored value that is absent or
     * negative gives null, and then each later call reads preferences again.
     */
    public static Long getGts(Context context) {
        if (gts != null) {
            return gts;
        } else {
            setGts(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(PREFS_JSON_GTS, -1));
            return gts;
        }
    }

    /**
     * Negative values mean unknown and are cached as null.
     */
    private static void setGts(Long newGts) {
        gts = newGts < 0 ? null : newGts;
    }

    private static void logPromoNewsBqEvent(Context context, String eid, String p2, String p5) {
        logPromoNewsBqEvent(context, eid, p2, p5, false, false, false);
    }

    /**
     * Logs a "promo-news" event and asks the tracker to send. It does nothing when FunNetworks.plv
     * is null, and throws a NullPointerException when no tracker was set. The three flags pass
     * straight to addEvent and sendEventsToBackend.
     */
    private static void logPromoNewsBqEvent(Context context, String eid, String p2, String p5, boolean forceAdd, boolean forceNotEnough, boolean forceNoGrid) {
        if (FunNetworks.plv == null) {
            Logger.debug("BigQuery", "Not adding event since this app is not using the new grid: gId = promo-news, eId = " + eid);
            return;
        }

        if (bqTracker == null) {
            throw new NullPointerException("bqTracker not set! Set bqTracker via GridManager.setBigQueryTracker() before doing anything with GridManager!");
        }
        BigQueryEvent.Builder bqEvent = new BigQueryEvent.Builder(BQ_EVENT_GID_PROMO_NEWS, eid);
        bqEvent.setElapsedTime(getGts(context));
        bqEvent.setP2(p2);
        bqEvent.setP5(p5);
        bqTracker.addEvent(bqEvent.build(context), forceAdd);
        bqTracker.sendEventsToBackend(forceNotEnough, forceNoGrid);
    }

    /**
     * Only when online and the response has a non-empty "cT.us" array, fetches each URL once with
     * a GET on a new thread and logs one "connectivity" event. Each result looks like {"u": url,
     * "r": "OK", "rT": 120}; "r" holds the error text or the exception message instead of "OK" on
     * failure, and "rT" is the time taken in ms.
     */
    private static void doConnectivityTesting(final Context c, JSONObject json) {
        if (Util.isOnline(c)) {
            try {
                if (json.has("cT")) {
                    JSONObject cT = json.getJSONObject("cT");
                    if (cT.has("us")) {
                        final JSONArray urls = cT.getJSONArray("us");
                        if (urls.length() != 0) {
                            new Thread() {
                                @Override
                                public void run() {
                                    JSONArray results = new JSONArray();
                                    for (int i = 0; i < urls.length(); i++) {
                                        String url = null;
                                        try {
                                            url = urls.getString(i);
                                        } catch (Exception e) {
                                        }

                                        long start = System.currentTimeMillis();
                                        String status;
                                        try {
                                            StringBuilder sb = new StringBuilder();
                                            String response = RESTClient.getString(url, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), sb, false, null, true);
                                            if (response != null) {
                                                status = "OK";
                                            } else {
                                                status = sb.toString();
                                            }
                                        } catch (Exception e) {
                                            status = e.getMessage();
                                        }
                                        long rT = System.currentTimeMillis() - start;

                                        JSONObject result = new JSONObject();
                                        try {
                                            result.put("u", url);
                                            result.put("r", status);
                                            result.put("rT", rT);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        results.put(result);
                                    }

                                    BigQueryEvent.Builder bqEvent = new BigQueryEvent.Builder("connectivity", "connectivity");
                                    bqEvent.setCustomData(results.toString());
                                    bqTracker.addEvent(bqEvent.build(c));
                                    bqTracker.sendEventsToBackend(true);
                                }
                            }.start();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static "sDL" object kept from a response; downloadGridData reads it for the URL overrides.
     */
    private static JSONObject SDLjson;

    /**
     * Base of every request body; downloadGridData copies it before adding its own keys.
     */
    private static JSONObject customPostJSON = new JSONObject();
    /**
     * False from the start of each download until a response is in hand, and stays false if none
     * was received.
     */
    private static boolean gridSuccess;

    /**
     * Sets the extra body content, with null becoming an empty object. It is persisted through
     * Util.saveCustomPostJSON only after a successful download; otherwise an empty string is
     * saved.
     */
    public static void setCustomPostJSON(Context context, JSONObject obj) {
        if (obj != null) {
            customPostJSON = obj;
        } else {
            customPostJSON = new JSONObject();
        }

        if (gridSuccess) {
            Util.saveCustomPostJSON(context, customPostJSON.toString());
        } else {
            Util.saveCustomPostJSON(context, "");
        }
    }

    /**
     * Shortens a stack trace for the BigQuery error event. It keeps the "com.ixtenix" frames plus
     * one frame of context on each side, each on its own line. Any failure while stripping
     * replaces the text with a short error note.
     */
    private static String getGridParseError(Exception e) {
        //Standard error message is very long, shorten it up to meaningful stack trace
        String msg = "";
        StackTraceElement[] trace = e.getStackTrace();
        // Index of the last matching frame; it stays 0 when none matches.
        int o7TraceElement = 0;

        //Collect the "com.ixtenix" frames of the stack trace
        try {
            for (int i = 0; i < trace.length; i++) {
                if (trace[i].toString().startsWith("com.ixtenix")) {
                    // Add one line before first "com.ixtenix" line
                    if ((o7TraceElement == 0) && (o7TraceElement < i)) {
                        // Runs only on the first match at an index above 0, so i - 1 is always
                        // valid. Example: frames [X, P1, Y, P2, Z] where P1 and P2 match give X,
                        // P1, P2, Z, and Y is skipped.
                        msg += "\n ".concat(trace[i - 1].toString());
                    }
                    o7TraceElement = i;
                    msg += "\n ".concat(trace[i].toString());

                }
            }

            // Add one line after last "com.ixtenix" line
            if ((o7TraceElement + 1) < trace.length) {
                // With no match the index is still 0, so only the frame at index 1 is added, when
                // one exists.
                msg += "\n ".concat(trace[o7TraceElement + 1].toString());
            }

        } catch (Exception inner) {
            msg = " Error stripping stack trace: " + inner.toString();
        }

        return msg;
    }

    /**
     * JSON_ADDON_LIST is a file name, not a preference key; its hash lives in the file of the same
     * name with "H" appended.
     */
    public static final String JSON_ADDON_LIST = "grid.addOnList";
    public static final String JSON_ADDON_CATEGORY_LIST = "grid.addOnCategoryList";
    public static final String JSON_ADDON_LIMIT = "addonLimit";
    public static final String JSON_ADDON_SHOW_CATEGORIES = "storeInventory.showCategories";
    public static final String JSON_ADDON_ADDITIONAL_BACKGROUNDS = "additionalBackgrounds";
    public static final String JSON_ADDON_DLBASEURL = "dlBaseUrl";
    public static final String JSON_ADDON_WITHDRAWN_LIST = "addonWithdrawnList";
    public static final String JSON_NEW_LIST = "newList";
    public static final String JSON_TOP_LIST = "topList";
    public static final String JSON_BALANCE_AND_STOCK = "balanceAndStock";

    public static final String JSON_VIDEO_LIST = "videoLists";

    public static final String JSON_GA_sRGA = "sRGA";

    public static final String JSON_REPORTING_ID = "reportingId";
    public static final String JSON_REWARDED_PUSH_REQUEST = "rewardedPushRequest";
    public static final String JSON_WHEEL_REWARD_NORMAL = "wheelRewardNormal";
    public static final String JSON_WHEEL_REWARD_PUSH = "wheelRewardPush";

    public static final String JSON_INFO_SHOP_URL = "infoShopUrl";
    public static final String JSON_INFO_WEBSITE_URL = "infoWebsiteUrl";

    /**
     * These four arrays pick the helper for each top-level key: the first two use putString (kept
     * when missing), the last two putStringContainsRemove (removed when missing); the Apps arrays
     * also rewrite values through replaceApps2Maybe.
     */
    protected static String[] gridPutStringParams = {"promoVideoText", "sendFbFormat", "sendSmsFormat", "renrenPageId", "assetsURLPrefix", "iapFreeOffersCount", "reportingId"};
    protected static String[] gridPutStringParamsApps = {"pnp"};
    protected static String[] gridPutStringContainsRemoveParams = {"subscriptionEmail", "subscribed", "musicVideoName", "musicVideoTitle", "subscribedPush", "videoGalleryMaxAge",
            "videoGalleryBadge", "videoGalleryBadgeTimestamp", "rewardedPushRequest", "generatedUdid", "generatedUid", "videoButtonBadge"};
    /**
     * The GridManager constants used here are compile-time strings, so using them above their
     * declarations is allowed.
     */
    protected static String[] gridPutStringContainsRemoveParamsApps2 = {"aboutFBUrl", "aboutTWUrl", "promoVideoUrl", "promoVideoClickUrl", "promoVideoImpressionUrl",
            "fblIAP", "gridHtmlUrl", "musicVideoBuyUrl", "musicVideoFullVersionUrl", "musicVideoUrl", "musicVideoBuyLabel",
            "reportingUrl", "rateAppUrl", "videoGalleryHtmlUrl", "buttonShopUrl", GridManager.PREFS_VIDEO_GALLERY_REDIRECT_URL, GridManager.PREFS_VIDEO_GALLERY_REDIRECT_URL_CHILD_UNSAFE};

    // Grid item
    public static final String JSON_VIDEO_SHARING_LIST = "androidVideoShare";
    public static final String JSON_VIDEO_SENDING_LIST = "androidVideoSend";
    public static final String JSON_LINK_SHARING_LIST = "androidLinkShare";
    public static final String JSON_IMAGE_SHARING_LIST = "androidImageShare";

    public static final String JSON_INVITE_SHARING_LIST = "androidInviteShare";
    public static final String JSON_TOILET_PAPER_TEXTURE_LINK = "tissueBackgroundUrl";
    public static final String JSON_PROMO_VIDEOS = "promoVideos";
    public static final String CLIMBER_PRICES = "climberPrices";
    public static final String GROOVERACER_PACKS_ON_SALE = "packsOnSale";
    public static final String GROOVERACER_BUNDLE = "bundleOffers";
    public static final String SWAMPATTACK_SPECIAL_OFFERS = "specialOffers";
    public static final String SWAMPATTACK_MAX_REWARDED_ADS = "maxRewardedAds";
    public static final String SWAMPATTACK_REWARDED_ADS_TIME_FRAME_IN_SEC = "rewardedAdsTimeFrameInSec";
    public static final String SWAMPATTACK_BASE_MULTIPLAYER_DIFFICULTY = "bMD";
    public static final String SWAMPATTACK_MIN_STEP_FOR_MULTIPLAYER = "mSFM";
    public static final String SWAMPATTACK_DOWNLOAD_CONTENT_INDEX = "dCI";
    public static final String SWAMPATTACK_ABTESTGROUP = "lRC";
    public static final String SWAMPATTACK_IAPENABLED = "iD";
    public static final String SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE = "cDAv";
    public static final String SWAMPATTACK_CDN_DOWNLOAD_ALL = "cDA";
    public static final String SWAMPATTACK_UPSELL = "iUE";
    public static final String PUZZLES_BUNDLE_PACKS = "bundleSpecialOffers";

    /**
     * File names for the full response; downloadGridData writes both and
     * periodicAdListDownloadMaybe reads the first.
     */
    public static final String FILE_JSON_RESPONSE = "jsonResponse";
    public static final String FILE_JSON_RESPONSE_UNITY = "jsonResponseUnity";

    // Videos
    public static final String PREFS_VIDEO_LIST_TIMESTAMP = "prefs_vgTs";

    public static final String JSON_AGE_SCREEN = "ageScreen";
    public static final String JSON_AGE_SCREEN_RECORDING = "asrEnabled";
    public static final String JSON_AGE_OPT_IN = "adsAgeGateOptIn";

    /**
     * Keys used by the badge check on the UI thread after a download: the badge is cleared when
     * its timestamp equals the shown one.
     */
    public static final String PREFS_VIDEO_GALLERY_BADGE = "videoGalleryBadge";
    public static final String PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP = "videoGalleryBadgeTimestamp";
    public static final String PREFS_VIDEO_GALLERY_BADGE_SHOWN_TIMESTAMP = "videoGalleryBadgeShownTimestamp";

    /**
     * Both redirect keys are in the rewritten, removed-when-missing array above.
     */
    public static final String PREFS_VIDEO_GALLERY_REDIRECT_URL = "videoGalleryRedirectUrl";
    public static final String PREFS_VIDEO_GALLERY_REDIRECT_URL_CHILD_UNSAFE = "vGRUCS";

    public static final String EXTERNAL_GAMES = "externalGames";

    public static final String JSON_MESSENGERBASE_URL_OVERRIDE_PREF = "messengerbaseUrlOverride";
    public static final String JSON_EVENTS_URL_OVERRIDE_PREF = "eventsUrlOverride";
    public static final String JSON_APPBASE_URL_OVERRIDE_PREF = "appbaseUrlOverride";

    /**
     * Read from the "pC" section and stored under the same key only when present.
     */
    public static final String PRIVACY_POLICY_URL = "pPU";

    public static final String CANCEL_SUBSCRIPTION_KEY = "sTC";

    public static final String ERROR_REPORT = "cR";
    public static final String SEND_ERROR_REPORT_ENABLED = "eE";
    public static final String SEND_ANR_REPORT_ENABLED = "aNRE";
    public static final String SEND_NON_FATAL_REPORT_ENABLED = "nFTE";
    public static final String USER_COUNTRY_CODE = "cC";
    /**
     * Same text as the key checked in the "pC" section, so that check and this constant refer to
     * one value.
     */
    public static final String COUTRY_CODE_OVERRIDE = "sCCO";
    public static final String COUNTRY_CODE_USER_OVERRIDE = "ccUserOverride";

    public interface OnGridReadyCallback {
        void onGridReady();
    }

    public interface OnVideoGalleryReadyCallback {
        void onVideoGalleryReady();
    }

    /**
     * loadingStarted runs on the download thread at the start of a round with a uid;
     * onGridDownloaded runs on the UI thread once no repeat round follows.
     */
    public interface OnGridDownloadedCallback {
        void loadingStarted();

        void onGridDownloaded(boolean firstInstall, boolean showAsPushNotification);
    }

    /**
     * Called on the UI thread with the failing exception's message, which may be null.
     */
    public interface OnGridErrorCallback {
        void onGridError(String message);
    }

    /**
     * The second argument receives shouldReset: false when setupGrid starts, true after the final
     * download round.
     */
    public interface VideoAdProvidersCallback {
        void setupVideoAdProviders(String adProviderPriority, boolean load);
    }

    /**
     * Same calling rule as VideoAdProvidersCallback, with the stored "adProviderPriority" text, or
     * null before any response supplied one.
     */
    public interface AdProvidersCallback {
        void setupAdProviders(String adProviderPriority, boolean load);
    }

    /**
     * Holds either the text of the "interstitialTimeout" object or, failing that, the
     * "adDelayFirstInterstitialCallSec" value as a string, e.g. "5"; null when neither was given.
     */
    private static String interstitialTimeout = null;
    /**
     * Text of the "ad.rewardedClipsCaps" object, or null when that section has none.
     */
    private static String rewardedClipsCaps = null;
    public static String getInterstitialTimeouts() {
        return interstitialTimeout;
    }

    public static String getRewardedClipsCaps(){
        return rewardedClipsCaps;
    }
}
