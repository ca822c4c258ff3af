/*
 * Asks a remote server once per install for the channel the app was installed from, keeps the
 * answer in the "installSource" shared preferences, and reports it through
 * OnSourceRetrievedCallback. execute either answers at once from stored values or starts a
 * background thread that waits an interval from getTryAfterInterval, then calls makeRequest up to
 * two times, waiting again between tries. makeRequest builds the query with getUrl, then fetches
 * and parses JSON through getJSONObject, getString and getResponse, and copies the known keys into
 * preferences. getResponse also records success, failure, a 410 status and the time since install
 * in those preferences, and these flags decide later waits and whether checking goes on at all.
 */
package com.ixtenix.funnetworks.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallSource {

    private static final String URL = "https://apps.vendor.example/rest/talkingFriends/v1/trackers/sources";

    /**
     * Preference key of the flag that getResponse clears on a 410 status or once too long has
     * passed since install; once it is false, execute makes no more requests.
     */
    private static final String PREFS_CHECK_FOR_SOURCE = "checkForSource";
    /**
     * Name of the preferences file that every method here reads and writes, not a key inside it.
     */
    private static final String PREFS_INSTALL_SOURCE = "installSource";
    private static final String PREFS_INSTALL_TS_KEY = "installTS";
    private static final String PREFS_IS_FIRST_RUN_KEY = "isFirstRun";
    private static final String PREFS_PREV_DID_FAIL_KEY = "prevDidFail";
    /**
     * Counts responses that parsed as JSON; getTryAfterInterval treats a count of exactly 1 as its
     * own case.
     */
    private static final String PREFS_REQUEST_COUNT_KEY = "requestCount";
    private static final String PREFS_LAST_GAE_SUCCESS_KEY = "lastGAESuccessTs";

    /**
     * An empty stored "source" counts as no source, so a server answer with an empty source leaves
     * execute asking again next time.
     */
    public static boolean hasSource(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE);
        return !settings.getString("source", "").equals("");
    }

    public static String getSource(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE);
        return settings.getString("source", "");
    }


    /* Fetch source from GAE server if not already fetched.*/
    public static void execute(final Context context, final OnSourceRetrievedCallback callback) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE);

        // if has source, call callback
        if (hasSource(context)) {
            // Here the callback runs on the caller's thread; when makeRequest finds the source, it
            // runs on the background thread instead.
            callback.onSourceRetrieved(settings.getString("source", ""), settings.getString("preciseSource", ""), settings.getString("medium", ""), settings.getString("campaignName", ""));
        } else if (settings.getBoolean(PREFS_CHECK_FOR_SOURCE, true)) { // if does not have source and if checkForSource is true, make source request
            long installTS = settings.getLong(PREFS_INSTALL_TS_KEY, 0);
            // The timestamp is stored on the first execute call that needs a request, so the
            // four-hour and day limits count from that call, not from the actual install.
            if (installTS == 0) {
                installTS = System.currentTimeMillis();
                settings.edit().putLong(PREFS_INSTALL_TS_KEY, installTS).commit();
            }
            new Thread(new Runnable(){
                @Override
                public void run() {
                    // The first wait is taken before any request; -1 means the schedule says to
                    // stop.
                    long tryAfter = getTryAfterInterval(context);
                    if (tryAfter == -1) { // do not make a request, just return
                        return;
                    }
                    try {
                        // The seconds value is cast to int before being multiplied to
                        // milliseconds; an interrupt only prints the trace and the request goes
                        // ahead.
                        Thread.sleep((int)tryAfter*1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // At most two requests per execute call; after a miss the interval is read
                    // again because getResponse has just updated the flags it depends on.
                    for (int i = 0; i < 2; i++) {
                        boolean madeRequest = makeRequest(context, callback);
                        if (madeRequest) {
                            return;
                        }
                        tryAfter = getTryAfterInterval(context);
                        if (tryAfter == -1) { // do not make a request, just return
                            return;
                        }
                        try {
                            Thread.sleep((int)tryAfter*1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Stores the time of last successful (GAE) request.
     */
    private static void storeLastGAESuccessTs(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE);
        settings.edit().putLong(PREFS_LAST_GAE_SUCCESS_KEY, System.currentTimeMillis()).commit();
    }

    /**
     * Returns time in seconds since last sucessful (GAE) request.
     */
    private static long getTimeFromLastGAESuccess(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE);
        long lastTs = settings.getLong(PREFS_LAST_GAE_SUCCESS_KEY, 0);
        // Returns 0 when no success was ever stored; for example, a success stored 120000 ms ago
        // gives 120.
        return (lastTs != 0) ? ((System.currentTimeMillis() - lastTs) / 1000) : 0;
    }

    /**
     * Returns the time in seconds after which next attempt to make a request is scheduled,
     * or -1 if no further request should be made.
     */
    private static long getTryAfterInterval(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE);
        long installTS = settings.getLong(PREFS_INSTALL_TS_KEY, 0);
        boolean isFirstRun = settings.getBoolean(PREFS_IS_FIRST_RUN_KEY, true);
        // The flag persists, so only the very first interval ever computed on this install takes
        // the first-run branch.
        if (isFirstRun) {
            settings.edit().putBoolean(PREFS_IS_FIRST_RUN_KEY, false).commit();
        }
        int requestCount = settings.getInt(PREFS_REQUEST_COUNT_KEY, 0);
        boolean prevDidFail = settings.getBoolean(PREFS_PREV_DID_FAIL_KEY, true);

        long tryAfter = 0;

        if (isFirstRun) {
             // Example: on the first call requestCount is 0 and prevDidFail defaults to true, so
             // the wait is 20 seconds; 120 is used only if a request already succeeded while the
             // flag was still set.
             if (requestCount == 1 || prevDidFail) {
                 tryAfter = 20;
             }
             else {
            	 tryAfter = 120;
             }
        }
        else { // not first run
            // After exactly one parsed response, the next request is spaced five minutes from the
            // last success; a success 120 seconds ago gives 300 - 120 = 180 seconds.
            if (requestCount == 1) {
                long timeFromLastSuccess = getTimeFromLastGAESuccess(context);
                if (timeFromLastSuccess < 300) {
                    tryAfter = 300 - timeFromLastSuccess;
                }
                else {
                    tryAfter = 5;
                }
            }
            else { // second of subsequent requests
                // Reached when requestCount is 0 or at least 2; a failed previous request always
                // retries after 20 seconds.
                if (prevDidFail) {
                    tryAfter = 20;
                } else if (installTS == 0 || (System.currentTimeMillis() - installTS) <= 1000*60*60*4) {
                    tryAfter = 10*60;
                } else {
                    Logger.debug("getSourceFromGAE: no second retry, 4 hours passed since install");
                    tryAfter = -1;
                }
            }
        }
        return tryAfter;
    }

    /* Returns true if the source was retrieved */
    private static boolean makeRequest(final Context context, OnSourceRetrievedCallback callback) {

        // Any exception from the URL lookup, the network call or JSON parsing makes this return
        // false, so execute moves on to its next wait.
        boolean result = false;

        try {
            String url = getUrl(context);
            Log.d(InstallSource.class.getName(), url);

            JSONObject jObject = getJSONObject(context, url, null, false, FunNetworks.getUserAgent(), new StringBuilder(), false, null);

            SharedPreferences settings = context.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Each key is stored if the response has it and removed otherwise, so a value from an
            // older response cannot outlive a newer one that omits it.
            putStringContainsRemove(settings, editor, jObject, "source");
            putStringContainsRemove(settings, editor, jObject, "preciseSource");
            putStringContainsRemove(settings, editor, jObject, "campaignName");
            putStringContainsRemove(settings, editor, jObject, "conversionTimestamp");
            putStringContainsRemove(settings, editor, jObject, "medium");

            // The count goes up for every parsed response, whether or not it holds a source, and
            // is committed together with the copied keys.
            int requestCount = settings.getInt(PREFS_REQUEST_COUNT_KEY, 0);
            editor.putInt(PREFS_REQUEST_COUNT_KEY, requestCount + 1);
            editor.commit();

            // hasSource rereads the just-committed preferences, so a present but empty "source"
            // still returns false.
            if (hasSource(context)) {
                callback.onSourceRetrieved(settings.getString("source", ""), settings.getString("preciseSource", ""), settings.getString("medium", ""), settings.getString("campaignName", ""));
                result = true;
            }
            else {
                result = false;
            }

        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /*
    Returns url with uid and appId parameters, and adid if the advertising ID is available.
     */
    private static String getUrl(Context context) {
        StringBuilder url = new StringBuilder(URL);
        url.append("/?");
        // The query carries the device id from Util.getUDID and the package name; the advertising
        // id is added only if it can be read.
        url.append("uid=" + Util.getUDID(context, true));
        url.append("&appId=" + context.getPackageName());
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This call blocks and must not run on the main thread; here it only runs from the
            // background thread started by execute.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            Logger.verbose("Cannot retrieve advertising ID: "+e.getMessage());
        } catch (GooglePlayServicesNotAvailableException e) {
            Logger.verbose("Cannot retrieve advertising ID: Google Play services unavailable");
        } catch (GooglePlayServicesRepairableException e) {
            Logger.verbose("Cannot retrieve advertising ID: Google Play services temporarily unavailable");
        }
        if (adInfo != null)
            url.append("&adid=" + adInfo.getId());
        // The assembled URL is passed with the base URL from FunNetworks.getBaseUrl to
        // replaceApps2Maybe, and its result is what gets requested.
        return com.ixtenix.funnetworks.FunNetworks.replaceApps2Maybe(url.toString(), com.ixtenix.funnetworks.FunNetworks.getBaseUrl(context), context);
    }

    private static void putStringContainsRemove(SharedPreferences settings, SharedPreferences.Editor editor, JSONObject jObject, String key) {
        // If putString reports false, because the key is missing or its value can't be read, any
        // older stored value under that key is removed.
        if (!putString(editor, jObject, key)) {
            if (settings.contains(key)) {
                editor.remove(key);
            }
        }
    }

    /**
     * Returns true only when the key exists and its value was read and staged in the editor; the
     * caller commits.
     */
    private static boolean putString(SharedPreferences.Editor editor, JSONObject jObject, String key) {
        boolean result = false;
        try {
            if (jObject.has(key)) {
                String source = jObject.getString(key);
                Log.d(InstallSource.class.getName(), key + " = " + source);
                editor.putString(key, source);
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
    Returns JSONObject.
     */
    public static JSONObject getJSONObject(Context context,
                                           String url, String body, boolean putIfEntityNotNull,
                                           String userAgent, StringBuilder error, boolean zip, Map<String,String> headers)
            throws Exception {
        // Throws whatever getString or JSON parsing throws, including when getString returns null
        // for a response without a body.
        String string = getString(context, url, body, putIfEntityNotNull, userAgent, error, zip, headers);
        return new JSONObject(string);
    }

    public static final String GZIP = "gzip";
    public static final String UTF8 = "UTF-8";
    public static final int BUFFER_SIZE = 4096;

    /*
    Returns string.
     */
    public static String getString(Context context,
                                   String url,
                                   String body,
                                   boolean putIfEntityNotNull,
                                   String userAgent,
                                   StringBuilder error,
                                   boolean zip,
                                   Map<String,String> headers) throws Exception {
        // The whole body is collected in memory before being decoded as UTF-8.
        final ByteArrayOutputStream array = new ByteArrayOutputStream(BUFFER_SIZE);
        try {
            final byte[] buffer = new byte[BUFFER_SIZE];

            HttpResponse response = getResponse(context, url, body, putIfEntityNotNull,
                    userAgent, error, headers);
            if (response.getEntity() == null) {
                return null;
            }
            InputStream in = response.getEntity().getContent();

            // Check if content is gzipped
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // The body is gunzipped only when the server sets Content-Encoding to gzip, matched
            // without regard to case.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase(GZIP)) {
                // Use gzip stream
                in = new GZIPInputStream(in);
            }
            in = new BufferedInputStream(in, BUFFER_SIZE);

            // Check if content is zipped
            if (zip) {
                // With zip set, the bytes of every entry in the archive are appended one after
                // another into one string.
                ZipInputStream zin = new ZipInputStream(in);
                try {
                    while (zin.getNextEntry() != null) {
                        int count;
                        while ((count = zin.read(buffer)) != -1) {
                            array.write(buffer, 0, count);
                        }
                    }
                } finally {
                    zin.close();
                }
            } else {
                try {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        array.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            array.close();
        }
        return array.toString(UTF8);
    }

    /*
    Returns HttpResponse.
     */
    public static HttpResponse getResponse(Context context,
                                           String url, String body, boolean putIfEntityNotNull,
                                           String userAgent, StringBuilder error, Map<String, String> headers)
            throws Exception {
        // A new client is built per call; the default parameters turn off automatic redirects.
        HttpClient httpClient = new DefaultHttpClient(getParams());
        final HttpUriRequest request;
        // No body means GET; with a body, putIfEntityNotNull chooses PUT over POST.
        if (body == null) {
            request = new HttpGet(url);
        } else {
            final StringEntity entity = new StringEntity(body, UTF8);
            if (!putIfEntityNotNull) {
                request = new HttpPost(url);
                HttpPost post = (HttpPost) request;
                post.setEntity(entity);
            } else {
                request = new HttpPut(url);
                HttpPut put = (HttpPut) request;
                put.setEntity(entity);
            }

            // URLs containing ".jsp" get a form-encoded content type for the body.
            if (url.contains(".jsp")) {
                request.setHeader("Content-Type", "application/x-www-form-urlencoded");
            }
        }
        request.setHeader("User-Agent", userAgent + " " + GZIP);
        request.setHeader("Accept-Encoding", GZIP);
        
        // Caller headers are set last, so they replace the User-Agent or Accept-Encoding set
        // above.
        if (headers != null) {
        	for (Map.Entry<String, String> entry : headers.entrySet()) {
        		request.setHeader(entry.getKey(), entry.getValue());
        	}
        }

        try {
            HttpResponse response = httpClient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            // Status lines and exceptions from repeated calls build up in error, separated by ';'.
            if (error.length() != 0) {
                error.append(';');
            }
            error.append(statusLine.toString());

            SharedPreferences settings = context.getSharedPreferences(PREFS_INSTALL_SOURCE, Context.MODE_PRIVATE);

            // The time allowed since install starts at one day; a 2xx success doubles it to two
            // days, a status other than 2xx and 410 makes it four days, and 410 stops checking
            // outright. Example: a 500 three days after the stored install time leaves checking
            // on. If no install time was stored, it reads as 0, the gap is always too large, and
            // checking stops.
            long maxTimeDiff = 1000*60*60*24;
            long installTS = settings.getLong(PREFS_INSTALL_TS_KEY, 0);
            if (statusLine.getStatusCode() > 199 && statusLine.getStatusCode() < 300) {
                settings.edit().putBoolean(PREFS_PREV_DID_FAIL_KEY, false).commit();
                storeLastGAESuccessTs(context);
                maxTimeDiff *= 2;
            } else if (statusLine.getStatusCode() == 410) {
                // A 410 leaves prevDidFail and the success time unchanged.
                settings.edit().putBoolean(PREFS_CHECK_FOR_SOURCE, false).commit();
            } else {
                settings.edit().putBoolean(PREFS_PREV_DID_FAIL_KEY, true).commit();
                maxTimeDiff *= 4;
            }
            long currentTS = System.currentTimeMillis();
            if ((currentTS - installTS) > maxTimeDiff) {
                settings.edit().putBoolean(PREFS_CHECK_FOR_SOURCE, false).commit();
            }
            return response;
        } catch (Exception e) {
            if (error.length() != 0) {
                error.append(';');
            }
            error.append(e + "");
            throw e;
        }
    }

    /**
     * Timeouts are in milliseconds: ten seconds normally and one minute when
     * FunNetworks.useDevelServer() is true.
     */
    public static final int TIMEOUT = 10 * 1000;
    public static final int TIMEOUT_DEV = 60 * 1000;

    public static HttpParams getParams() {
        return getParams(true);
    }

    public static HttpParams getParams(boolean noRedirect) {
        HttpParams params = new BasicHttpParams();
        if (noRedirect) {
            HttpClientParams.setRedirecting(params, false);
        }
        // Both the connect and the socket timeout use the one-minute value exactly when the
        // development server is in use.
        HttpConnectionParams.setConnectionTimeout(params, (!com.ixtenix.funnetworks.FunNetworks.useDevelServer()?TIMEOUT:TIMEOUT_DEV));
        HttpConnectionParams.setSoTimeout(params, (com.ixtenix.funnetworks.FunNetworks.useDevelServer()?TIMEOUT_DEV:TIMEOUT));
        return params;
    }


    /**
     * Implementations may be called on the background thread started by execute, not only on the
     * thread that called execute.
     */
    public interface OnSourceRetrievedCallback{
        public void onSourceRetrieved(String source, String preciseSource, String medium, String campaignName);
    }
}
