/*
 * Builds and sends the publisher's HTTP requests on top of AbstractBackendCommunication, which
 * supplies the base URL, request execution and JSON helpers. Most calls build their URL with
 * url(), which adds the common parameters, store id and test vendor. They then go through send(),
 * which POSTs a JSON body and retries once with urlFallback set on a ServerNetworkingException.
 * fetchConfig repeats that retry itself because it adds its own query parameters. Click and
 * deep-link resolution instead issue a GET with redirects off and read the Location header.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.ServerNetworkingException;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The publisher's backend calls: configuration, server rewards, click URLs and the reports
 * (queried advertisers, app metrics, conversions, promo impressions).
 */
final class PublisherBackendCommunication extends AbstractBackendCommunication {

    /**
     * The constructor and forceRefresheUrls hand the dev and prod URLs to Utils.getBackendUrl to
     * pick the REST base, and both fallback URLs to the superclass for the retry path.
     */
    private static final String REST_PROD_URL = "https://api.pubsdk.example";
    private static final String REST_DEV_URL = "https://sdk-api.pubsdk.example";
    private static final String REST_PROD_FALLBACK_URL = "http://api-proxy.pubsdk.example";
    private static final String REST_DEV_FALLBACK_URL = "http://dev-proxy.pubsdk.example";

    /**
     * Each path ends in "?" so that the parameters url() appends right after it form the query
     * string.
     */
    private static final String REST_REWARDS_URL = "/rest/publisher/v3/svc/rewards/?";
    private static final String REST_CLEAR_URL = "/rest/publisher/v3/svc/clear/?";
    private static final String REST_QUERY_URL = "/rest/publisher/v3/svc/query/?";
    private static final String REST_METRICS_URL = "/rest/publisher/v3/svc/metrics/?";
    private static final String REST_CONVERSIONS_URL = "/rest/publisher/v3/svc/conversions/?";

    /**
     * Passed to addCommonParams, so it goes out with every request built by url().
     */
    private final String advertisingId;

    public PublisherBackendCommunication(Context c, String apiKey, String advertisingId, String userAgent, boolean advertisingOptOut) {
        super(Utils.getBackendUrl(c, REST_DEV_URL, REST_PROD_URL, 0), REST_PROD_FALLBACK_URL, REST_DEV_FALLBACK_URL, apiKey, userAgent, c, advertisingOptOut);
        this.advertisingId = advertisingId;
    }

    /**
     * Re-derives the base and fallback URLs from the same four constants the constructor uses.
     */
    public void forceRefresheUrls() {
        forceRefresheUrls(REST_DEV_URL, REST_PROD_URL, REST_PROD_FALLBACK_URL, REST_DEV_FALLBACK_URL);
    }

    /**
     * The result is base, then path, then common parameters. storeId is added URL-encoded only
     * when it has text, and testVendorId only in test mode. transition is passed through to
     * addCommonParams: fetchConfig sets it and send never does.
     */
    private StringBuilder url(String path, boolean transition, String storeId) throws IOException {
        StringBuilder sb = new StringBuilder(getRestUrl()).append(path);
        addCommonParams(sb, advertisingId, transition);
        if (Utils.hasText(storeId)) {
            sb.append("&storeId=").append(URLEncoder.encode(storeId, "UTF-8"));
        }
        if (isTestModeEnabled()) {
            sb.append("&testVendorId=").append(getTestVendorId());
        }
        return sb;
    }

    /**
     * Sends the request; on a failure of the secure connection it goes once more through the
     * fallback URL (the fallback flag is then set).
     */
    private HttpResponse send(String path, String storeId, String body, boolean urlFallback) throws IOException {
        // The URL is rebuilt on every attempt, so the retry uses whatever base getRestUrl returns
        // at that moment.
        HttpPost request = new HttpPost(url(path, false, storeId).toString());
        setJsonBody(request, body);
        Logger.debug(TAG, "POST {0} {1}", request.getURI(), body);
        try {
            // Only ServerNetworkingException leads to the retry; an IOException from execute
            // propagates at once.
            return execute(request);
        } catch (ServerNetworkingException e) {
            // The second attempt has already failed, so its error is wrapped and thrown; there are
            // at most two attempts.
            if (urlFallback) {
                throw new IOException(e);
            }
            return send(path, storeId, body, true);
        }
    }

