/*
 * Builds and checks the claim payload. The three-argument constructor signs fresh data on the
 * advertiser side with the current time. The string constructor parses JSON on the publisher side
 * and recomputes the signature with its own id, throwing on a mismatch. toJson writes the same
 * keys the parser reads, so its output parses back for a publisher with the matching id. hidden
 * and filterByMax are always false when built here and default to false when absent from the JSON.
 */
package com.cybeto.sdk.common;

import com.cybeto.sdk.common.util.Utils;

import java.security.SignatureException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an advertiser app hands a publisher app (Base64 JSON in the bee7claimdata parameter) to
 * claim a reward: the advertiser (source), when, how many points, and a signature, the SHA-1 of
 * source, publisher app id, timestamp and amount, which the publisher checks against its own id.
 */
public class ClaimData {

    private static final String KEY_SOURCE = "source";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_AMOUNT = "amount";
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_HIDDEN = "hidden";
    private static final String KEY_FILTER_BY_MAX = "filterByMax";

    private final String appId;
    private final long timestamp;
    private final int points;
    private final String signature;
    private final boolean hidden;
    private final boolean filterByMax;

    /**
     * Claim data of points earned in advertiser appId, to be claimed in publisherId.
     */
    public ClaimData(String appId, String publisherId, int points) {
        this.appId = appId;
        this.timestamp = System.currentTimeMillis();
        this.points = points;
        this.signature = sign(appId, publisherId, timestamp, points);
        this.hidden = false;
        this.filterByMax = false;
    }

    /**
     * Parses claim data received by publisher publisherId.
     *
     * @throws SignatureException when the signature is not that of the data for this publisher
     */
    public ClaimData(String data, String publisherId) throws JSONException, SignatureException {
        // getString, getLong and getInt throw JSONException when source, timestamp or amount is
        // missing or can't be converted; hidden and filterByMax are optional.
        JSONObject json = new JSONObject(data);
        this.appId = json.getString(KEY_SOURCE);
        this.timestamp = json.getLong(KEY_TIMESTAMP);
        this.points = json.getInt(KEY_AMOUNT);
        this.signature = json.getString(KEY_SIGNATURE);
        this.hidden = json.optBoolean(KEY_HIDDEN, false);
        this.filterByMax = json.optBoolean(KEY_FILTER_BY_MAX, false);
        // The comparison uses the publisher id passed in, so data signed for another publisher
        // fails here.
        if (!sign(appId, publisherId, timestamp, points).equals(signature)) {
            throw new SignatureException("Invalid claim data signature");
        }
    }

    /**
     * The fields are joined without separators into one string before hashing: appId a, publisher
     * p, timestamp 1000 and 5 points hash the text ap10005.
     */
    private static String sign(String appId, String publisherId, long timestamp, long points) {
        return Utils.encodeWithAlgorithm(Utils.EncodingAlgorithm.SHA1, appId + publisherId + timestamp + points);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_SOURCE, appId);
            json.put(KEY_TIMESTAMP, timestamp);
            json.put(KEY_AMOUNT, points);
            json.put(KEY_SIGNATURE, signature);
            json.put(KEY_HIDDEN, hidden);
            json.put(KEY_FILTER_BY_MAX, filterByMax);
        } catch (JSONException e) {
            // put declares JSONException; with constant keys and these value types none is
            // expected, so any that occurs is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String getAppId() {
        return appId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getPoints() {
        return points;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isFilterByMax() {
        return filterByMax;
    }

    @Override
    public String toString() {
        return "ClaimData [appId=" + appId + ", timestamp=" + timestamp + ", points=" + points + ", hidden=" + hidden
                + ", filterByMax=" + filterByMax + "]";
    }
}
