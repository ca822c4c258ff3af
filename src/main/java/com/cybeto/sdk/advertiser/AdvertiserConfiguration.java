/*
 * Parses the advertiser's backend configuration. The common fields and the fetch time go to
 * AbstractConfiguration, and an optional publisher object becomes an immutable Publisher.
 * Publisher reads three required fields, which throw JSONException when absent or of the wrong
 * type, so one bad publisher entry fails the whole configuration; the other fields fall back to
 * defaults.
 */
package com.cybeto.sdk.advertiser;

import android.content.Context;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.util.Utils;

import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The advertiser's configuration from the backend: besides the common part, the publisher app
 * where the points earned here are claimed, and what they are worth there.
 */
final class AdvertiserConfiguration extends AbstractConfiguration {

    private static final String KEY_PUBLISHER = "publisher";

    private final Publisher publisher;

    public AdvertiserConfiguration(Context context, JSONObject configJ, long fetchTimestamp) throws JSONException {
        super(configJ, fetchTimestamp);
        JSONObject publisherJ = configJ.optJSONObject(KEY_PUBLISHER);
        // A missing publisher entry, or one that is not an object, gives null rather than an
        // error.
        this.publisher = publisherJ == null ? null : new Publisher(publisherJ);
    }

    /**
     * The publisher, or null when the backend names none.
     */
    public Publisher getPublisher() {
        return publisher;
    }

    @Override
    public String toString() {
        // isEnabled comes from the common configuration; the publisher shows through its own short
        // toString.
        return "AdvertiserConfiguration [enabled=" + isEnabled() + ", publisher=" + publisher + "]";
    }

    /**
     * Every field is final and set once from the JSON; the maps are kept as the Utils converters
     * return them.
     */
    public static class Publisher {
        private static final String KEY_ID = "applicationId";
        private static final String KEY_NAME = "name";
        private static final String KEY_L10N_NAMES = "l10nNames";
        private static final String KEY_START_URI = "startURI";
        private static final String KEY_EXCHANGE_RATE = "exchangeRate";
        private static final String KEY_VC_NAME = "virtualCurrencyName";
        private static final String KEY_L10N_VC_NAMES = "l10nVirtualCurrencyNames";
        private static final String KEY_ICON_URLS = "iconUrls";
        private static final String KEY_VC_ICON_URLS = "virtualCurrencyIconUrls";
        private static final String KEY_CAMPAIGN_ID = "campaignId";

        private final String id;
        private final String name;
        private final Map<String, String> l10nNames;
        private final String startUri;
        private final float exchangeRate;
        private final String virtualCurrencyName;
        private final Map<String, String> l10nVirtualCurrencyNames;
        private final Map<String, URL> iconUrls;
        private final Map<String, URL> virtualCurrencyIconUrls;
        private final long campaignId;

        /**
         * applicationId, startURI and exchangeRate are required. Name and currency name default to
         * the empty string and campaignId to 0, and the four maps are built from optional objects
         * that may be null.
         */
        Publisher(JSONObject json) throws JSONException {
            id = json.getString(KEY_ID);
            startUri = json.getString(KEY_START_URI);
            // The number is read as a double and narrowed to float; getDouble also accepts a
            // numeric string such as "0.5".
            exchangeRate = (float) json.getDouble(KEY_EXCHANGE_RATE);
            name = json.optString(KEY_NAME, "");
            l10nNames = Utils.convertToStringMap(json.optJSONObject(KEY_L10N_NAMES));
            virtualCurrencyName = json.optString(KEY_VC_NAME, "");
            l10nVirtualCurrencyNames = Utils.convertToStringMap(json.optJSONObject(KEY_L10N_VC_NAMES));
            iconUrls = Utils.convertToUrlMap(json.optJSONObject(KEY_ICON_URLS));
            virtualCurrencyIconUrls = Utils.convertToUrlMap(json.optJSONObject(KEY_VC_ICON_URLS));
            // 0 when the key is absent, or when the value cannot be read as a long.
            campaignId = json.optLong(KEY_CAMPAIGN_ID, 0);
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getL10nNames() {
            return l10nNames;
        }

        public String getStartUri() {
            return startUri;
        }

        public float getExchangeRate() {
            return exchangeRate;
        }

        public String getVirtualCurrencyName() {
            return virtualCurrencyName;
        }

        public Map<String, String> getL10nVirtualCurrencyNames() {
            return l10nVirtualCurrencyNames;
        }

        public Map<String, URL> getIconUrls() {
            return iconUrls;
        }

        public Map<String, URL> getVirtualCurrencyIconUrls() {
            return virtualCurrencyIconUrls;
        }

        public long getCampaignId() {
            return campaignId;
        }

        @Override
        public String toString() {
            // Only id, start URI and rate are printed; names, icon maps and campaign id are left
            // out.
            return "Publisher [id=" + id + ", startUri=" + startUri + ", exchangeRate=" + exchangeRate + "]";
        }
    }
}