    /**
     * Optional arguments go into the query only when non-null, and variantId only when it has
     * text. hasPassedAgeGate is written as true or false, and offerType by its enum name, e.g.
     * &offerType=XPROMO. lastConfigTimestamp is sent as lastResponseTs, and the body is
     * {"installedAdvertisers":[...]}.
     */
    public JSONObject fetchConfig(Collection<String> installedAdvertiserIds, long lastConfigTimestamp, boolean urlFallback,
            Boolean hasPassedAgeGate, Integer birthYear, String variantId, Publisher.AppOffersType offerType, String storeId,
            Integer gender) throws IOException, JSONException {
        StringBuilder sb = url(REST_PUBLISHER_DEVICES_URL, true, storeId);
        sb.append("&lastResponseTs=").append(lastConfigTimestamp);
        if (hasPassedAgeGate != null) {
            sb.append("&ageGate=").append(hasPassedAgeGate);
        }
        if (birthYear != null) {
            sb.append("&birthYear=").append(birthYear);
        }
        if (gender != null) {
            sb.append("&gender=").append(gender);
        }
        if (Utils.hasText(variantId)) {
            sb.append("&variantId=").append(URLEncoder.encode(variantId, "UTF-8"));
        }
        if (offerType != null) {
            sb.append("&offerType=").append(offerType);
        }
        JSONObject bodyJ = new JSONObject();
        bodyJ.put("installedAdvertisers", new JSONArray(installedAdvertiserIds));
        HttpPost request = new HttpPost(sb.toString());
        setJsonBody(request, bodyJ.toString());
        Logger.debug(TAG, "Fetching configuration from {0}...", request.getURI());
        HttpResponse response;
        try {
            response = execute(request);
        } catch (ServerNetworkingException e) {
            // This follows the same one-retry rule as send(): the recursive call repeats every
            // argument with urlFallback true.
            if (urlFallback) {
                throw new IOException(e);
            }
            return fetchConfig(installedAdvertiserIds, lastConfigTimestamp, true, hasPassedAgeGate, birthYear, variantId,
                    offerType, storeId, gender);
        }
        JSONObject jsonBody = getJsonBody(response);
        // A fixed library version string is put under its own key before the object is returned.
        jsonBody.put("bee7LibVersion", "2.16.3");
        return jsonBody;
    }

