/*
 * Builds signed request URLs for an Android SDK backend, posts tracking events as a JSON array,
 * and chooses between primary and fallback base URLs. The constructor sets up one Apache
 * DefaultHttpClient with 30-second timeouts and a response interceptor that unwraps gzip bodies.
 * Every request goes through execute, which adds the Accept-Encoding, X-Bee7-Target and User-Agent
 * headers and turns failures into IOException, ServerNetworkingException or HttpResponseException.
 * Two persisted flags drive the choices. The HTTP fallback flag is set by execute and cleared by
 * sendPingRequest, and getRestUrl and resolveEventRestUrl read it. The ADID-transition flag
 * decides whether the advertising ID or the Android ID is signed and sent.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.cybeto.sdk.common.event.TrackingEvent;
import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend communication base class
 */
public abstract class AbstractBackendCommunication {

    /**
     * Utils.getBackendUrl picks between the dev and prod event hosts to set eventUrl. The two
     * plain-HTTP hosts replace eventUrl in resolveEventRestUrl once the fallback flag is on.
     */
    private static final String REST_EVENT_DEV_URL = "https://sdk-dot-event.sdkbackend.example";
    private static final String REST_EVENT_PROD_URL = "https://api.sdkbackend.example";
    private static final String REST_EVENT_DEV_FALLBACK_URL = "http://dev-proxy.sdkbackend.example";
    private static final String REST_EVENT_PROD_FALLBACK_URL = "http://api-proxy.sdkbackend.example";

    /**
     * Prefixes matched against the start of restUrl or eventUrl on a dev backend. They decide
     * which fallback URL replaces it.
     */
    protected static final String REST_SDK_ENV = "https://sdk-";
    protected static final String REST_1_ENV = "https://1-";

    /**
     * Each path ends in "?", and addCommonParams appends pairs that start with "&". The result
     * looks like ".../rest/event/v3/events/?&ts=...".
     */
    protected static final String REST_PUBLISHER_SVC_URL = "/rest/publisher/v3/svc/?";
    protected static final String REST_PUBLISHER_DEVICES_URL = "/rest/publisher/v4/devices/?";
    protected static final String REST_EVENT_EVENTS_URL = "/rest/event/v3/events/?";
    /**
     * Used as both the connection timeout and the socket read timeout, in milliseconds.
     */
    protected static final int SEND_TIMEOUT_MS = 30 * 1000;

    /**
     * Static map shared by all instances, from host prefix to X-Bee7-Target value. Every
     * constructor puts the same five entries, so the map never grows. HashMap iteration order is
     * not fixed, but overlapping keys such as "api" and "api-proxy" map to the same value, so the
     * result does not change.
     */
    private static Map<String, String> xBee7TargetMap = new HashMap<String, String>();

    private final String appId;
    private final String apiKey;
    private final String userAgent;
    private final boolean isDevBackend;
    private final DefaultHttpClient httpClient;

    /**
     * Resolved at runtime, so log lines carry the concrete subclass name.
     */
    protected final String TAG = getClass().getName();
    protected Context context;
    protected String appVersion;
    protected String platform = Utils.getPlatform();
    protected boolean advertisingOptOut;

    /**
     * restUrl is the primary base URL, and getRestUrl may return a fallback in its place.
     * forceRefresheUrls can replace it.
     */
    private String restUrl;
    private String fallbackRestUrl;
    private String devFallbackRestUrl;
    private String eventUrl;
    /**
     * Optional override for the event base URL, set through setEventBaseUrl. An empty value means
     * no override.
     */
    private String eventBaseUrl;
    /**
     * True only while the last getEventRestUrl call returned eventBaseUrl. The next call then
     * resolves the regular URL, so a retry goes to a different host.
     */
    private boolean eventBaseUrlUsed;
    private String testVendorId;
    /**
     * Read by execute. When it is true and the device is online, a failed request turns on the
     * HTTP fallback flag.
     */
    private boolean proxyEnabled = false;


