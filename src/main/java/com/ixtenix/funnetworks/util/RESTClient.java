/*
 * Performs HTTP requests over HttpURLConnection and turns the results into strings and org.json
 * values, plus helpers that build a common query string. Each overload chain leads into one full
 * getResponse. That method sets timeouts, headers, method and an optional body, then stores
 * status, headers and the body stream in a MyHttpResponse. getString drains that stream, undoing
 * gzip and optionally zip, then closes the connection, and getJSONObject parses the text. A
 * caller's StringBuilder collects response messages and exceptions across calls. The remaining
 * static helpers accept JSON fields that hold either a single value or an array.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.exceptions.NonFatalReporting;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class RESTClient {
    /**
     * Only GET and DELETE skip the body branch in getResponse; any other value may send postData.
     */
    public enum RequestType {
        GET,
        POST,
        PUT,
        DELETE
    };

    /**
     * Used as the Accept-Encoding value and also appended, after a space, to the User-Agent.
     */
    public static final String GZIP = "gzip";

    private static final int BUFFER_SIZE = 4096;
    /**
     * Connect and read timeouts in milliseconds: 10000 normally, 60000 when
     * FunNetworks.useDevelServer() is true.
     */
    private static final int TIMEOUT = 10*1000;
    private static final int TIMEOUT_DEV = 60*1000;
    private static final String UTF8 = "UTF-8";


    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    private static final String HEADER_LOCATION = "Location";

    /**
     * The fresh StringBuilder means response messages and errors never reach the caller.
     */
    public static MyHttpResponse getResponse(String urlstr) throws Exception {
        return getResponse(urlstr, new StringBuilder());
    }

    public static MyHttpResponse getResponse(String urlstr, final StringBuilder errorString) throws Exception {
        return getResponse(urlstr, null, RequestType.GET, FunNetworks.getUserAgent(), errorString);
    }

    public static MyHttpResponse getResponse(String urlstr, final String postData, final RequestType requestType, final String userAgent) throws Exception {
        return getResponse(urlstr, postData, requestType, userAgent, new StringBuilder());
    }

    public static MyHttpResponse getResponse(String urlstr, final String postData, final RequestType requestType, final String userAgent, final StringBuilder errorString) throws Exception {
        return getResponse(urlstr, postData, requestType, userAgent, errorString, null, null);
    }

    /**
     * Sends one request and returns with the connection still open; the caller must drain the
     * stream and close the connection, as getString does. A non-null forcedTimeout replaces the
     * default for both connect and read, and headers may be null or empty. Any exception is
     * appended to errorString and rethrown, so no partial response is returned.
     */
    public static MyHttpResponse getResponse(String urlstr, final String postData, final RequestType requestType, final String userAgent, final StringBuilder errorString, Integer forcedTimeout, final Map<String, String> headers) throws Exception {
        MyHttpResponse res = new MyHttpResponse();
        try {
            int timeout;
            if(forcedTimeout != null) {
                timeout = forcedTimeout;
            } else {
                if (FunNetworks.useDevelServer() == false) {
                    timeout = TIMEOUT;
                } else {
                    timeout = TIMEOUT_DEV;
                }
            }

            URL url = new URL(urlstr);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(timeout);
            urlConnection.setConnectTimeout(timeout);

            // The agent always ends in " gzip", e.g. "Agent/1.0" becomes "Agent/1.0 gzip".
            urlConnection.setRequestProperty(HEADER_USER_AGENT, userAgent + " " + GZIP);

            urlConnection.setRequestProperty(HEADER_ACCEPT_ENCODING, GZIP);

            // Caller headers are applied after the defaults, so one with the same name, such as
            // Accept-Encoding, replaces the value set above.
            if(headers != null && !headers.isEmpty()) {
                for(Map.Entry<String, String> header : headers.entrySet()) {
                    urlConnection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            if(requestType == RequestType.GET) {
                urlConnection.setRequestMethod("GET");
            } else if(requestType == RequestType.DELETE) {
                urlConnection.setRequestMethod("DELETE");
            } else {
                if (requestType==RequestType.POST) {
                    urlConnection.setRequestMethod("POST");
                }
                else if (requestType==RequestType.PUT) {
                    urlConnection.setRequestMethod("PUT");
                }

                // This Content-Type is set before the body opens the connection, and it applies
                // only to POST and PUT URLs containing ".jsp".
                if(urlstr.contains(".jsp")) {
                    urlConnection.setRequestProperty(HEADER_CONTENT_TYPE, "application/x-www-form-urlencoded");
                }

                // Chunk length 0 selects the default chunk size, so the body is streamed rather
                // than buffered to compute Content-Length. A POST or PUT with null postData sends
                // no body.
                if(postData != null) {
                    urlConnection.setDoOutput(true);
                    urlConnection.setChunkedStreamingMode(0);
                    OutputStream out = urlConnection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
                    writer.write(postData);
                    writer.flush();
                    writer.close();
                    out.close();
                }
            }

            // For GET and DELETE this call is what actually sends the request.
            int status = urlConnection.getResponseCode();
            // Messages accumulate across calls that share errorString, separated by semicolons,
            // e.g. "OK" followed by "Not Found" gives "OK;Not Found".
            if (errorString.length() != 0) {
                errorString.append(';');
            }
            errorString.append(urlConnection.getResponseMessage());

            res.setUrlConnection(urlConnection);
            res.setResponseCode(status);
            res.setResponseMessage(urlConnection.getResponseMessage());
            res.setHeaderContentEncoding(urlConnection.getHeaderField(HEADER_CONTENT_ENCODING));
            res.setHeaderLocation(urlConnection.getHeaderField(HEADER_LOCATION));
            res.setHeaderFieldList(urlConnection.getHeaderFields());
            // The header map entry with a null key holds the HTTP status line.
            res.setStatusLine(urlConnection.getHeaderFields().get(null).get(0));
            res.setContentLength(urlConnection.getContentLength());

            // For statuses of 400 and above the body comes from the error stream, stored with
            // setError; lower statuses store the normal input stream.
            if(status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                res.setError(urlConnection.getErrorStream());
            } else {
                res.setResponse(urlConnection.getInputStream());
            }

        } catch(Exception e) {
            // The exception's string form follows any message already recorded, with no separator.
            errorString.append(e);
            throw e;
        }

        return res;
    }

    public static String getString(String urlstr) throws Exception {
        return getString(urlstr, null);
    }

    /**
     * postData decides the method: null sends GET, anything else sends POST.
     */
    public static String getString(String urlstr, String postData) throws Exception {
        return getString(urlstr, postData, postData == null ? RequestType.GET : RequestType.POST, FunNetworks.getUserAgent());
    }

    public static String getString(String urlstr, String postData, RequestType requestType, String userAgent) throws Exception {
        return getString(urlstr, postData, requestType, userAgent, new StringBuilder());
    }

    public static String getString(String urlstr, String postData, RequestType requestType, String userAgent, final StringBuilder errorString) throws Exception {
        return getString(urlstr, postData, requestType, userAgent, errorString, false);
    }

    public static String getString(String urlstr, String postData, RequestType requestType, String userAgent, final StringBuilder errorString, boolean wantZip) throws Exception {
        return getString(urlstr, postData, requestType, userAgent, errorString, wantZip, null);
    }

    public static String getString(String urlstr, String postData, RequestType requestType, String userAgent, final StringBuilder errorString, boolean wantZip, Map<String, String> headers) throws Exception {
        return getString(urlstr, postData, requestType, userAgent, errorString, wantZip, headers, false);
    }


    /**
     * Reads the whole body into memory and returns it as UTF-8 text. With want200Response true,
     * any status other than exactly 200, other 2xx codes included, is reported through
     * NonFatalReporting with the URL, request body, code and received text, and null is returned
     * instead. Only the stream from res.getResponse() is read here.
     */
    public static String getString(String urlstr, String postData, RequestType requestType, String userAgent, final StringBuilder errorString, boolean wantZip, Map<String, String> headers, boolean want200Response) throws Exception {
        MyHttpResponse res = null;
        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(BUFFER_SIZE);

        int response_code;
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            int len;

            res = getResponse(urlstr, postData, requestType, userAgent, errorString, null, headers);

            response_code = res.getResponseCode();

            if (res.getResponse() != null) {
                InputStream isTmp = res.getResponse();
                String contentEncoding = res.getHeaderContentEncoding();
                // Gzip is undone only when Content-Encoding declares it, compared
                // case-insensitively; otherwise the bytes pass through unchanged.
                if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    isTmp = new GZIPInputStream(isTmp);
                }
                BufferedInputStream in = new BufferedInputStream(isTmp, BUFFER_SIZE);

                // Entry boundaries are lost, e.g. entries holding "ab" and "cd" yield "abcd".
                if (wantZip) {
                    ZipInputStream zin = new ZipInputStream(in);
                    try {
                        // concatenate the contents of all zip entries
                        while (zin.getNextEntry() != null) {
                            while ((len = zin.read(buf)) != -1) {
                                responseBuffer.write(buf, 0, len);
                            }
                        }
                    } finally {
                        zin.close();
                    }
                } else {
                    try {
                        while ((len = in.read(buf)) != -1) {
                            responseBuffer.write(buf, 0, len);
                        }
                    } finally {
                        in.close();
                    }
                }
            }
        }
        finally
        {
            // Runs even when reading throws, so the connection is always released once getResponse
            // has returned; res stays null if getResponse itself threw.
            responseBuffer.close();
            if(res != null) {
                res.closeConnection();
            }
        }


        String jsonString = null;
        if (want200Response && response_code != 200) {
            HashMap<String, String> params = new HashMap<>();
            params.put("request_url", urlstr);
            params.put("request_body", postData);
            params.put("response_code", String.valueOf(response_code));
            params.put("response", responseBuffer.toString());
            NonFatalReporting.postNonFatalException(new RuntimeException("Bad response, code: " + response_code), params);
        } else {
            jsonString = responseBuffer.toString(UTF8);
        }

        return jsonString;
    }

    public static JSONObject getJSONObject(String url, String postData, RequestType requestType, String userAgent) throws Exception {
        return getJSONObject(url, postData, requestType, userAgent, new StringBuilder());
    }

    public static JSONObject getJSONObject(String url, String postData, RequestType requestType, String userAgent, final StringBuilder errorString) throws Exception {
        return getJSONObject(url, postData, requestType, userAgent, errorString, false);
    }

    public static JSONObject getJSONObject(String url, String postData, RequestType requestType, String userAgent, final StringBuilder errorString, boolean wantZip) throws Exception {
        return getJSONObject(url, postData, requestType, userAgent, errorString, wantZip, null);
    }

    public static JSONObject getJSONObject(String url, String postData, RequestType requestType, String userAgent, final StringBuilder errorString, boolean wantZip, Map<String, String> headers) throws Exception {
        return getJSONObject(url, postData, requestType, userAgent, errorString, wantZip, headers, false);
    }

    /**
     * A body that is not a single JSON object makes the JSONObject constructor throw.
     */
    public static JSONObject getJSONObject(String url, String postData, RequestType requestType, String userAgent, final StringBuilder errorString, boolean wantZip, Map<String, String> headers, boolean want200Response) throws Exception {
        String jsonString = getString(url, postData, requestType, userAgent, errorString, wantZip, headers, want200Response);

        return new JSONObject(jsonString);
    }



    /**
     * Without unique, the result has the array's length, and if getString fails at some index,
     * that slot and all later ones stay null. With unique, first occurrences keep their order,
     * e.g. ["a","b","a"] gives ["a","b"], and a failure returns only the strings gathered so far.
     */
    private static String[] JSONArrayToStringArray(JSONArray arr, boolean unique) {
        int arrLen = arr.length();

        if(unique == false) {
            String[] res = new String[arrLen];

            try {
                for(int i = 0; i < arrLen; i++) {
                    res[i] = arr.getString(i);
                }
            } catch(Exception e) {
            }

            return res;
        } else {
            String temp;
            List<String> resList = new ArrayList<>();

            try {
                for(int i = 0; i < arrLen; i++) {
                    temp = arr.getString(i);

                    if(!resList.contains(temp)) {
                        resList.add(temp);
                    }
                }
            } catch(Exception e) {
            }

            String[] res = new String[resList.size()];

            for(int i = 0; i < resList.size(); i++) {
                res[i] = resList.get(i);
            }

            return res;
        }
    }

    /**
     * A failure at some index ends the copy and leaves that slot and later ones at 0, e.g. [5,
     * "x", 7] gives [5, 0, 0].
     */
    private static int[] JSONArrayToIntArray(JSONArray arr) {
        int arrLen = arr.length();

        int[] res = new int[arrLen];

        try {
            for(int i = 0; i < arrLen; i++) {
                res[i] = arr.getInt(i);
            }
        } catch(Exception e) {
        }

        return res;
    }

    /**
     * An array goes through JSONArrayToStringArray, a single value becomes a one-element array,
     * and a missing field gives an empty array, e.g. {"k":"v"} with id "k" gives ["v"].
     */
    public static String[] JSONArrayOrStringToStringArray(JSONObject jso, String id, boolean unique) {
        String[] res;

        try {
            res = JSONArrayToStringArray(jso.getJSONArray(id), unique);
        } catch(Exception e) {
            try {
                String temp = jso.getString(id);
                res = new String[1];
                res[0] = temp;
            } catch(Exception se) {
                res = new String[0];
            }
        }

        return res;
    }

    /**
     * Same fallback order as the string version: an array, then a single int wrapped in a
     * one-element array, then an empty array.
     */
    public static int[] JSONArrayOrIntToIntArray(JSONObject jso, String id) {
        int[] res;

        try {
            res = JSONArrayToIntArray(jso.getJSONArray(id));
        } catch(Exception e) {
            try {
                int temp = jso.getInt(id);
                res = new int[1];
                res[0] = temp;
            } catch(Exception se) {
                res = new int[0];
            }
        }

        return res;
    }

    /**
     * Tries three shapes in turn: the array from getJSONArray is returned, an object or a string
     * becomes the sole element of a new array, and anything else yields an empty array.
     */
    public static JSONArray JSONArrayOrJSONObjectToJSONArray(JSONObject jso, String id) {
        JSONArray res;

        try {
            res = jso.getJSONArray(id);
        } catch(Exception e) {
            try {
                JSONObject temp = jso.getJSONObject(id);
                res = new JSONArray();
                res.put(temp);
            } catch(Exception se) {

                try {
                    String temp = jso.getString(id);
                    res = new JSONArray();
                    res.put(temp);
                } catch(Exception se2) {

                    res = new JSONArray();
                }
            }
        }

        return res;
    }

    /**
     * Scans for the first element whose id field, read as a string, equals value. Any exception,
     * such as an element that is not an object or lacks the field, ends the scan and returns null
     * without checking later elements.
     */
    public static JSONObject findJSONObjectWithId(JSONArray array, String id, String value) {
        int arrLen = array.length();

        try {
            for(int i = 0; i < arrLen; i++) {
                JSONObject jso = array.getJSONObject(i);

                if(jso.getString(id).equals(value)) {
                    return array.getJSONObject(i);
                }
            }
        } catch(Exception e) {
        }

        return null;
    }

    public static String getCommonQueryParams(Context context, String secretKey) {
        return getCommonQueryParams(context, secretKey, null);
    }

    /**
     * Builds a query string of device, app and library values, plus s, computed with Util.SHA1
     * over u, the current time t in milliseconds and secretKey; t is sent too. If any step throws,
     * the error is logged and the parameters appended so far are returned.
     */
    public static String getCommonQueryParams(Context context, String secretKey, String stretchID) {
        Uri.Builder ub = new Uri.Builder();
        try {
            long t = System.currentTimeMillis();

            String u = FunNetworks.getUDID();
            // Keeps the text after the last slash, e.g. "a/b/c" gives "c"; with no slash,
            // lastIndexOf returns -1 and the whole prefix is kept.
            String p = FunNetworks.getGridURLPrefix().substring(FunNetworks.getGridURLPrefix().lastIndexOf("/") + 1);
            String s = Util.SHA1(u + t + secretKey);

            // A null or empty stretchID falls back to the app's package name.
            if (TextUtils.isEmpty(stretchID))
                stretchID = context.getPackageName();

            // tZO is the raw UTC offset in seconds, without daylight saving, e.g. 3600000 ms
            // becomes 3600.
            ub.appendQueryParameter("aId", stretchID)
                    .appendQueryParameter("u", URLEncoder.encode(u))
                    .appendQueryParameter("s", s)
                    .appendQueryParameter("t", String.valueOf(t))
                    .appendQueryParameter("tZO", String.valueOf(TimeZone.getDefault().getRawOffset() / 1000))
                    .appendQueryParameter("lC", Util.getO7LanguageCodeParam())
                    .appendQueryParameter("aV", URLEncoder.encode(Util.getVersionName(context)))
                    .appendQueryParameter("lV", FunNetworks.LIBRARY_VERSION)
                    .appendQueryParameter("p", p)
                    .appendQueryParameter("dM", Build.MODEL)
                    .appendQueryParameter("oV", URLEncoder.encode(Build.VERSION.RELEASE));
            // acId is added only when an account id is set.
            if (!TextUtils.isEmpty(FunNetworks.getAccountId())) {
                ub.appendQueryParameter("acId", FunNetworks.getAccountId());
            }

        } catch(Exception e) {
            Logger.error("RESTClient", "getCommonQueryParams", e);
        }

        return ub.build().toString();
    }
}