    /**
     * Rewards granted on the server: points by advertiser app id (the answer's "rewards" object).
     */
    public Map<String, Integer> fetchServerRewards(boolean urlFallback, String storeId) throws IOException, JSONException {
        // A POST with no body, sent through send() with the same fallback retry.
        JSONObject json = getJsonBody(send(REST_REWARDS_URL, storeId, null, urlFallback));
        Map<String, Integer> rewards = new HashMap<String, Integer>();
        // A missing or non-object "rewards" gives an empty map, and getInt throws JSONException
        // for a value it can't read as an int. For example, {"rewards":{"app1":5}} gives {app1=5}.
        JSONObject rewardsJ = json.optJSONObject("rewards");
        if (rewardsJ != null) {
            Iterator<String> keys = rewardsJ.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                rewards.put(key, rewardsJ.getInt(key));
            }
        }
        return rewards;
    }

    public void clearDeviceState(String onetimeToken, String deviceId, boolean urlFallback, String storeId) throws IOException {
        Map<String, String> body = new HashMap<String, String>();
        body.put("token", onetimeToken);
        body.put("deviceId", deviceId);
        // The response body is consumed only to release the connection; its content is ignored, as
        // in the other report calls.
        EntityUtils.consume(send(REST_CLEAR_URL, storeId, new JSONObject(body).toString(), urlFallback).getEntity());
    }

    public void sendQueriedAdvertisers(Map<String, Map<PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields, String>> advertisers,
            long configTimestamp, boolean urlFallback, String storeId) throws IOException, JSONException {
        // Produces {"lastResponseTs":ts,"advertisers":{appId:{field:value,...},...}}.
        JSONObject advertisersJ = new JSONObject();
        for (Map.Entry<String, Map<PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields, String>> entry : advertisers.entrySet()) {
            JSONObject fieldsJ = new JSONObject();
            for (Map.Entry<PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields, String> field : entry.getValue().entrySet()) {
                // Field keys come from the enum constant's toString, so renaming a constant
                // changes the key sent.
                fieldsJ.put(field.getKey().toString(), field.getValue());
            }
            advertisersJ.put(entry.getKey(), fieldsJ);
        }
        JSONObject bodyJ = new JSONObject();
        // configTimestamp goes out under the same lastResponseTs name that fetchConfig uses in its
        // query.
        bodyJ.put("lastResponseTs", configTimestamp);
        bodyJ.put("advertisers", advertisersJ);
        EntityUtils.consume(send(REST_QUERY_URL, storeId, bodyJ.toString(), urlFallback).getEntity());
    }

    public void sendAppMetricsResults(Map<String, AppMetricsHelper.Result> data, boolean urlFallback, String storeId) throws IOException, JSONException {
        JSONObject appsJ = new JSONObject();
        for (Map.Entry<String, AppMetricsHelper.Result> entry : data.entrySet()) {
            // One object per app id, filled from the Result's firstInstallTime, lastUpdateTime and
            // lastPublisherSession.
            JSONObject resultJ = new JSONObject();
            resultJ.put("installed", entry.getValue().firstInstallTime);
            resultJ.put("updated", entry.getValue().lastUpdateTime);
            resultJ.put("publisherSession", entry.getValue().lastPublisherSession);
            appsJ.put(entry.getKey(), resultJ);
        }
        EntityUtils.consume(send(REST_METRICS_URL, storeId, new JSONObject().put("apps", appsJ).toString(), urlFallback).getEntity());
    }

    public void sendConversionsInfo(Collection<String> installedAdvertisers, String data, boolean urlFallback, String storeId) throws IOException, JSONException {
        JSONObject bodyJ = new JSONObject();
        // The body is {"installed":[ids],"data":data}, with data passed as given.
        bodyJ.put("installed", new JSONArray(installedAdvertisers));
        bodyJ.put("data", data);
        EntityUtils.consume(send(REST_CONVERSIONS_URL, storeId, bodyJ.toString(), urlFallback).getEntity());
    }

    /**
     * Impressions of promo offers go to the URL the promo configuration gives, with the payload
     * as the body (a GET without one).
     */
    public void sendPromoImpressions(String impsUrl, JSONArray payload) {
        try {
            HttpUriRequest request;
            // A null payload sends a GET, and otherwise the array is POSTed as JSON. The request
            // goes straight to impsUrl, not through url(), so no common parameters or fallback are
            // added.
            if (payload == null) {
                request = new HttpGet(impsUrl);
            } else {
                HttpPost post = new HttpPost(impsUrl);
                setJsonBody(post, payload.toString());
                request = post;
            }
            EntityUtils.consume(execute(request).getEntity());
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to send promo impressions");
        }
    }

    /**
     * The text at url (the monitor list of app metrics).
     */
    public String fetchString(String url) throws IOException {
        try {
            // There is no fallback retry here: a ServerNetworkingException is wrapped in an
            // IOException at once.
            return getStringBody(execute(new HttpGet(url)));
        } catch (ServerNetworkingException e) {
            throw new IOException(e);
        }
    }

    /**
     * The click URL of an offer with where and how it was clicked. With resolving, the URL is
     * requested and the redirect it answers with (the store's URL) is the result.
     */
    public String resolveClickUrl(URL clickUrl, int clickOrigin, boolean allowApkMarketUri, Boolean isVideoAd,
            Pair<Integer, Integer> position, GameWallConfiguration.LayoutType lo, GameWallConfiguration.UnitType lu,
            boolean resolve, boolean fallback, String storeId, String adUnitId) throws AppOfferStartException {
        StringBuilder sb = new StringBuilder(clickUrl.toString());
        // A URL without a query gets "?cor=" and one with a query gets "&cor="; for example,
        // clickOrigin 2 on a URL ending in ?a=1 gives ?a=1&cor=2.
        sb.append(clickUrl.getQuery() == null ? "?" : "&").append("cor=").append(clickOrigin);
        if (isVideoAd != null) {
            sb.append("&cvo=").append(isVideoAd.booleanValue());
        }
        if (position != null) {
            // position.first and position.second are sent as lx and ly.
            sb.append("&lx=").append(position.first).append("&ly=").append(position.second);
        }
        if (lo != null) {
            sb.append("&lo=").append(lo.ordinal());
        }
        if (lu != null) {
            sb.append("&lu=").append(lu.ordinal());
        }
        if (Utils.hasText(adUnitId)) {
            sb.append("&adUnitId=").append(adUnitId);
        }
        if (fallback) {
            sb.append("&fallback=true");
        }
        String url = sb.toString();
        // Without resolving no request is made, and the decorated click URL itself is returned.
        if (!resolve) {
            return url;
        }
        String resolved = resolveRedirect(url);
        // Getting no redirect (a 2xx, or a 3xx without Location) fails the start; the exception
        // carries 200 as its code.
        if (resolved == null) {
            throw new AppOfferStartException("No redirect from click URL", "No redirect", 200, url);
        }
        if (!allowApkMarketUri && resolved.startsWith("market://") && !resolved.startsWith("market://details")) {
            throw new AppOfferStartException("Market URI not allowed", "Market URI", 0, url);
        }
        return resolved;
    }

    /**
     * A deep link's target: with resolving, the redirect the link answers with (null when none).
     */
    public String resolveDeepLink(String url, boolean urlFallback, boolean resolve) throws AppOfferStartException {
        // Without resolving the url comes back unchanged; with it, the result may be null, and
        // failures surface as AppOfferStartException.
        return resolve ? resolveRedirect(url) : url;
    }

    private String resolveRedirect(String url) throws AppOfferStartException {
        HttpGet request = new HttpGet(url);
        // Redirects are turned off so that the first response's Location header can be read
        // instead of followed.
        request.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
        try {
            HttpResponse response = execute(request, false);
            // The body is consumed first only to free the connection; the status line and headers
            // stay readable on the response.
            EntityUtils.consume(response.getEntity());
            int code = response.getStatusLine().getStatusCode();
            // Any 4xx or 5xx fails with the server's reason phrase and status code.
            if (code >= 400) {
                throw new AppOfferStartException("Click URL failed", response.getStatusLine().getReasonPhrase(), code, url);
            }
            Header location = response.getFirstHeader("Location");
            // Only a 3xx with a Location header yields a target; for example, a 302 with Location
            // gives its value and a 204 gives null.
            return (code >= 300 && location != null) ? location.getValue() : null;
        } catch (IOException e) {
            // Network failures of either kind become AppOfferStartException with code 0 and reason
            // "Network".
            throw new AppOfferStartException(e.getMessage(), "Network", 0, url);
        } catch (ServerNetworkingException e) {
            throw new AppOfferStartException(e.getMessage(), "Network", 0, url);
        }
    }
}