    /**
     * apiKey and userAgent must have text, and context must be non-null because its package name
     * becomes appId.
     */
    public AbstractBackendCommunication(String restUrl, String fallbackRestUrl, String devFallbackRestUrl, String apiKey, String userAgent, Context context, boolean advertisingOptOut) {
        Assert.hasText(apiKey, "apiKey must not be empty");
        Assert.hasText(userAgent, "userAgent must not be empty");

        this.context = context;
        this.restUrl = restUrl;
        this.fallbackRestUrl = fallbackRestUrl;
        this.devFallbackRestUrl = devFallbackRestUrl;
        this.appId = context.getPackageName();
        this.apiKey = apiKey;
        // The " gzip" suffix is paired with the Accept-Encoding header added in execute. The
        // interceptor below then decompresses the reply.
        this.userAgent = userAgent + " gzip"; // We send accept gzip from here
        this.isDevBackend = Utils.isDevBackendEnabled(context);
        this.advertisingOptOut = advertisingOptOut;
        // eventUrl is chosen once here and chosen again only by forceRefresheUrls.
        this.eventUrl = Utils.getBackendUrl(context, REST_EVENT_DEV_URL, REST_EVENT_PROD_URL, 2);
        this.eventBaseUrl = "";
        this.eventBaseUrlUsed = false;
        // If the package lookup fails, appVersion falls back to "", so addCommonParams can still
        // URL-encode it.
        try {
            this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to get app version" + e.getMessage());
            appVersion = "";
        }

        // put overwrites existing keys, so building several instances leaves the same five
        // entries.
        xBee7TargetMap.put("api", "1");
        xBee7TargetMap.put("api-proxy", "1");
        xBee7TargetMap.put("1", "1");
        xBee7TargetMap.put("sdk", "sdk");
        xBee7TargetMap.put("dev-proxy", "sdk");

        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, SEND_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(httpParams, SEND_TIMEOUT_MS);

        this.httpClient = new DefaultHttpClient(httpParams);
        // For every response whose entity lists a gzip Content-Encoding element, the entity is
        // swapped for a GzipDecompressingEntity. Callers then read plain text. Entities without
        // that header are left unchanged.
        this.httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(
                    final HttpResponse response,
                    final HttpContext context) throws HttpException, IOException {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    Header ceheader = entity.getContentEncoding();
                    if (ceheader != null) {
                        HeaderElement[] codecs = ceheader.getElements();
                        for (int i = 0; i < codecs.length; i++) {
                            if ("gzip".equalsIgnoreCase(codecs[i].getName())) {
                                response.setEntity(new GzipDecompressingEntity(entity));
                                return;
                            }
                        }
                    }
                }

            }

        });

    }

    /** Add common parameters to StringBuilder
     *
     * @param sb StringBuilder with URL
     * @param advertisingId advertising ID
     * @param doTransition should perform transition check
     * @throws java.io.UnsupportedEncodingException on unsupported encoding
     * @return true if an advertising ID is sent while not yet transitioned to it
     */
    protected boolean addCommonParams(StringBuilder sb, String advertisingId, boolean doTransition) throws UnsupportedEncodingException {
        // The signature is SHA-1 over appId, apiKey, timestamp and the chosen ID, joined with no
        // separators. The method returns true only when doTransition is set, the device has not
        // transitioned, and an advertising ID is present. Both IDs are sent in that case.
        boolean res = false;
        long timestamp = System.currentTimeMillis();
        String adId = advertisingId;
        String androidId = "";
        StringBuilder valueToSign = new StringBuilder(100);

        valueToSign.append(appId);
        valueToSign.append(apiKey);
        valueToSign.append(timestamp);

        // With doTransition, a missing advertising ID signs the Android ID and stores the
        // not-transitioned state. In that case the Android ID travels only as androidId, and adId
        // stays empty.
        if (doTransition) {
            if (isTransitionedToADID()) {
                if (Utils.hasText(adId)) {
                    valueToSign.append(adId);
                } else {
                    androidId = Utils.getAndroidId(context);
                    valueToSign.append(androidId);
                    setTransitionedToADID(false); //fall back to android id
                }
            } else {
                if (Utils.hasText(adId)) {
                    valueToSign.append(adId);
                    androidId = Utils.getAndroidId(context);
                    res = true; //both IDs are sent, a transition to ADVERTISING ID can be done
                } else {
                    androidId = Utils.getAndroidId(context);
                    valueToSign.append(androidId);
                    setTransitionedToADID(false); //fall back to android id
                }
            }
        } else {
            // Without doTransition, androidId stays empty. When adId is missing or the device has
            // not transitioned, adId is replaced by the Android ID, which is then sent under the
            // advertisingId key.
            if (isTransitionedToADID()) {
                if (Utils.hasText(adId)) {
                    valueToSign.append(adId);
                } else {
                    adId = Utils.getAndroidId(context);
                    valueToSign.append(adId);
                }
            } else {
                adId = Utils.getAndroidId(context);
                valueToSign.append(adId);
            }
        }

        // Stops the request when neither identifier could be obtained, because the signature would
        // lack an ID.
        if (!Utils.hasText(adId) && !Utils.hasText(androidId)) {
           throw new RuntimeException("Failed to get A id");
        }

        String signature = Utils.encodeWithAlgorithm(Utils.EncodingAlgorithm.SHA1, valueToSign.toString());
        // ts must be the same timestamp that went into valueToSign, or the signature would not
        // match the query.
        sb.append("&ts=").append(timestamp);
        sb.append("&s=").append(signature);
        sb.append("&appId=").append(appId);
        sb.append("&appVersion=").append(URLEncoder.encode(String.valueOf(appVersion), "UTF-8"));
        sb.append("&platform=").append(platform);
        // The library version is a fixed literal, not read from the event data.
        sb.append("&lv=").append("2.16.3");
        sb.append("&lc=").append(Utils.getLanguageCode());
        sb.append("&osv=").append(Build.VERSION.RELEASE);
        sb.append("&osl=").append(Build.VERSION.SDK_INT);
        sb.append("&dm=").append(URLEncoder.encode(Build.MODEL, "UTF-8"));

        // advertisingOptOut is sent only together with an advertisingId value.
        if (Utils.hasText(adId)) {
            sb.append("&advertisingId=").append(adId);
            sb.append("&advertisingOptOut=").append(advertisingOptOut);
        }
        if (Utils.hasText(androidId)) {
            sb.append("&androidId=").append(androidId);
        }

        int networkState = Utils.networkState(context);
        sb.append("&wifi=").append(networkState);
        sb.append("&jb=").append(Utils.isRooted());

        String imsi = Utils.getIMSI(context);
        // The carrier is added only when the IMSI is present and the carrier has text. mpt is
        // added only when Utils.networkState returned 1 and Utils.getMPT has text.
        if (Utils.hasText(imsi)) { //add imsi, carrier and mpt if imsi is available
            sb.append("&imsi=").append(URLEncoder.encode(imsi, "UTF-8"));
            if (Utils.hasText(Utils.getCarrier())) {
                sb.append("&crr=").append(URLEncoder.encode(Utils.getCarrier(), "UTF-8"));
            }
            if (networkState == 1) {
                String nt = Utils.getMPT(context);
                if (Utils.hasText(nt)) {
                    sb.append("&mpt=").append(nt);
                }
            }
        }

        return res;
    }

    protected boolean isTransitionedToADID() {
        // The default is true, so a device with no stored value counts as already transitioned to
        // the advertising ID. The multi-process mode lets other processes of the app share the
        // value.
        SharedPreferences sharedPref = context.getSharedPreferences("Bee7CommConf", Utils.getMultiProcessPrefMode());
       return sharedPref.getBoolean("Bee7_TransitionToADID_Done", true);
    }

    protected void setTransitionedToADID(boolean transitioned) {
        SharedPreferences sharedPref = context.getSharedPreferences("Bee7CommConf", Utils.getMultiProcessPrefMode());
        // commit writes synchronously, so the next isTransitionedToADID call in the same request
        // sees the new value.
        sharedPref.edit().putBoolean("Bee7_TransitionToADID_Done", transitioned).commit();
    }

    /**
     * Probes the primary restUrl only while the fallback flag is on, and at most once per
     * secondsInterval. For example, with an interval of 300 and the last attempt 120 seconds ago,
     * the method returns without sending.
     */
    public void sendPingRequest(int secondsInterval) {
        if (!SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) { //Don't ping if fallback URL isn't enabled
            Logger.debug(TAG, "Skip ping, no fallback");
            return;
        }

        long timestamp = SharedPreferencesHelper.getDefaultHttpRetryIntervalTimestamp(context);
        long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds((System.currentTimeMillis() - timestamp));
        if (elapsedSeconds < secondsInterval){
            Logger.debug(TAG, "Skip ping, not yet");
            return; //Don't ping within the retry interval
        }
        String requestUrl = restUrl + "/rest/event/ping/default";
        // The timestamp is stored before the request, so even a failed ping waits a full interval
        // before the next try.
        SharedPreferencesHelper.saveDefaultHttpRetryIntervalTimestamp(context);
        HttpGet request = new HttpGet(requestUrl);
        try {
            Logger.debug(TAG, "Sending ping request");
            // Calls restUrl directly rather than getRestUrl, so the ping tests whether the primary
            // host works again.
            HttpResponse response = execute(request);
            String responseString = EntityUtils.toString(response.getEntity());
            Logger.debug(TAG, "Ping response: " + responseString);
            // Only a body equal to "OK", ignoring case, clears the flag. Any other body keeps the
            // fallback on.
            if(responseString.equalsIgnoreCase("OK")) {
                Logger.debug(TAG, "Ping: Resetting to https url");
                SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, false);
            } else {
                Logger.debug(TAG, "Ping: Response was not OK, setting fallback url flag");
                SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, true);
            }
        } catch (ServerNetworkingException e) {
            Logger.debug(TAG, "ping: Https exception");
        } catch (IOException e) {
            // Non-2xx replies arrive here as HttpResponseException, which is an IOException. They
            // are only logged, and the timestamp stays as saved.
            Logger.debug(TAG, "ping: IO exception");
        }
    }

    /** Send tracking events to server
     *
     * @param events collection of events to send
     * @param advertisingId advertising ID
     * @param appType application type
     * @param urlFallback use url fallback (http)
     * @throws org.json.JSONException -  on JSON conversion error
     * @throws IOException on network or other communication error
     */
    public void sendTrackingEvents(Collection<TrackingEvent> events, String advertisingId, String appType, boolean urlFallback ,String storeId) throws JSONException, IOException {
        // One timestamp is taken for the whole batch. Each event's offset is its time minus this
        // value, so an event logged 5000 ms earlier gets offset -5000.
        long timestamp = System.currentTimeMillis();
        String adId = advertisingId;
        // Picks the ID as addCommonParams does without doTransition: the advertising ID if
        // transitioned and present, otherwise the Android ID.
        if (isTransitionedToADID()) {
            if (!Utils.hasText(adId)) {
                adId = Utils.getAndroidId(context);
            }
        } else {
            adId = Utils.getAndroidId(context);
        }
        JSONArray eventsJ = new JSONArray();
        for (TrackingEvent te : events) {
            // Events without a library version are dropped from the body but are not removed from
            // the events collection.
            if (te.getLv()!=null && !te.getLv().isEmpty()){ //skip events without library version
                JSONObject eventJ = new JSONObject();
                eventJ.put("seqNum", te.getSequenceNumber());
                if (Utils.hasText(te.getReportingId()))
                    eventJ.put("reportingId", te.getReportingId());
                eventJ.put("advertisingId", adId);
                eventJ.put("publisherId", te.getPublisherId());
                eventJ.put("advertiserId", te.getAdvertiserId());
                eventJ.put("appVersion",te.getAppVersion());
                eventJ.put("lv", te.getLv());
                eventJ.put("osv", te.getOsv());
                eventJ.put("dm", te.getDm());
                eventJ.put("type", te.getType());
                eventJ.put("wifi", te.getNetwork());
                eventJ.put("jb", te.isRooted());
                eventJ.put("offset", te.getTimestamp() - timestamp);
                if (Utils.hasText(te.getParameter1())) {
                    eventJ.put("p1", te.getParameter1());
                }
                if (Utils.hasText(te.getParameter2())) {
                    eventJ.put("p2", te.getParameter2());
                }
                // For the two session event types, p3 and p4 are sent as offsets from the batch
                // timestamp, like offset. Other types send them as stored.
                if (te.getType().equals(TrackingEventHelper.EventType.CLIENT_PUBLISHER_SESSION.toString()) || te.getType().equals(TrackingEventHelper.EventType.CLIENT_ADVERTISER_SESSION.toString())) {
                    eventJ.put("p3", te.getParameter3() - timestamp);
                    eventJ.put("p4", te.getParameter4() - timestamp);
                } else {
                    eventJ.put("p3", te.getParameter3());
                    eventJ.put("p4", te.getParameter4());
                }
                if (Utils.hasText(te.getParameter5())) {
                    eventJ.put("p5", te.getParameter5());
                }
                if (Utils.hasText(te.getParameter6())) {
                    eventJ.put("p6", te.getParameter6());
                }
                if (Utils.hasText(te.getData())) {
                    eventJ.put("data", te.getData());
                }
                if (Utils.hasText(te.getServingId())) {
                    eventJ.put("servingId", te.getServingId());
                }
                // campaignId is sent only when positive. lo, lu, lx and ly are sent only when they
                // are 0 or above, so -1 means absent.
                if (te.getCampaignId() > 0) {
                    eventJ.put("campaignId", te.getCampaignId());
                }
                if (te.getLo() > -1) {
                    eventJ.put("lo", te.getLo());
                }
                if (te.getLu() > -1) {
                    eventJ.put("lu", te.getLu());
                }
                if (te.getLx() > -1) {
                    eventJ.put("lx", te.getLx());
                }
                if (te.getLy() > -1) {
                    eventJ.put("ly", te.getLy());
                }
                if (Utils.hasText(te.getAdunitId())) {
                    eventJ.put("adUnitId", te.getAdunitId());
                }
                if (Utils.hasText(te.getPt())) {
                    eventJ.put("pt", te.getPt());
                }

                eventsJ.put(eventJ);
            }
        }
        String jsonBody = eventsJ.toString();

        // This call flips eventBaseUrlUsed, which is what makes a retry go to a different host
        // than the first attempt.
        final String evRestUrl = getEventRestUrl();
        
        //Assemble the URL
        StringBuilder sb = new StringBuilder(300);
        sb.append(evRestUrl).append(REST_EVENT_EVENTS_URL);
        // The return value is ignored here. The raw advertisingId is passed, and addCommonParams
        // applies its own ID fallback.
        addCommonParams(sb, advertisingId, false);

        sb.append("&appType=").append(appType);
        if (storeId != null && !TextUtils.isEmpty(storeId)){
            sb.append("&storeId=").append(URLEncoder.encode(storeId, "UTF-8"));
        }

        String url = sb.toString();

        HttpPost request = new HttpPost(url);
        setJsonBody(request, jsonBody);

        Logger.debug(TAG, "Sending tracking events to {0} with body {1}", url, jsonBody);
        try {
            HttpResponse response = execute(request);
            // The body is consumed so the client's connection can be reused. The status code is
            // already known to be 2xx, because execute throws otherwise.
            EntityUtils.consume(response.getEntity());
            int responseCode = response.getStatusLine().getStatusCode();
        } catch (ServerNetworkingException e) {
            // urlFallback only marks that one retry has already happened. The retry URL comes from
            // getEventRestUrl and the fallback flag that execute has just set. The recursion
            // therefore runs at most twice before it throws.
            if (urlFallback || eventBaseUrlUsed) {
                eventBaseUrlUsed = false;
                throw new IOException();
            } else {
                Logger.debug(TAG, "Https exception, retrying with fallback url");
                sendTrackingEvents(events, advertisingId, appType, true, storeId);
                return;
            }
        } catch (HttpResponseException e) {
            // After a non-2xx reply from the override host, the recursive call resolves the
            // regular event URL. A second non-2xx reply from that host is rethrown, because
            // eventBaseUrlUsed is then false.
            if (eventBaseUrlUsed) {
                Logger.debug(TAG, e, "Http response exception retrying with url");
                Logger.debug(TAG, "Https exception, retrying with fallback url");
                sendTrackingEvents(events, advertisingId, appType, true, storeId);
                return;
            } else {
                throw e;
            }
        }
        // Reset after success so the next batch tries eventBaseUrl first again.
        eventBaseUrlUsed = false;
        Logger.debug(TAG, "Sent tracking events to {0}", url);
    }


    /** Add HTTP header for compressed data acceptance
     *
     * @param request HttpRequest to modify
     */
    protected void addGzipAcceptance(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }

    /** Add HTTP header for target
     *
     * @param request HttpUriRequest to modify
     */
    protected void addBee7Target(HttpUriRequest request) {
        // Finds the target from a map key that the host starts with. For example,
        // "api.sdkbackend.example" gives "1" and "sdk-dot-event..." gives "sdk". Otherwise it uses
        // the part before the first dash of the first label, so "foo-bar.x" gives "foo". A host
        // with no matching key and no dash in its first label gets no header.
        if (request != null && !TextUtils.isEmpty(request.getURI().getHost())) {
            String uri = request.getURI().getHost();
            String target = null;

            for (String key : xBee7TargetMap.keySet()) {
                if (uri.startsWith(key)) {
                    target = xBee7TargetMap.get(key);
                    break;
                }
            }

            if (target == null) {
                String[] prefix = uri.split("[\\.]");
                if (prefix.length > 0 && prefix[0].contains("-")) {
                    String[] prefixParts = prefix[0].split("[\\-]");
                    if (prefixParts.length > 0) {
                        target = prefixParts[0];
                    }
                }
            }

            if (target != null) {
                Logger.debug(TAG, "Adding X-Bee7-Target to request: " + target);
                request.addHeader("X-Bee7-Target", target);
            }
        }
    }

    /** Set JSON content type
     *
     * @param request request to modify
     */
    protected void setJsonContentType(HttpRequest request) {
        request.setHeader("Content-Type", "application/json");
    }

    /** Set JSON body (corresponding content type is also set)
     *
     * @param request HttpEntityEnclosingRequest to modify
     * @param json JSON data
     * @throws java.io.UnsupportedEncodingException on unsupported encoding
     */
    protected void setJsonBody(HttpEntityEnclosingRequest request, String json) throws UnsupportedEncodingException {
        setJsonContentType(request);

        // The Content-Type is set even when no body is attached. An empty event list still sends
        // "[]".
        if (Utils.hasText(json)) {
            StringEntity jsonBody = new StringEntity(json, "UTF-8");
            request.setEntity(jsonBody);
        }
    }

    protected String getTestVendorId() {
        return testVendorId;
    }

    /** Execute network requests and throw if error response code received
     *
     * @param request request to execute
     * @return response
     * @throws IOException on network communication error, method is also thrown on server error
     */
    protected HttpResponse execute(HttpUriRequest request) throws IOException, ServerNetworkingException
    {
        // Throws for any status outside 200–299.
        return execute(request, true);
    }

    /** Execute network requests and optionally, do not throw exception in case of error response code received from server
     *
     * @param request request to execute
     * @param checkResponseCodeAndThrow should throw on server error if true
     * @return response
     * @throws IOException on network communication error, method is also thrown on server error
     */
    protected HttpResponse execute(HttpUriRequest request, boolean checkResponseCodeAndThrow) throws IOException, ServerNetworkingException
    {
        // Headers are added on every call, so subclasses need not set them.
        addGzipAcceptance(request);
        addBee7Target(request);
        request.setHeader("User-Agent", getUserAgent());
        Logger.debug(TAG, "REST {0}...", request.getMethod());

        HttpResponse response;
        try {
            // Any exception from the client is wrapped. When the device is online and the proxy is
            // enabled, the persisted fallback flag is turned on and ServerNetworkingException
            // signals callers to retry. In every other case the result is a plain IOException.
            response = httpClient.execute(request);
        } catch (Exception e) {
            Logger.debug(TAG, e, "Exception: {0}", e.getMessage());
            String className = e.getClass().getName().toLowerCase();
            boolean timeoutException = className.contains("timeout");
            if (Utils.isOnline(context) && isProxyEnabled()) { // If online and using proxy, switch the fallback on
                SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, true);
                throw new ServerNetworkingException(e);
            } else {
                throw new IOException(e);
            }
        } catch (Error e) {
            Logger.debug(TAG, e, "Error: {0}", e.getMessage());
            throw new IOException(e);
        }

        int responseCode = response.getStatusLine().getStatusCode();
        Logger.debug(TAG, "REST {0} response code {1} with reason: {2}", request.getMethod(), responseCode, response.getStatusLine());

        // The entity is consumed before throwing so the connection is released. With
        // checkResponseCodeAndThrow false, callers get every response and must consume its entity
        // themselves.
        if (checkResponseCodeAndThrow && !(responseCode >= 200 && responseCode < 300)) {
            EntityUtils.consume(response.getEntity());
            throw new HttpResponseException(responseCode, "Error in response: " + response.getStatusLine());
        }

        return response;
    }

    /** Parse string body from response
     *
     * @param response response to parse
     * @return string
     * @throws org.apache.http.ParseException on parse error
     * @throws IOException on processing error
     */
    protected String getStringBody(HttpResponse response) throws org.apache.http.ParseException, IOException {
        // Decodes the body as UTF-8. When gzip was used, the body has already been unwrapped by
        // the interceptor.
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }


    /** Decompress gzip HTTP entity
     *
     */
    private static class GzipDecompressingEntity extends HttpEntityWrapper {
        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException {
            // Each call wraps the underlying stream in a new GZIPInputStream, so the body bytes
            // are inflated as they are read.
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            // -1 marks the length as unknown, because the Content-Length header describes the
            // compressed size.
            return -1;
        }
    }

    /** Parse JSON object from response
     *
     * @param response response to parse
     * @return JSON object
     * @throws org.apache.http.ParseException on parse error
     * @throws IOException on processing error
     * @throws org.json.JSONException on JSON conversion error
     */
    protected JSONObject getJsonBody(HttpResponse response) throws org.apache.http.ParseException, IOException, JSONException {
        String responseBody = getStringBody(response);
        // Throws JSONException when the body is not a single JSON object, including a JSON array.
        return new JSONObject(responseBody);
    }

    public String getRestUrl() {
        if (SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) {
            if(isDevBackend) {
                return restUrl.startsWith(REST_SDK_ENV) ? devFallbackRestUrl : restUrl.startsWith(REST_1_ENV) ? fallbackRestUrl : restUrl;
            } else
                return fallbackRestUrl;
        } else {
            return restUrl;
        }
    }

    public String getEventRestUrl() {
        // With an override set, calls alternate: the first returns eventBaseUrl, the next returns
        // the resolved URL, then the override again. Without an override, every call resolves the
        // URL.
        String evRestUrl;
        if (eventBaseUrlUsed) {
            eventBaseUrlUsed = false;
            evRestUrl = resolveEventRestUrl();
        } else {
            if (Utils.hasText(eventBaseUrl)) {
                eventBaseUrlUsed = true;
                evRestUrl = eventBaseUrl;
            } else {
                evRestUrl = resolveEventRestUrl();
            }
        }

        return evRestUrl;
    }

    private String resolveEventRestUrl() {
        if (SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) {
            if(isDevBackend) {
                // Uses the same prefix rules as getRestUrl, but with the event fallback constants.
                return eventUrl.startsWith(REST_SDK_ENV) ? REST_EVENT_DEV_FALLBACK_URL : eventUrl.startsWith(REST_1_ENV) ? REST_EVENT_PROD_FALLBACK_URL : eventUrl;            } else {
                return REST_EVENT_PROD_FALLBACK_URL;
            }
        } else {
            return eventUrl;
        }
    }


    public String getAppId() {
        return appId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isTestModeEnabled() {
        // Test mode is on whenever a test vendor ID with text has been set.
        return Utils.hasText(testVendorId);
    }

    public void setTestVendorId(String testVendorId) {
        this.testVendorId = testVendorId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public void setEventBaseUrl(String eventBaseUrl) {
        this.eventBaseUrl = eventBaseUrl;
    }

    /** use this method only if the urls are updated (refreshed) during the application lifecycle*/
	public void forceRefresheUrls(String restDevUrl, String restProdUrl, String restProdFallbackUrl, String restDevFallbackUrl){
        // Recomputes restUrl and eventUrl. The eventBaseUrl override, eventBaseUrlUsed and the
        // persisted fallback flag are left unchanged.
        restUrl = Utils.getBackendUrl(context, restDevUrl, restProdUrl, 0);
        fallbackRestUrl = restProdFallbackUrl;
        devFallbackRestUrl = restDevFallbackUrl;
        eventUrl = Utils.getBackendUrl(context, REST_EVENT_DEV_URL, REST_EVENT_PROD_URL, 2);
    }
}
