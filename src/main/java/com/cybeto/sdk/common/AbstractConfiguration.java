/*
 * Parses a configuration JSON object into immutable settings and keeps the caller's fetch time
 * beside it. The settings cover on/off state, refresh intervals, event reporting options and an
 * optional pass-through object. Three keys are required and the rest fall back to defaults. Event
 * groups are read only when the configuration is enabled, and a disabled reason only when it is
 * not. A static helper rewrites icon URLs between each of two primary hosts and its fallback host.
 */
package com.cybeto.sdk.common;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractConfiguration {

    public static enum RewardStrategy {
        LOCAL_SYNC,
        LOCAL_ASYNC,
        SERVER_ASYNC,
        LOCAL_REWARDING_CLICK,
        LOCAL_REWARDING_CLICK_SVC,
    }

    /**
     * The values of activeEventGroups are matched to these constants by exact name through
     * valueOf, so renaming a constant stops that group from being parsed.
     */
    public static enum EventsGroup {
        REWARD,
        CLIENT_SERVICE,
        OFFERING,
        CLICK_URL,
        GMS,
        PUBLISHER_SESSION,
        ADVERTISER_SESSION,
        VIDEO_PREQUALIFICATION,
        VIDEO_PREQUALIFICATION_EXTRAS,
        BANNER_NOTIFICATION,
        OFFERING_EXTRAS_1,
        OFFERING_EXTRAS_2,
        REENGAGEMENT,
        REENGAGEMENT_EXTRAS,
        VIDEO_AD_UNIT
    }

    /**
     * The CDN and storage hosts each pair a primary prefix with a fallback prefix.
     * correctIconsHostUrl swaps a URL's leading prefix for its partner.
     */
    protected static final String HOST_ICON_URL_CDN = "https://cdn.sdk-vendor.example";
    protected static final String HOST_ICON_URL_CDN_FALLBACK = "http://cdn.sdk-vendor.example";

    protected static final String HOST_ICON_URL_STORAGE = "https://storage.googleapis.com";
    protected static final String HOST_ICON_URL_STORAGE_FALLBACK = "http://stg-proxy.sdk-vendor.example";

    private static final String KEY_ENABLED = "enabled";

    private static final String KEY_DISABLED_REASON = "disabledReason";

    private static final String KEY_CONFIG_TIMESTAMP = "lastResponseTs";

    private static final String KEY_REFRESH_INTERVAL = "refreshInterval";

    private static final String KEY_REFRESH_INTERVAL_DAYS = "refreshIntervalOverrideDays";

    private static final String KEY_PASS_THROUGH = "passThrough";

    private static final String KEY_EVENTS_URL = "eventsBaseUrl";
    private static final String KEY_EVENTS_ENABLED = "eventsEnabled";

    private static final String KEY_REPORTING_ID = "reportingId";
    private static final String KEY_EVENTS_INTERVAL_SECONDS = "eventsIntervalSeconds";
    private static final String KEY_ACTIVE_EVENT_GROUPS = "activeEventGroups";
    private static final String KEY_EVENTS_BATCH_SIZE = "eventsBatchSize";
    private static final String KEY_DEFAULT_HTTP_RETRY_INTERVAL_SECONDS = "defaultHttpRetryIntervalSecs";

    private static final String KEY_LIB_VERSION = "bee7LibVersion";

    /**
     * Supplied by the caller rather than read from the JSON.
     */
    private final long fetchTimestamp;

    private final boolean enabled;

    private final long configurationTimestamp;

    private final int refreshIntervalSeconds;

    private final int refreshIntervalDays;

    private final String passThrough;

    private final String eventsBaseUrl;

    private final String libVersion;

    private final boolean eventsEnabled;

    private final int eventsIntervalSeconds;

    private final int eventsBatchSize;

    private final Set<EventsGroup> activeEventGroups;

    private final String reportingId;

    private final int defaultHttpRetryIntervalSecs;

    private final String disabledReason;

    /**
     * enabled, lastResponseTs and refreshInterval are read with the get methods, so a missing or
     * mistyped value throws JSONException. Every other key uses an opt method with a default.
     */
    public AbstractConfiguration(JSONObject configJ, long fetchTimestamp) throws JSONException {

        super();

        this.fetchTimestamp = fetchTimestamp;
        this.enabled = configJ.getBoolean(KEY_ENABLED);
        this.configurationTimestamp = configJ.getLong(KEY_CONFIG_TIMESTAMP);
        this.refreshIntervalSeconds = configJ.getInt(KEY_REFRESH_INTERVAL);

        // When the key is absent the value is 0.
        this.refreshIntervalDays = configJ.optInt(
                KEY_REFRESH_INTERVAL_DAYS, 0);

        this.eventsIntervalSeconds = configJ.optInt(KEY_EVENTS_INTERVAL_SECONDS, 60);
        this.eventsEnabled = configJ.optBoolean(KEY_EVENTS_ENABLED, false);
        this.eventsBatchSize = configJ.optInt(KEY_EVENTS_BATCH_SIZE, 100);
        // The default is one day: 3600 * 24 = 86400 seconds.
        this.defaultHttpRetryIntervalSecs = configJ.optInt(KEY_DEFAULT_HTTP_RETRY_INTERVAL_SECONDS, 3600 * 24);

        this.eventsBaseUrl = configJ.optString(KEY_EVENTS_URL, "");

        this.libVersion = configJ.optString(KEY_LIB_VERSION, "");

        Collection<EventsGroup> aeg = new ArrayList<EventsGroup>(1);
        // Only an enabled configuration reads activeEventGroups, and it keeps an empty disabled
        // reason. A disabled one ends with an empty group set and reads its reason from the JSON.
        if (this.enabled) {

            List<String> aegS = Utils.convertToStrings(configJ, KEY_ACTIVE_EVENT_GROUPS);
            if (aegS != null && !aegS.isEmpty()) {
                for (String eg : aegS) {
                    // Unknown names are logged and skipped rather than failing the whole
                    // configuration, e.g. ["REWARD", "FOO"] gives {REWARD}.
                    try {
                        aeg.add(EventsGroup.valueOf(eg));
                    } catch (Exception e) {
                        Logger.debug("AbstractConfiguration", "Failed to parse event group:" + eg);
                    }
                }
            } else {
                if (aeg == null) {
                    aeg = new ArrayList<EventsGroup>();
                }
            }

            this.disabledReason = "";

        } else {

            this.disabledReason = configJ.optString(KEY_DISABLED_REASON, "");

        }
        // Copying into a HashSet drops duplicate names, so ["GMS", "GMS"] gives one entry.
        this.activeEventGroups = new HashSet<EventsGroup>(aeg);

        this.reportingId = configJ.optString(KEY_REPORTING_ID, "");

        // Only a nested JSON object is kept, serialized back to text. A key that is absent, or
        // whose value is not an object, yields "".
        if (configJ.has(KEY_PASS_THROUGH)) {
            JSONObject ptJ = configJ.optJSONObject(KEY_PASS_THROUGH);
            if (ptJ != null) {
                this.passThrough = ptJ.toString();
            } else {
                this.passThrough = "";
            }
        } else {
            this.passThrough = "";
        }

    }

    public long getFetchTimestamp() {
        return fetchTimestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getConfigurationTimestamp() {
        return configurationTimestamp;
    }

    public int getRefreshIntervalSeconds() {
        return refreshIntervalSeconds;
    }

    public int getRefreshIntervalDays() { return refreshIntervalDays; }

    public int getEventsIntervalSeconds() { return eventsIntervalSeconds; }

    public boolean isEventsEnabled() {return eventsEnabled; }

    /**
     * Returns the field itself, a HashSet, so a caller that changes it changes this
     * configuration's set.
     */
    public Set<EventsGroup> getActiveEventGroups() { return activeEventGroups; }

    public int getEventsBatchSize() {
        return eventsBatchSize;
    }

    public String getReportingId() {
        return reportingId;
    }

    public int getDefaultHttpRetryIntervalSecs() { return defaultHttpRetryIntervalSecs; }

    public String getDisabledReason() {
        return disabledReason;
    }

    public String getPassThrough() {
        return passThrough;
    }

    public String  getEventsBaseUrl() { return eventsBaseUrl; }

    public String getLibVersion() {
        return libVersion;
    }

    /**
     * Switches the icon URLs in the map between the HTTPS hosts and their HTTP fallback hosts,
     * replacing changed entries in place.
     *
     * @param iconUrls icon URLs to correct, may be null
     * @param isHttpFallbackUrlEnabled whether the HTTP fallback hosts should be used
     * @throws MalformedURLException see {@link URL#URL(String)}
     */
    public static void correctIconsHostUrl(Map<String, URL> iconUrls,
                                           boolean isHttpFallbackUrlEnabled) throws MalformedURLException {
        // A null map is a no-op. Each URL is tested against the four prefixes in turn, and only
        // the first match is considered. A primary prefix is replaced only when fallback is
        // wanted, and a fallback prefix only when it is not. For example, with fallback enabled,
        // HOST_ICON_URL_CDN + "/x.png" becomes HOST_ICON_URL_CDN_FALLBACK + "/x.png". URLs on any
        // other host stay as they are.
        if (iconUrls != null) {
            Set<String> keys = iconUrls.keySet();

            for (String key : keys) {

                String url = iconUrls.get(key).toString();
                boolean changed = false;

                if (url.startsWith(HOST_ICON_URL_STORAGE)) {
                    if (isHttpFallbackUrlEnabled) {
                        url = HOST_ICON_URL_STORAGE_FALLBACK +
                                url.substring(HOST_ICON_URL_STORAGE.length());
                        changed = true;
                    }
                } else if (url.startsWith(HOST_ICON_URL_STORAGE_FALLBACK)) {
                    if (!isHttpFallbackUrlEnabled) {
                        url = HOST_ICON_URL_STORAGE +
                                url.substring(HOST_ICON_URL_STORAGE_FALLBACK.length());
                        changed = true;
                    }
                } else if (url.startsWith(HOST_ICON_URL_CDN)) {
                    if (isHttpFallbackUrlEnabled) {
                        url = HOST_ICON_URL_CDN_FALLBACK +
                                url.substring(HOST_ICON_URL_CDN.length());
                        changed = true;
                    }
                } else if (url.startsWith(HOST_ICON_URL_CDN_FALLBACK)) {
                    if (!isHttpFallbackUrlEnabled) {
                        url = HOST_ICON_URL_CDN +
                                url.substring(HOST_ICON_URL_CDN_FALLBACK.length());
                        changed = true;
                    }
                }

                if (changed) {
                    // Puts a new value under a key that already exists, so the key set being
                    // iterated keeps its size. A MalformedURLException here leaves the entries
                    // replaced before it in place.
                    iconUrls.put(key, new URL(url));
                }
            }
        }
    }
}
