/*
 * Requests the advertiser device configuration from the backend and returns it as JSON. The base
 * class supplies the REST URL, common parameters, request execution and body parsing. A 404 is
 * reported as rejection. On a networking failure the request is retried once, with urlFallback
 * set.
 */
package com.cybeto.sdk.advertiser;

import android.content.Context;
import android.text.TextUtils;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.ServerNetworkingException;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

final class AdvertiserBackendCommunication extends AbstractBackendCommunication {

    private static final String REST_PROD_URL = "https://api.adsdk.example";
    private static final String REST_DEV_URL = "https://dev-api.adsdk.example";
    private static final String REST_PROD_FALLBACK_URL = "http://api-proxy.adsdk.example";
    private static final String REST_DEV_FALLBACK_URL = "http://dev-proxy.adsdk.example";

    /**
     * Thrown by fetchConfig only when the backend answers 404.
     */
    public static class RejectedException extends Exception {
    }

    public AdvertiserBackendCommunication(Context c, String apiKey, String userAgent, boolean advertisingOptOut) {

        // The primary URL comes from Utils.getBackendUrl. The prod fallback URL is passed before
        // the dev one.
        super(Utils.getBackendUrl(c, REST_DEV_URL, REST_PROD_URL, 1), REST_PROD_FALLBACK_URL, REST_DEV_FALLBACK_URL, apiKey, userAgent, c, advertisingOptOut);
    }

    /**
     * Callers pass urlFallback false. The retry passes true, which limits recursion to a single
     * extra attempt.
     */
    public JSONObject fetchConfig(final String advertisingId, final long lastConfigTimestamp, final boolean urlFallback, final String storeId) throws IOException, RejectedException, JSONException {
        final StringBuilder sb = new StringBuilder(getRestUrl());
        sb.append("/rest/advertiser/v1/devices/?");

        // The result says whether this request switched to the advertising id. It is saved only
        // after a successful response.
        boolean transitionedToADID = super.addCommonParams(sb, advertisingId, true);

        sb.append("&lastResponseTs=").append(lastConfigTimestamp);
        if (isTestModeEnabled()) {
            sb.append("&testVendorId=" + super.getTestVendorId());
        }

        if (storeId != null && !TextUtils.isEmpty(storeId)) {
            sb.append("&storeId=").append(URLEncoder.encode(storeId, "UTF-8"));
        }
        final String url = sb.toString();
        final HttpPost request = new HttpPost(url);
        Logger.debug(TAG, "Fetching configuration from {0}...", url);
        HttpResponse response;
        try {
            response = execute(request);
            int responseCode = response.getStatusLine().getStatusCode();
            // Any 2xx status counts as success. For example, 204 records the transition but 302
            // does not.
            if (responseCode >= 200 && responseCode < 300 && transitionedToADID) {
                super.setTransitionedToADID(true);
            }
        } catch (HttpResponseException e) {
            // Statuses other than 404 are rethrown unchanged.
            if (e.getStatusCode() == 404) {
                throw new RejectedException();
            }

            throw e;
        } catch (ServerNetworkingException e) {
            if (urlFallback) {
                // A second networking failure becomes a plain IOException without the original
                // cause.
                throw new IOException();
            }

            Logger.debug(TAG, "Https exception, retrying with fallback url");
            // The URL and parameters are rebuilt from scratch, using getRestUrl() again.
            return fetchConfig(advertisingId, lastConfigTimestamp, true, storeId);
        }
        Logger.debug(TAG, "Fetched configuration. Response: {0}", response);

        final JSONObject jsonBody = getJsonBody(response);
        // Adds the library version string to the parsed body before it is returned.
        jsonBody.put("bee7LibVersion", "2.16.3");

        return jsonBody;
    }
}
