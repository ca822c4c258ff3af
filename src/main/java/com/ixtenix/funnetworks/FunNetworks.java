/*
 * Builds the query strings and request URLs that an Android library sends to its backend, and
 * keeps the settings they need in static fields and in the "prefs" SharedPreferences file. Setters
 * such as setVersion, setPackageName, setGridURLPrefix and setAccountId fill in static state that
 * the URL builders read later, so they have to run before getGridUrl, getNewVideoGalleryUrl and
 * similar methods. The host comes from a stored base URL. replaceApps2Maybe may swap in that base
 * for a host in a comma-separated "hpl" list, and a marker file or an in-memory flag sends
 * requests to the be.example backend instead. Before each query is built, updateStats caches the
 * display metrics and refreshes the store, market and advertising-ID values. The class also passes
 * link opening to registered callbacks and reads grid configuration through GridManager.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.dialog.RateThisAppView;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.UserIdConverter;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FunNetworks {

    /**
     * Uses the fully qualified class name as the log tag.
     */
    public static final String TAG = FunNetworks.class.getName();

    /**
     * Name of the SharedPreferences file that every preference getter and setter here opens,
     * always in mode 0.
     */
    public static final String SHARED_PREFERENCES = "prefs";

    /**
     * The value is "https", whatever the name says.
     */
    public static final String URI_SCHEME_HTTP = "https";
    public static final String URI_AUTHORITY = "apps.example";
    public static final String URI_PARAM_DID = "did";
    public static final String URI_VIDEO_GALLERY_REPORT_EVENT_URL = "rest/talkingFriends/v1/video/report-event/";
    public static final String URI_PARAM_SIG = "sig";
    public static final String URI_PARAM_TIMESTAMP = "timestamp";
    public static final String URI_VIDEO_GALLERY_MEDIA_YOUTUBE = "YouTube";

    // Base URLs
    public static String GRID_URL_PREFIX_V2 = "https://apps.example/rest/talkingFriends/v3/Android";
    /**
     * Not final. It is computed from GRID_URL_PREFIX_V2 when the class loads, so useGridV4 has to
     * reassign it together with the base value.
     */
    public static String GRID_URL_PREFIX_V2_DEVEL = GRID_URL_PREFIX_V2 + "-devel";
    /**
     * Dev backend path prefix. setGridURLPrefix appends the last path segment of the prefix it is
     * given to this value.
     */
    private static String GRID_URL_PREFIX_V2_DEVEL2 = "https://be.example/rest/talkingFriends/v3/";

    public static final String APPS2_OUTFIT7 = "apps2.example";
    public static final String APPS_OUTFIT7 = "apps.example";
    public static final String APPS_OUTFIT7_IS_SUBSCRIBED_URL = "https://"
            + APPS_OUTFIT7
            + "/rest/talkingFriends/v2/newsletter/is-subscribed/Android";

    public static final String APPS_OUTFIT7_PING_URL = "https://"
            + APPS_OUTFIT7 + "/rest/talkingFriends/v1/ping";

    public static final String VIDEO_GALLERY_REPORT_EVENT_URL = "https://"
            + APPS_OUTFIT7 + "/rest/talkingFriends/v1/video/report-event/";

    public static final String ASSETS_URL_SERVICE_PREFIX_V1 = "https://"
            + APPS_OUTFIT7 + "/rest/talkingFriends/v1/assets-url/Android";

    public static final String RATE_THIS_APP_URL = "https://"
            + APPS_OUTFIT7 + "/rest/talkingFriends/v1/rate-app/Android";

    public static final String NEW_VIDEO_GALLERY_URL = "https://"
            + APPS_OUTFIT7 + "/rest/video-gallery/v3/videos";

    /**
     * Sent as "lv" in the query strings and as "lV" in sendPlayerIdToBe.
     */
    public static String LIBRARY_VERSION = "10.11";

    public static final String REPORT_IA_MAGIC = "<report-ia-magic>";

    /**
     * Appended to uid plus timestamp before SHA-1 hashing in sendPlayerIdToBe, so the signature
     * depends on a value that is never sent.
     */
    private static final String SIGNATURE_MAGIC_CURRENT_PLAYER = "<signature-magic>";

    /**
     * Passed to RESTClient on every request. It stays null until setUserAgent is called.
     */
    private static String userAgent;

    /**
     * Sent URL-encoded by most builders. URLEncoder.encode throws on null, so setVersion must run
     * before any of them.
     */
    private static String version;

    /**
     * Set only through setGridURLPrefix. Its last path segment is read as the platform or store
     * name, so it must be set before getGridUrl, sendPlayerIdToBe or the video gallery and
     * interstitial builders run.
     */
    private static String gridURLPrefix;

    private static String assetsURLServicePrefix;

    private static String pingURLPrefix;

    /**
     * Sent as "bld" in parameterString. It defaults to "free" until setBuild changes it.
     */
    private static String build = "free";

    /**
     * Sent as appname/appId. It also names the dev marker file, so with no package name set the
     * marker path ends in "null.devel".
     */
    private static String packageName;

    public static final String PREF_GOT_NOTIFICATION = "gotNotification";

    /**
     * Appended as "&plv=" only when it is non-null.
     */
    public static String plv;

    /**
     * Appended as "&sV=" only when it is non-null.
     */
    public static String sv;
    /**
     * When non-null, added verbatim after an "&", so it must already be a complete key=value
     * fragment.
     */
    private static String customGridParams;
    public static final String PREF_USE_DEV_BACKEND = "useDevServer";
    /**
     * In-memory dev-backend switch. useDevelServer ORs it with the existence of the marker file,
     * so either one turns on the dev backend.
     */
    private static boolean useDevServer = false;
    /**
     * Filled once, on the first updateStats call. Every builder that reads densityDpi calls
     * updateStats first, so it is never null at that point.
     */
    private static DisplayMetrics metrics;

    /**
     * The shorter screen side, normalised to portrait. For a 1920x1080 landscape reading, width is
     * 1080 and height is 1920.
     */
    private static int width;

    private static int height;

    /**
     * Refreshed on every updateStats call from getGplay's signature check.
     */
    private static boolean gplay;

    private static boolean market;

    /**
     * Advertising ID, prefixed with "-" when limit-ad-tracking is on. While it is null, the
     * builders fall back to the encrypted android_id parameter.
     */
    private static String aid;

    /**
     * When non-null, appended as "&acId=" to every URL built here.
     */
    private static String accountId;

    private static boolean iBAD = false;

    private static boolean iapu = false;

    /**
     * Callback for openItemThroughLink. When it is null, links are only logged and dropped.
     */
    private static OpenItemThroughLinkInterface openItemThroughLinkInterface;

    /**
     * Callback for openTalkingAppLink. It is handled the same way as openItemThroughLinkInterface.
     */
    private static OpenTalkingAppLinkInterface openTalkingAppLinkInterface;

    /**
     * Returned by getAgeGateYearOfBirth when no year has been stored.
     */
    public static final int AGE_GATE_YEAR_OF_BIRTH_UNKNOWN = -1;

    public static final String gcmAccount = "<gcm-sender-id>";

    /**
     * Template with two %s slots, meant to be filled with String.format.
     */
    public static final String gcmUnsbscribeURL = "https://" + APPS_OUTFIT7
            + "/rest/talkingFriends/v1/push-notification/delete/%s/%s/";

    // Settings
    private static boolean childMode = false;

    private static boolean offers = false;

    /**
     * Defaults to true. It is changed only through flurryEnabled(boolean).
     */
    private static boolean flurryEnabled = true;

    /**
     * Registers the external user id with the backend through a PUT to the base URL. It returns
     * true only for status 200 or 204. Any exception leaves the code at -1, and any other status
     * also gives false.
     */
    public static boolean sendPlayerIdToBe(Context context, String outfit7UserId) {
        String url = getBaseUrl(context) + "/rest/register/external/v1/users";

        int res = -1;
        MyHttpResponse response = null;

        String uid = Util.getUID(context);
        // Takes the last path segment of the grid prefix. For example, ".../v3/Android" gives
        // "Android". The prefix must already be set, or this throws.
        String platform = getGridURLPrefix().substring(getGridURLPrefix().lastIndexOf("/") + 1);

        long t = System.currentTimeMillis();
        // The timestamp goes into both the hash input and the "t" parameter, so the server can
        // rebuild the signature from uid, t and the shared magic value.
        String signatureInput = uid + t + SIGNATURE_MAGIC_CURRENT_PLAYER;
        String signature = Util.SHA1(signatureInput);

        String aId = context.getPackageName();

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .appendQueryParameter("aId", aId)
                .appendQueryParameter("u",  uid)
                .appendQueryParameter("s",  signature)
                .appendQueryParameter("t",  "" + t)
                .appendQueryParameter("tZO","" + TimeZone.getDefault().getRawOffset() / 1000)
                .appendQueryParameter("lC", Util.getO7LanguageCodeParam())
                .appendQueryParameter("aV", getVersion())
                .appendQueryParameter("lV", LIBRARY_VERSION)
                .appendQueryParameter("p",  platform)
                .appendQueryParameter("dM", Build.MODEL)
                .appendQueryParameter("oV", URLEncoder.encode(Build.VERSION.RELEASE))
                .appendQueryParameter("eUId", outfit7UserId);

        // Account id is optional. The parameter is left out entirely when it is unset.
        if (accountId != null)
            uriBuilder.appendQueryParameter("acId", accountId);

        // A Uri.Builder with only query parameters renders as "?aId=...", so it can be appended
        // straight after the path.
        url += uriBuilder.build().toString();

        try {
            response = RESTClient.getResponse(url, null, RESTClient.RequestType.PUT, getUserAgent(), new StringBuilder());
            res = response.getResponseCode();

            Logger.verbose(TAG, "REST response code: " + res + ", with reason: " + response.getResponseMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the connection on both success and failure, once the status has been read.
            if (response != null) {
                response.closeConnection();
            }
        }

        if (res == 200 || res == 204) {
            return true;
        }
        return false;
    }
    /**
     * Shortcut that uses the stored base URL as the replacement host, zero timestamps, no push, no
     * zip and no pid.
     */
    public static String getGridUrl(Activity activity) {
        return getGridUrl(0, 0, getBaseUrl(activity), activity, false,
                false, null);
    }

    /**
     * Same as the fuller overload, with wantZip set to false.
     */
    public static String getGridUrl(long lastUpdate, long lastNewsUpdate,
            String apps, Activity activity, boolean gotPushNotification) {
        return getGridUrl(lastUpdate, lastNewsUpdate, apps, activity,
                gotPushNotification, false);
    }

    /**
     * Same as the full overload, with pid set to null.
     */
    public static String getGridUrl(long lastUpdate, long lastNewsUpdate,
            String apps, Activity activity, boolean gotPushNotification,
            boolean wantZip) {

        return getGridUrl(lastUpdate, lastNewsUpdate, apps, activity,
                gotPushNotification, wantZip, null);
    }
    
    /**
     * Joins the host-rewritten grid prefix with the full query string. The fourth argument of
     * parameterString is gotPushNotification, and the udid is always sent.
     */
    public static String getGridUrl(long lastUpdate, long lastNewsUpdate,
            String apps, Activity activity, boolean gotPushNotification,
            boolean wantZip, String pid) {

        String url = replaceApps2Maybe(gridURLPrefix, apps, activity)
                + parameterString(lastUpdate, lastNewsUpdate, activity,
                        gotPushNotification, wantZip, true, pid);
        Log.d(TAG, "url: " + url);
        return url;
    }

    /**
     * Rewrites url toward the stored base URL.
     */
    public static String replaceApps2Maybe(String url, Context c) {
        return replaceApps2Maybe(url, getBaseUrl(c), c);
    }

    public static String replaceApps2Maybe(String url, String apps, Context c) {
        if(!getDevBackendMarker().exists()) {
            String[] arr = getHplList(c).split(",");
            
            for(int i = 0; i< arr.length; i++) {
                if((url.contains(arr[i])||arr[i].contains(url)) && !arr[i].contains(apps) && !apps.contains(arr[i])) {
                    
                    // Stripping makes only the host text get swapped, so url keeps its own scheme.
                    if(apps.startsWith("http")) {
                        int inx = apps.indexOf("://")+3;
                        apps = apps.substring(inx);
                    }
                    
                    if(arr[i].startsWith("http")) {
                        int inx = arr[i].indexOf("://")+3;
                        arr[i] = arr[i].substring(inx);
                    }
                    
                    Log.d(TAG, url+" replaced: "+arr[i]+" with: "+apps);
                    url = url.replace(arr[i], apps);
                    // Only the first matching entry is replaced, even if later entries would also
                    // match.
                    break;
                }
            }
        } else {
            url = devMarkerReplaceUrl(url);
        }
        return url;
    }

    /**
     * A stored "apps" value always wins. Otherwise the default depends on the locale at call time,
     * so a language starting with "zh" gets the apps2-hk host.
     */
    public static String getBaseUrl(Context c) {
        String defaultValue;

        if (Locale.getDefault().getLanguage().startsWith("zh")) {
            defaultValue = "https://apps2-hk.example";
        } else {
            defaultValue = "https://" + APPS_OUTFIT7;
        }

        SharedPreferences settings = c.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        return settings.getString("apps", defaultValue);
    }

    /**
     * Persists the host used by getBaseUrl. It also changes what replaceApps2Maybe substitutes,
     * because callers pass getBaseUrl as apps.
     */
    public static void setBaseUrl(Context c, String url) {
        SharedPreferences settings = c.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        settings.edit().putString("apps", url).commit();
    }

    /**
     * Returns the "appbaseUrlOverride" preference when it is stored, and the current base URL
     * otherwise.
     */
    public static String getAppBaseUrl(Context c) {
        SharedPreferences settings = c.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        String baseUrl = getBaseUrl(c);
        return settings.getString("appbaseUrlOverride", baseUrl);
    }

    public static void setAppBaseUrl(Context c, String appbaseUrl) {
        SharedPreferences settings = c.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        settings.edit().putString("appbaseUrlOverride", appbaseUrl).commit();
    }

    /**
     * Returns the "messengerbaseUrlOverride" preference when it is stored, and the current base
     * URL otherwise.
     */
    public static String getMessengerBaseUrl(Context c) {
        SharedPreferences settings = c.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        String baseUrl = getBaseUrl(c);
        return settings.getString("messengerbaseUrlOverride", baseUrl);
    }

    public static void setMessengerBaseUrl(Context c, String messengerbaseUrl) {
        SharedPreferences settings = c.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        settings.edit()
                .putString("messengerbaseUrlOverride", messengerbaseUrl)
                .commit();
    }

    /**
     * The default is the current base URL plus the events path, used until an override is stored.
     */
    public static String getEventsUrl(Context c) {
        SharedPreferences settings = c.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        String baseUrl = getBaseUrl(c) + "/rest/data/1/events";
        return settings.getString("eventsUrlOverride", baseUrl);
    }

    public static void setEventsUrl(Context c, String eventsUrl) {
        SharedPreferences settings = c.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        settings.edit().putString("eventsUrlOverride", eventsUrl).commit();
    }

    /**
     * Comma-separated list of hosts that replaceApps2Maybe may rewrite. By default it holds only
     * the main apps host.
     */
    public static String getHplList(Context c) {
        SharedPreferences settings = c.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        String defaultValue = "https://" + APPS_OUTFIT7;

        return settings.getString("hpl", defaultValue);
    }

    public static void setHplList(Context c, String url) {
        SharedPreferences settings = c.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        settings.edit().putString("hpl", url).commit();
    }

    /**
     * Returns 0 when no version code has been stored.
     */
    public static int getVC(Context c) {
        SharedPreferences settings = c.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        int defaultValue = 0;
        return settings.getInt("versioncode", defaultValue);
    }

    public static void setVC(Context c, int versioncode) {
        SharedPreferences settings = c.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        settings.edit().putInt("versioncode", versioncode).commit();
    }

    /**
     * Asset service URL with no news timestamp. Passing false means no push extras and no "rp"
     * flag.
     */
    public static String getAssetsURLServiceUrl(long lastUpdate, String apps,
            Activity activity) {
        return replaceApps2Maybe(assetsURLServicePrefix, apps, activity)
                + parameterString(lastUpdate, 0, activity, false);
    }

    /**
     * Only swaps in the dev host. This URL skips the hpl rewriting.
     */
    public static String getAppsPingUrl(Activity activity) {
        String pingURL = pingURLPrefix;
        if (useDevelServer()) {
            pingURL = devMarkerReplaceUrl(pingURL);
        }
        return pingURL + parameterString(0, 0, activity, false);
    }

    /**
     * The dev swap runs before the hpl rewrite. The rate value goes in as stars, and the devel
     * flag comes from RateThisAppView.debugMode.
     */
    public static String getRateUrl(String apps, int stars, Context c) {

        String url = RATE_THIS_APP_URL;
        if (useDevelServer()) {
            url = devMarkerReplaceUrl(url);
        }
        return new StringBuilder()
            .append(replaceApps2Maybe(url, apps, c))
            .append("/?appId=")
            .append(packageName)
            .append("&v=")
            .append(URLEncoder.encode(version))
            .append("&lv=")
            .append(LIBRARY_VERSION)
            .append("&uid=")
            .append(Util.getUID(c))
            .append("&stars=")
            .append(stars)
            .append("&devel=")
            .append(RateThisAppView.debugMode)
            .append(accountId != null ? "&acId=" + accountId : "")
            .toString();
    }

    /**
     * Uses the "pPU" preference when it is stored, and the fixed privacy URL otherwise.
     */
    public static String getPrivacyPolicyUrl(Context c) {
        SharedPreferences settings = c.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        String defaultValue = "http://privacy.example/privacy-policy";
        return settings.getString("pPU", defaultValue);
    }

    /**
     * Replaces every occurrence of the apps host. URLs on other hosts come back unchanged.
     */
    public static String devMarkerReplaceUrl(String url) {
        return url.replace(APPS_OUTFIT7, "be.example");
    }

    public static String getNewVideoGalleryUrl(Context context, String apps, long vgTs) {
        // Must run first so that metrics, aid and gplay hold current values before they are read
        // below.
        updateStats(context);

        String appStore = gridURLPrefix.substring(gridURLPrefix.lastIndexOf("/") + 1);
        boolean develAppStore = false;
        String appStoreVG = null;
        // Examples: "Android-devel" sets devel to true and leaves appStoreVG null. "Android-xyz"
        // gives appStoreVG "xyz". "Android" adds no appStore parameter.
        if (appStore.contains("devel")) develAppStore = true;
        if (appStore.contains("-") && !appStore.contains("devel")) appStoreVG = appStore.substring(appStore.lastIndexOf("-") + 1);

        String url = NEW_VIDEO_GALLERY_URL;

        if (useDevelServer()) {
            url = devMarkerReplaceUrl(url);
        }

        // Reporting id is appended to the backend call
        String reportingId = Util.getReportingID(context);

        Logger.debug("==UID== Encrypting aid " + aid);
        // Uses the encrypted advertising ID when there is one, and otherwise the encrypted
        // android_id fragment, which can be empty.
        return new StringBuilder()
            .append(replaceApps2Maybe(url, apps, context))
            .append("/?appId=")
            .append(packageName)
            .append("&appVersion=")
            .append(URLEncoder.encode(version))
            .append("&lv=")
            .append(LIBRARY_VERSION)
            .append("&uid=")
            .append(getUDID())
            .append("&devel=")
            .append(develAppStore)
            .append("&platform=")
            .append("android")
            .append(appStoreVG != null ? "&appStore=" + appStoreVG : "")
            .append("&model=")
            .append(URLEncoder.encode(Build.MODEL))
            .append("&os=")
            .append(URLEncoder.encode(Build.VERSION.RELEASE))
            .append("&lc=")
            .append(Util.getO7LanguageCodeParam())
            .append("&iapu=")
            .append(iapu)
            .append("&vgTs=")
            .append(vgTs)
            .append("&gplay=")
            .append(gplay)
            .append("&cc=")
            .append(Locale.getDefault().getCountry())
            .append("&jb=")
            .append(new File("/system/bin/su").exists() || new File("/system/xbin/su").exists())
            .append("&wifi=")
            .append(Util.isWifi(context))
            .append("&cpu=")
            .append(Util.getCPUSpeed()).append(",")
            .append(Util.getNumCores())
            .append(",")
            .append(Util.isNonARMArchitecture() ? "0" : "1")
            .append(",1")
            .append("&w=")
            .append(width)
            .append("&h=")
            .append(height)
            .append("&cm=")
            .append(childMode)
            .append("&ssf=")
            .append(context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
            .append(",")
            .append(metrics.densityDpi)
            .append("&agp=")
            .append(AgeGateInfo.getStoredAgeGatePassed(context))
            .append("&tzo=")
            .append(TimeZone.getDefault().getRawOffset() / 1000)
            .append(aid != null ? "&aid=" + URLEncoder.encode(UserIdConverter.udidToUid(aid, context)) : getAndroidIdParam(context))
            .append(reportingId == null ? "" : "&rId=" + URLEncoder.encode(reportingId))
            .append("&iBAD=")
            .append(iBAD)
            .append(accountId != null ? "&acId=" + accountId : "")
            .toString();
    }

    /**
     * Same device fields as the video gallery URL. Here appStore is always appended, as the text
     * "null" when the prefix has no hyphen, and ts carries the current milliseconds.
     */
    public static String getO7InterstitialUrl(String url, Activity activity, String apps,
            long gridTs) {
        // Refreshes metrics and the device flags, which the builder below reads.
        updateStats(activity);

        String appStore = gridURLPrefix.substring(gridURLPrefix.lastIndexOf("/") + 1);
        boolean develAppStore = false;
        String appStoreVG = null;

        if (appStore.contains("devel")) develAppStore = true;
        if (appStore.contains("-") && !appStore.contains("devel")) appStoreVG = appStore.substring(appStore.lastIndexOf("-") + 1);

        String o7url = url;
        if (useDevelServer()) {
            o7url = devMarkerReplaceUrl(o7url);
        }
        Logger.debug("==UID== Encrypting aid " + aid);
        return new StringBuilder()
            .append(replaceApps2Maybe(o7url, apps, activity))
            .append("/?devel=")
            .append(develAppStore)
            .append("&ts=")
            .append(System.currentTimeMillis())
            .append("&v=")
            .append(URLEncoder.encode(version))
            .append("&lv=")
            .append(LIBRARY_VERSION)
            .append("&uid=")
            .append(URLEncoder.encode(getUDID()))
            .append(aid != null ? "&aid=" + URLEncoder.encode(UserIdConverter.udidToUid(aid, activity)) : getAndroidIdParam(activity))
            .append("&appname=")
            .append(packageName)
            .append("&jb=")
            .append(new File("/system/bin/su").exists() || new File("/system/xbin/su").exists())
            .append("&sdk=")
            .append(Build.VERSION.SDK)
            .append("&appStore=")
            .append(appStoreVG)
            .append("&last_update=")
            .append(gridTs)
            .append("&model=")
            .append(URLEncoder.encode(Build.MODEL))
            .append("&cpu=")
            .append(Util.getCPUSpeed())
            .append(",")
            .append(Util.getNumCores())
            .append(",")
            .append(Util.isNonARMArchitecture() ? "0" : "1")
            .append(",1")
            .append("&lc=")
            .append(Util.getO7LanguageCodeParam())
            .append("&ssf=")
            .append(activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
            .append(",")
            .append(metrics.densityDpi)
            .append("&ssc=")
            .append(activity.getString(R.string.scaleFactor))
            .append("&w=")
            .append(width)
            .append("&h=")
            .append(height)
            .append("&wifi=")
            .append(Util.isWifi(activity))
            .append("&os=")
            .append(URLEncoder.encode(Build.VERSION.RELEASE))
            .append("&gplay=")
            .append(gplay)
            .append("&iape=")
            .append(isIape(activity))
            .append("&cm=")
            .append(childMode)
            .append("&")
            .append(getO7MsgParam(activity))
            .append("&cc=")
            .append(Locale.getDefault().getCountry())
            .append("&tzo=")
            .append(TimeZone.getDefault().getRawOffset() / 1000)
            .append("&agp=")
            .append(AgeGateInfo.getStoredAgeGatePassed(activity))
            .append("&iBAD=")
            .append(iBAD)
            .append(accountId != null ? "&acId=" + accountId : "")
            .toString();
    }

    /**
     * Encrypted android_id under the name "aid".
     */
    public static String getAndroidIdParam(Context context) {
        return getAndroidIdParam(context, "aid", true);
    }

    /**
     * Returns either "" or a fragment starting with "&", so callers can append the result
     * directly. It is always empty on Android 8.0 and later.
     */
    public static String getAndroidIdParam(Context context, String pname, boolean encrypt) {
        String ret = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ret;
        }
        String android_id = Settings.Secure.getString(context
                .getContentResolver(), "android_id");
        // Skips null, blank, the text "null" and one fixed id, so those values produce no
        // parameter.
        if (android_id != null && !android_id.trim().equals("")
                && !android_id.equals("9774d56d682e549c") && !android_id.equals("null")) {
            Logger.debug("==UID== Encrypting android_id " + android_id);
            // When encrypt is true the trimmed id goes through UserIdConverter.udidToUid.
            // Otherwise it is sent raw, as with "anid" in parameterString.
            ret = "&" + pname + "="
                    + URLEncoder.encode(encrypt ? UserIdConverter.udidToUid(android_id.trim(), context) : android_id.trim());
        }

        return ret;
    }


    /**
     * Returns false when the flag has never been stored.
     */
    public static Boolean getIsSubscribedToPush(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        return settings.getBoolean("subscribedToPush", false);
    }
    public static void setIsSubscribedToPush(Context context, boolean isSubscribedToPush) {
        SharedPreferences settings = context.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        settings.edit().putBoolean("subscribedToPush", isSubscribedToPush).commit();
    }

    /**
     * Returns "" on Android 8.0 and later. Below that it returns "&sn=" plus the serial, with no
     * URL encoding.
     */
    public static String getAndroidSerialParam() {
        String ret = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ret;
        }
        Logger.debug("==UID== Sending Build SERIAL: " + Build.SERIAL);
        ret = "&sn=" + Build.SERIAL;

        return ret;
    }

    /**
     * Defaults wantZip to false. The utm argument goes on into the gotPushNotification slot.
     */
    public static String parameterString(long lastUpdate, long lastNewsUpdate,
            Activity activity, boolean utm) {
        return parameterString(lastUpdate, lastNewsUpdate, activity, utm,
                false);
    }

    /**
     * Defaults sendUdid to true.
     */
    public static String parameterString(long lastUpdate, long lastNewsUpdate,
            Activity activity, boolean utm, boolean wantZip) {
        return parameterString(lastUpdate, lastNewsUpdate, activity, utm,
                wantZip, true);
    }

    /**
     * Defaults pid to null, so no "pid" parameter is added.
     */
    public static String parameterString(long lastUpdate, long lastNewsUpdate,
            Activity activity, boolean utm, boolean wantZip, boolean sendUdid) {

        return parameterString(lastUpdate, lastNewsUpdate, activity, utm,
                wantZip, sendUdid, null);
    }

    /**
     * True only when the first signing certificate of com.android.vending hashes to the fixed
     * SHA-1 below. A missing package or any other exception gives false.
     */
    public static boolean getGplay(Context context) {
        try {
            boolean gplay = false;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);

            String shaStamp = Util.SHA1(packageInfo.signatures[0].toByteArray());

            if (shaStamp.equals("38918a453d07199354f8b19af05ec6562ced5788")) {
                gplay = true;
            }
            return gplay;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Display metrics are read only once, but gplay, market and aid are recomputed on every call.
     * The advertising ID lookup blocks and the library rejects calls on the main thread, so
     * callers of this method and of the URL builders need a background thread.
     */
    public static void updateStats(Context context) {
        if (metrics == null) {
            metrics = new DisplayMetrics();
            WindowManager wm = ((WindowManager) context.getSystemService(Activity.WINDOW_SERVICE));
            wm.getDefaultDisplay().getMetrics(metrics);

            // Keeps width as the smaller dimension, so the values do not depend on orientation.
            if (metrics.widthPixels < metrics.heightPixels) {
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            } else {
                width = metrics.heightPixels;
                height = metrics.widthPixels;
            }
        }

        gplay = getGplay(context);

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

        // True when any installed activity resolves the market details link for this package.
        market = !list.isEmpty();

        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            Logger.verbose("Cannot retrieve advertising ID: Google Play services too old");
        } catch (GooglePlayServicesNotAvailableException e) {
            Logger.verbose("Cannot retrieve advertising ID: Google Play services unavailable");
        } catch (GooglePlayServicesRepairableException e) {
            Logger.verbose("Cannot retrieve advertising ID: Google Play services temporarily unavailable");
        }

        // On failure aid is left as it was, so a value from an earlier call is kept.
        if(adInfo != null) {
            aid = (adInfo.isLimitAdTrackingEnabled() ? "-" : "") + adInfo.getId();
        }
    }

    /**
     * Builds the query that starts with "/?". The prefix it is joined to must therefore not end in
     * a slash, for example ".../Android" becomes ".../Android/?appname=...".
     */
    public static String parameterString(long lastUpdate, long lastNewsUpdate,
            Activity activity, boolean gotPushNotification, boolean wantZip, boolean sendUdid, String pid) {

        updateStats(activity);

        SharedPreferences settings = activity.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        settings.getLong("prefs_vgTs", 0);
        // Grid timestamp stored elsewhere in prefs. It defaults to 0 when absent.
        long gridTs = settings.getLong("gridTs", 0);

        Logger.debug("==UID== Encrypting aid " + aid);
        String ret = new StringBuilder()
            .append("/?appname=")
            .append(packageName)
            .append("&model=")
            .append(URLEncoder.encode(Build.MODEL))
            .append("&sdk=")
            .append(Build.VERSION.SDK)
            .append("&iapu=")
            .append(iapu)
            .append("&os=")
            .append(URLEncoder.encode(Build.VERSION.RELEASE))
            .append("&cc=")
            .append(Locale.getDefault().getCountry())
            .append("&lc=")
            .append(Util.getO7LanguageCodeParam())
            .append("&v=")
            .append(URLEncoder.encode(version))
            .append(sendUdid ? ("&uid=" + URLEncoder.encode(getUDID())) : "")
            .append(aid != null ? "&aid=" + URLEncoder.encode(UserIdConverter.udidToUid(aid, activity)) : getAndroidIdParam(activity))
            .append("&last_update=")
            .append(lastUpdate)
            .append("&newsTs=")
            .append(lastNewsUpdate)
            .append("&gridTs=")
            .append(gridTs)
            .append("&ts=")
            .append(System.currentTimeMillis())
            .append("&wifi=")
            .append(Util.isWifi(activity))
            .append("&cpu=")
            .append(Util.getCPUSpeed()).append(",")
            .append(Util.getNumCores())
            .append(",")
            .append(Util.isNonARMArchitecture() ? "0" : "1")
            .append(",1")
            .append("&lv=")
            .append(LIBRARY_VERSION)
            .append("&tzo=")
            .append(TimeZone.getDefault().getRawOffset() / 1000)
            .append(gotPushNotification ? "&rp=true" : "")
            .append("&cm=")
            .append(childMode)
            .append("&w=")
            .append(width)
            .append("&h=")
            .append(height)
            .append("&ssc=")
            .append(activity.getString(R.string.scaleFactor))
            .append("&bld=")
            .append(build)
            .append("&gplay=")
            .append(gplay)
            .append("&market=")
            .append(market)
            .append("&ssf=")
            .append(activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
            .append(",")
            .append(metrics.densityDpi)
            .append(wantZip ? "&compression=zip" : "")
            .append("&agp=")
            .append(AgeGateInfo.getStoredAgeGatePassed(activity))
            .append(pid != null ? "&pid=" + URLEncoder.encode(pid) : "")
            .append(getAndroidIdParam(activity, "anid", false))
            .append(getAndroidSerialParam())
            .append(plv != null ? "&plv=" + plv : "")
            .append(sv != null ? "&" + "sV=" + sv : "")
            .append("&iBAD=")
            .append(iBAD)
            .append(AgeGateInfo.getStoredAgeGateForceShow(activity) ? "&rAG=true" : "")
            .append("&gE=")
            .append(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE))
            .append(accountId != null ? "&acId=" + accountId : "")
            .append(customGridParams != null ? "&" + customGridParams : "")
            .toString();

        // Push extras are read from the launching intent only when gotPushNotification is true.
        // Each extra is added only when its key is present.
        if (gotPushNotification && (activity.getIntent() != null)
                && (activity.getIntent().getExtras() != null)) {

            if (activity.getIntent().getExtras().containsKey("pnd")) {
                ret += "&pnd=" + URLEncoder.encode(
                        activity.getIntent().getExtras().getString("pnd"));
            }

            if (activity.getIntent().getExtras().containsKey("notification_action")) {
                ret += "&pna=" + URLEncoder.encode(
                        activity.getIntent().getExtras().getString("notification_action"));
            }
        }

        // Appended unencoded, and only when it is non-empty.
        String ruid = Util.getRuid(activity);
        if(ruid != null && !ruid.equals("")) {
            ret += "&ruid="+ruid;
        }
        return ret;
    }

    /**
     * Returns false when "iape" has never been stored.
     */
    private static boolean isIape(Context activity) {
        SharedPreferences settings = activity.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);
        return settings.getBoolean("iape", false);
    }

    /**
     * Names used to build the "toy" preference keys in getToys.
     */
    public final static String[] SUPERSTARS = { "Tom", "Angela", "Ginger" };

    /**
     * For example, a stored long 5 under "toyTom" yields "&toyTom=5". Names with no stored key are
     * skipped.
     */
    private static String getToys(Context activity) {
        String ret = "";
        SharedPreferences settings = activity.getSharedPreferences(
                FunNetworks.SHARED_PREFERENCES, 0);

        for (int i = 0; i < SUPERSTARS.length; i++) {
            if (settings.contains("toy" + SUPERSTARS[i])) {
                ret += "&toy" + SUPERSTARS[i] + "="
                        + settings.getLong("toy" + SUPERSTARS[i], 0);
            }
        }

        return ret;
    }

    public static void setUserAgent(String userAgent) {
        FunNetworks.userAgent = userAgent;
    }

    public static void setUID(Context c, String UID) {
        Util.saveUID(c, UID);
    }

    /**
     * Delegates to Util with a null argument.
     */
    public static String getUDID() {
        return Util.getUDID(null);
    }

    @Deprecated
    public static String getAndroidId(Context context) {
        return Util.getAndroidId(context);
    }

    public static void setVersion(String version) {
        FunNetworks.version = version;
    }

    public static void setBuild(String build) {
        FunNetworks.build = build;
    }

    public static String getVersion() {
        return version;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setPackageName(String packageName) {
        FunNetworks.packageName = packageName;
    }

    /**
     * Removes every "-devel" unless the prefix ends with it, so ".../Android-devel" keeps it. The
     * dev check happens here, at set time, so toggling the dev backend later does not re-route an
     * existing prefix.
     */
    public static void setGridURLPrefix(String gridURLPrefix) {
        if(gridURLPrefix.contains("-devel")) {
            if (!gridURLPrefix.endsWith("-devel")) {
                gridURLPrefix = gridURLPrefix.replace("-devel", "");
            }
        }

        if (!gridURLPrefix.equals(GRID_URL_PREFIX_V2) && useDevelServer()) {
            FunNetworks.gridURLPrefix = GRID_URL_PREFIX_V2_DEVEL2 + gridURLPrefix.substring(gridURLPrefix.lastIndexOf("/") + 1);
        } else {
            FunNetworks.gridURLPrefix = gridURLPrefix;
        }
    }

    public static String getGridURLPrefix() {
        return gridURLPrefix;
    }

    public static void setAssetsURLServicePrefix(String assetsURLServicePrefix) {
        FunNetworks.assetsURLServicePrefix = assetsURLServicePrefix;
    }

    public static void setPingURLPrefix(String pingURLPrefix) {
        FunNetworks.pingURLPrefix = pingURLPrefix;
    }

    /**
     * Returns a bare host with no scheme. It matches the hpl entries because either string
     * containing the other counts as an overlap.
     */
    public static String getProperAuthorityURI(Context context) {
        if (useDevelServer()) {
            return "be.example";
        }
        String authority = replaceApps2Maybe(URI_AUTHORITY, getBaseUrl(context), context);
        return authority;
    }

    public static void setSendCpuInfo(boolean sendCpuInfo) {
    }

    public static void setIapu(boolean iapu) {
        FunNetworks.iapu = iapu;
    }

    public static boolean getIapu() {
        return iapu;
    }

    public static void setChildMode(boolean childMode) {
        FunNetworks.childMode = childMode;
    }

    public static void setOffers(boolean offers) {
        FunNetworks.offers = offers;
    }

    public static void setAccountId(String accountId) {
        FunNetworks.accountId = accountId;
    }

    public static String getAccountId() {
        return accountId;
    }

    /**
     * Returns "o7msg=1" or "o7msg=0" with no leading "&". The caller adds the separator.
     */
    public static String getO7MsgParam(Context context) {
        return "o7msg="
                + (Util.hasPhoneRadio(context) ? "1" : "0");
    }

    /**
     * Builds a fresh AgeGateInfo each call and returns its canPassAge result.
     */
    public static boolean isAgeGateEnabled(Context context) {
        AgeGateInfo mAgeGateInfo = new AgeGateInfo(context);
        return mAgeGateInfo.canPassAge();
    }

    public static boolean loadUid(Activity activity) {
        return Util.loadUid(activity);
    }

    public static void setOpenItemThroughLinkInterface(
            OpenItemThroughLinkInterface openItemThroughLinkInterface) {
        FunNetworks.openItemThroughLinkInterface = openItemThroughLinkInterface;
    }

    public static void setOpenTalkingAppLinkInterface(
            OpenTalkingAppLinkInterface openTalkingAppLinkInterface) {
        FunNetworks.openTalkingAppLinkInterface = openTalkingAppLinkInterface;
    }

    /**
     * Forwards to the registered callback. Without one it logs an error and does nothing else.
     */
    public static void openItemThroughLink(String link) {
        if (openItemThroughLinkInterface == null) {
            Logger.error("No interface set to open link in wardrobe!");
        } else {
            openItemThroughLinkInterface.openItemThroughLink(link);
        }
    }

    public static void openTalkingAppLink(String link) {
        if (openTalkingAppLinkInterface == null) {
            Logger.error("No interface set to open talking app link!");
        } else {
            openTalkingAppLinkInterface.openTalkingAppLink(link);
        }
    }

    public static void setFrontCamera(boolean fcam) {
    }
    

    public static String getPackageName() {
        return packageName;
    }
    
    /**
     * Marker file under external storage. Its existence alone switches both useDevelServer and
     * replaceApps2Maybe to the dev host.
     */
    public static File getDevBackendMarker() {
        return new File(Environment.getExternalStorageDirectory(), "Android/" + getPackageName() + ".devel");
    }

    /**
     * Sets the in-memory flag and also stores it under PREF_USE_DEV_BACKEND.
     */
    public static void setDevelServerEnabled(Context context, boolean develServerEnabled) {
        setUseDevelServerFlag(develServerEnabled);
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, 0);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_USE_DEV_BACKEND, develServerEnabled);
        editor.commit();
    }

    /**
     * Checks the file system on every call, so creating or deleting the marker takes effect
     * immediately.
     */
    public static boolean useDevelServer() {
        return getDevBackendMarker().exists() || useDevServer;
    }

    public static void setUseDevelServerFlag(boolean useDevelServer) {
        FunNetworks.useDevServer = useDevelServer;
    }


    /**
     * Reads the stored "jsonResponse" JSON into JSONResponse. Any exception, including a null
     * result, gives null.
     */
    public static String getCC(Context ctx){
        String cc = null;
        try {
            JSONResponse jr = Util.JSONToObj(ctx, "jsonResponse", JSONResponse.class);
            cc = jr.clientCountryCode;
        } catch (Exception e){
        }
        return cc;
    }

    public static void flurryEnabled(boolean status){
        flurryEnabled = status;
    }

    /**
     * Logs the current value each time it is read.
     */
    public static boolean flurryEnabled(){
        Logger.debug("==870==", "flurryEnabled = "+flurryEnabled);
        return flurryEnabled;
    }

    /**
     * Its public field name has to match the JSON key that Util.JSONToObj fills.
     */
    public static class JSONResponse implements NonObfuscatable {
        public String clientCountryCode;
    }

    /**
     * Implemented by the host app to open item links.
     */
    public interface OpenItemThroughLinkInterface {
        public void openItemThroughLink(final String shopLink);
    }

    public interface OpenTalkingAppLinkInterface {
        public void openTalkingAppLink(final String shopLink);
    }

    /**
     * Cuts each value to at most 8 characters. The video gallery part is "none" until a zip name
     * is stored, and ".zip" is removed.
     */
    public static String getContainerDebugInfo(Activity ctx) {
        String nc = Util.getLocalSha1(ctx);
        String vg = ctx.getSharedPreferences(SHARED_PREFERENCES, 0).getString("videoGalleryLastExtractedZip","none").replace(".zip", "");
        if(nc.length()>8) {
            nc = nc.substring(0, 8);
        }

        if(vg.length()>8) {
            vg = vg.substring(0, 8);
        }

        return "nc = "+nc+", vg = "+vg;
    }

    /**
     * Reads the separate "com.ixtenix.agegate" preference file, not "prefs". It returns -1 when no
     * year is stored.
     */
    public static int getAgeGateYearOfBirth(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("com.ixtenix.agegate", 0);
        int yearOfBirth = prefs.getInt("ageGateYearOfBirth", AGE_GATE_YEAR_OF_BIRTH_UNKNOWN);

        return yearOfBirth;
    }
    /**
     * @param plv - plugin version
     */
    public static void setPlv(String plv) {
        // Sent as "plv" only while it is non-null.
        FunNetworks.plv = plv;
    }

    /**
     * @param sv - service version
     */
    public static void setSv(String sv) {
        // Sent as "sV" only while it is non-null.
        FunNetworks.sv = sv;
    }

    public static void setiBAD(boolean iBAD) {
        FunNetworks.iBAD = iBAD;
    }

    /**
     * Switches all three grid prefixes to v4. It must run before setGridURLPrefix, which compares
     * against and builds from these values.
     */
    public static void useGridV4() {
        GRID_URL_PREFIX_V2 = "https://" + APPS_OUTFIT7 + "/rest/talkingFriends/v4/Android";
        GRID_URL_PREFIX_V2_DEVEL = GRID_URL_PREFIX_V2 + "-devel";
        GRID_URL_PREFIX_V2_DEVEL2 = "https://be.example/rest/talkingFriends/v4/";
    }

    /**
     * Returns the ad configuration JSON as provided by GridManager.
     */
    public static String getAdConfig(Context context) {
        return GridManager.getAdJsonString(context);
    }

    public static String getExtConfig(Context context) {
        return GridManager.getExtJsonString(context);
    }

    public static String getCdnItemsConfig(Context context) {
        return GridManager.getCdnItemsConfigurationJsonString(context);
    }

    public static String getUpdateBanner() {
        return GridManager.getUpdateBanner();
    }

    /**
     * Returns null when no redirect URL has been stored.
     */
    public static String getVideoGalleryRedirectUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, 0);
        return prefs.getString("videoGalleryRedirectUrl", null);
    }
  
    public static String getInterstitialTimeouts() {
        return GridManager.getInterstitialTimeouts();
    }

    public static String getRewardedClipsCaps() {
        return GridManager.getRewardedClipsCaps();
    }

    /**
     * Returns the IAP pack data as provided by GridManager.
     */
    public static String getIapuPacks(Context context) {
        return GridManager.getIapuPacks(context);
    }

    public static boolean isUidAvailable() {
        return Util.isUidAvailable();
    }
}
