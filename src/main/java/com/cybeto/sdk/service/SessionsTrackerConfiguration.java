/*
 * Holds the settings that drive session tracking, re-engage notifications, random notifications
 * and svc rewards, built either from fixed defaults or parsed once from a server JSON object. The
 * parsing constructor reads each value by its key constant and falls back to defaults that mostly
 * match the no-JSON setups. Most scalar settings are read-only after construction. ReengageData is
 * the one part meant to change later: it keeps app ids with day counts in a connect map and a
 * disconnect map. It can be rebuilt from JSON, written back through getJSON, and shifted between
 * the two maps by addAppToConnect and removeAppFromConnect.
 */
package com.cybeto.sdk.service;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherConfiguration;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Configuration for the new sessions tracking
 *
 */
public class SessionsTrackerConfiguration {
    //
    // Defines whether sessions tracking is active
    //
    private final boolean enabled;

    //
    // Defines the refresh interval for getting the config in msecs
    //
    private final long refreshInterval;

    //
    // The last response timestamp od a get config fetch or 0 if none.
    // The timestamp represents the server time of the last config response.
    //
    private long lastResponseTs;

    //
    // The re-engage data
    //
    private ReengageData reengageData;

    //
    // The maximum svc reward value
    //
    private int svcRewardMaxValue;

    //
    // The minimum svc reward value
    //
    private int svcRewardMinValue;

    //
    // The maximum time for framing a svc reward value in millis.
    //
    private int svcRewardMaxTime;

    //
    // The minimum time for framing a svc reward value in millis.
    //
    private int svcRewardMinTime;

    //
    // The svc earn event mode
    //
    private SvcEarnEvent svcEarnEvent;

    //
    // Whether a connect re-engage fail event is enabled
    //
    private boolean reConnEventEnabled;

    //
    // A list of all advertisers from the devices matched by this app
    //
    private List<String> allDeviceAdvertisers;

    //
    // The reporting id to inlude with reporting api calls or empty for none
    //
    private String reportingId;

    //
    // Whether show no rewards text in re-engage
    //
    private boolean reengageNoRewards;

    //
    // Number of seconds to delay the re-engage notification
    //
    private int reengageNotificationDelaySecs;

    //
    // Whether random notifications are enabled
    //
    private boolean randomNotifications;

    //
    // Whether improved random notifications are enabled
    //
    private boolean randomNotificationsImproved;

    //
    // The random notification percentage of every Nth session message
    //
    private int randomNotificationPercent;

    //
    // The random notification percentage for the first session message
    //
    private int randomNotificationPercentFirst;

    //
    // The delay for showing a random notification in seconds
    //
    private int randomNotificationDelaySecs;

    //
    // The delay for showing an improved random notification in seconds
    //
    private int randomNotificationImprovedDelaySecs;

    //
    // The notifications reward factor for any random session
    //
    private double randomNotificationRewardFactor;

    //
    // The notifications reward step for random sessions every Nth session
    //
    private int randomNotificationsRewardStep;

    //
    // Whether notifications should appear on any session
    //
    private boolean randomNotificationsAny;

    //
    // The notification percentage for any session
    //
    private int randomNotificationsAnyPercent;

    //
    // Whether re-engage notifications should be random
    //
    private boolean reengageRandomNotifications;

    //
    // Whether re-engage random notifications should be improved
    //
    private boolean reengageRandomNotificationsImproved;

    //
    // Number of reward points for random re-engage notifications
    //
    private int reengageRandomRewardPoints;

    //
    // Whether the reengage notification should be scheduled for display
    //
    private boolean reengageScheduleNotifications;

    //
    // The configuration for the registered advertisers of a publisher
    //
    private List<PublisherConfiguration.Advertiser> advertisers;

    //
    // The event groups which are allowed to be sent
    //
    private final Set<AbstractConfiguration.EventsGroup> activeEventGroups;

    //
    // The session timout in seconds
    //
    private long sessionTimeoutSecs;

    //
    // Whether the fallback engage notification should appear after given number of hours
    //
    private boolean reengageFallbackEnabled;

    //
    // Number of hours before the fallback re-engage notification
    //
    private int reengageFallbackHours;

    //
    // Whether re-engage no-notifications should be enabled
    //
    private boolean reengageNoNotifications;

    //
    // Whether the reengage suspend is enabled
    //
    private boolean reengageSuspendEnabled;

    //
    // The reengage suspend timeout in days
    //
    private int reengageSuspendTimeoutDays;

    //
    // Whether re-engage rewards are forced off
    //
    private boolean reengageForceNoRewards;

    //
    // The re-engage message with amount
    //
    private Map<String, Map<String, String>> reengageRandomMsgWithAmount;

    //
    // The app metrics config
    //
    private PublisherConfiguration.AppMetricsConfig appMetricsConfig;

    //
    // The matcher used for cg events
    //
    private String cgMatcher;

    //
    // The pass through to send
    //
    private String passThrough;

    //
    // The base url for events
    //
    private String eventsBaseUrl;

    // Default configuration
    public SessionsTrackerConfiguration() {
        // Fixed setup used when there is no server config, with tracking off; advertisers is never
        // assigned here and stays null, so getAdvertisers returns null for this instance.
        enabled = false;
        // 64800 seconds in millis is 64,800,000 ms, or 18 hours; the int product fits before it
        // widens to long.
        refreshInterval = 64800 * 1000; // Millis
        lastResponseTs = 0;
        reengageData = new ReengageData();
        svcRewardMaxValue = 24;
        svcRewardMinValue = 3;
        svcRewardMaxTime = 240 * 1000;
        svcRewardMinTime = 30 * 1000;
        svcEarnEvent = SvcEarnEvent.NONE;
        reConnEventEnabled = false;
        // Any exception from building AppMetricsConfig from null is swallowed, which leaves
        // appMetricsConfig null, so this constructor never throws.
        try {
            appMetricsConfig = new PublisherConfiguration.AppMetricsConfig(null);
        } catch (Exception ex) {
            // Ignored
        }
        allDeviceAdvertisers = new ArrayList<String>();
        reportingId = "";
        reengageNoRewards = false;
        reengageNotificationDelaySecs = 0;
        randomNotifications = false;
        randomNotificationsImproved = false;
        randomNotificationPercent = 10;
        randomNotificationPercentFirst = 100;
        randomNotificationDelaySecs = 3;
        randomNotificationImprovedDelaySecs = 0;
        randomNotificationRewardFactor = 0.5;
        // Derived from the factor and truncated by the cast: 0.5 * 100 gives 50, and a factor of
        // 0.333 would give 33.
        randomNotificationsRewardStep = (int)(randomNotificationRewardFactor * 100);
        randomNotificationsAny = false;
        randomNotificationsAnyPercent = 20;
        reengageRandomNotifications = false;
        reengageRandomNotificationsImproved = false;
        reengageRandomRewardPoints = 0;
        reengageScheduleNotifications = false;
        // Starts empty, so getActiveEventGroups returns an empty set for this default instance.
        activeEventGroups = new HashSet<AbstractConfiguration.EventsGroup>();
        sessionTimeoutSecs = 30; // Seconds
        reengageFallbackEnabled = false;
        reengageFallbackHours = 48;
        reengageNoNotifications = false;
        reengageSuspendEnabled = false;
        reengageSuspendTimeoutDays = 1;
        reengageForceNoRewards = false;
        reengageRandomMsgWithAmount = new HashMap<String, Map<String, String>>();
        cgMatcher = "";
        passThrough = "";
        eventsBaseUrl = "";
    }

    /**
     * Parses a server config object. A null argument takes a fixed setup close to the no-argument
     * constructor, and a non-null one reads each setting by key with a fallback. JSONException
     * comes from values of the wrong type where getJSONObject or getJSONArray is used.
     */
    public SessionsTrackerConfiguration(JSONObject configJ) throws JSONException, MalformedURLException {
        if (configJ == null) {
            // Dummy setup
            enabled = false;
            refreshInterval = 64800 * 1000; // Millis
            lastResponseTs = 0;
            reengageData = new ReengageData();
            svcRewardMaxValue = 24;
            svcRewardMinValue = 3;
            svcRewardMaxTime = 240 * 1000;
            svcRewardMinTime = 30 * 1000;
            // Unlike in the no-argument constructor, this call is not wrapped, so an exception
            // from AppMetricsConfig leaves the constructor.
            appMetricsConfig = new PublisherConfiguration.AppMetricsConfig(null);
            svcEarnEvent = SvcEarnEvent.NONE;
            reConnEventEnabled = false;
            allDeviceAdvertisers = new ArrayList<String>();
            reportingId = "";
            reengageNoRewards = false;
            reengageNotificationDelaySecs = 0;
            randomNotifications = false;
            randomNotificationsImproved = false;
            randomNotificationPercent = 10;
            randomNotificationPercentFirst = 100;
            randomNotificationDelaySecs = 3;
            randomNotificationImprovedDelaySecs = 0;
            randomNotificationRewardFactor = 0.5;
            randomNotificationsRewardStep = (int)(randomNotificationRewardFactor * 100);
            randomNotificationsAny = false;
            randomNotificationsAnyPercent = 20;
            reengageRandomNotifications = false;
            reengageRandomNotificationsImproved = false;
            reengageRandomRewardPoints = 0;
            reengageScheduleNotifications = false;
            reengageFallbackEnabled = false;
            reengageFallbackHours = 48;
            reengageNoNotifications = false;
            reengageSuspendEnabled = false;
            reengageSuspendTimeoutDays = 1;
            reengageForceNoRewards = false;
            reengageRandomMsgWithAmount = new HashMap<String, Map<String, String>>();
            activeEventGroups = new HashSet<AbstractConfiguration.EventsGroup>();
            sessionTimeoutSecs = 30; // Seconds
            passThrough = "";
            eventsBaseUrl = "";
        } else {
            // The server sends seconds and optLong gives a long, so the multiply is done in long:
            // 3600 becomes 3,600,000 ms, and an absent key gives 64800 s, or 18 hours.
            refreshInterval = configJ.optLong(KEY_REFRESH_INTERVAL, 64800) * 1000; // Delivered in seconds
            // Must be built before enabled, which reads its monitor state and re-engage flag;
            // optJSONObject passes null when the key is absent or not an object.
            appMetricsConfig = new PublisherConfiguration.AppMetricsConfig(configJ.optJSONObject(KEY_APP_METRICS));
            JSONArray installedAdvertisersJ = configJ.optJSONArray(KEY_INSTALLED_ADVERTISERS);
            //
            // Parse advertisers if given
            //
            if(installedAdvertisersJ != null) {
                // Created only when the key holds an array, otherwise advertisers stays null; each
                // element is cast to JSONObject, so any other element type throws
                // ClassCastException.
                advertisers = new ArrayList<PublisherConfiguration.Advertiser>(installedAdvertisersJ.length());
                for(int i = 0; i < installedAdvertisersJ.length(); i++ ) {
                    JSONObject advertiserJ = (JSONObject)installedAdvertisersJ.get(i);
                    PublisherConfiguration.Advertiser advertiser = new PublisherConfiguration.Advertiser(advertiserJ, false);
                    advertisers.add(advertiser);
                }
            }
            //
            // Enabled unless monitoring is disabled and re-engage is off
            //
            enabled = !appMetricsConfig.getMonitorState().equals(PublisherConfiguration.AppMetricsConfig.MonitorState.DISABLED) ||
                      appMetricsConfig.isReengageEnabled();
            // Kept as received in the server's time base, with 0 when absent, the same as the
            // no-JSON setups.
            lastResponseTs = configJ.optLong(KEY_CONFIG_TIMESTAMP, 0);
            // A missing or non-object reengage value passes null, which ReengageData turns into
            // empty connect and disconnect maps.
            reengageData = new ReengageData(configJ.optJSONObject(KEY_REENGAGE));
            svcRewardMaxValue = configJ.optInt(KEY_SVC_REWARD_MAX_VAL, 24);
            svcRewardMinValue = configJ.optInt(KEY_SVC_REWARD_MIN_VAL, 3);
            // Sent in seconds and stored as int millis, so 240 becomes 240,000; a value above
            // about 2,147,483 seconds overflows the int product.
            svcRewardMaxTime = configJ.optInt(KEY_SVC_REWARD_MAX_TIME, 240) * 1000; // Convert to millis
            svcRewardMinTime = configJ.optInt(KEY_SVC_REWARD_MIN_TIME, 30) * 1000; // Convert to millis
            // valueOf needs an exact, case-sensitive NONE, SILENT or ALL. Any other string throws
            // IllegalArgumentException out of the constructor, unlike unknown event group names
            // further down, which are only logged.
            svcEarnEvent = SvcEarnEvent.valueOf(configJ.optString(KEY_SVC_EARN, SvcEarnEvent.NONE.toString()));
            reConnEventEnabled = configJ.optBoolean(KEY_REENGAGE_CONNECT_EVENT, false);

            JSONArray allDA = configJ.optJSONArray(KEY_DEVICE_INSTALLED_ADVERTISERS);
            // An absent or non-array value gives an empty list rather than null, so
            // getAllDeviceAdvertisers never returns null on this path.
            if(allDA != null) {
                allDeviceAdvertisers = Utils.convertToStrings(allDA);
            } else {
                allDeviceAdvertisers = new ArrayList<String>();
            }
            reportingId = configJ.optString(KEY_REPORTING_ID, "");
            reengageNoRewards = configJ.optBoolean(KEY_REENGAGE_NO_REWARDS, false);
            reengageNotificationDelaySecs = configJ.optInt(KEY_REENGAGE_NOTIFICATION_DELAY, 0);
            randomNotifications = configJ.optBoolean(KEY_RANDOM_NOTIFICATIONS, false);
            randomNotificationsImproved = configJ.optBoolean(KEY_RANDOM_NOTIFICATIONS_IMPROVED, false);
            randomNotificationPercent = configJ.optInt(KEY_RANDOM_NOTIFICATION_PERCENT, 10);
            randomNotificationPercentFirst = configJ.optInt(KEY_RANDOM_NOTIFICATION_PERCENT_FIRST, 100);
            randomNotificationDelaySecs = configJ.optInt(KEY_RANDOM_NOTIFICATION_DELAY, 3);
            // With the key absent this path uses 1 second, while both no-JSON setups use 0.
            randomNotificationImprovedDelaySecs = configJ.optInt(KEY_RANDOM_NOTIFICATION_IMPROVED_DELAY, 1);
            randomNotificationRewardFactor = configJ.optDouble(KEY_RANDOM_NOTIFICATIONS_FACTOR, 0.5);
            // The fallback depends on the factor parsed just above, so the factor must be read
            // first: a factor of 0.25 with no step key gives a step of 25.
            randomNotificationsRewardStep = configJ.optInt(KEY_RANDOM_NOTIFICATIONS_STEP, (int)(randomNotificationRewardFactor * 100));
            randomNotificationsAny = configJ.optBoolean(KEY_RANDOM_NOTIFICATIONS_ANY_SESSION, false);
            randomNotificationsAnyPercent = configJ.optInt(KEY_RANDOM_NOTIFICATIONS_ANY_SESSION_PERCENT, 20);
            reengageRandomNotifications = configJ.optBoolean(KEY_REENGAGE_RANDOM_NOTIFICATIONS, false);
            reengageRandomNotificationsImproved = configJ.optBoolean(KEY_REENGAGE_RANDOM_NOTIFICATIONS_IMPROVED, false);
            // With the key absent this path gives 1 point, while both no-JSON setups use 0.
            reengageRandomRewardPoints = configJ.optInt(KEY_REENGAGE_RANDOM_REWARD_POINTS, 1);
            reengageScheduleNotifications = configJ.optBoolean(KEY_REENGAGE_SCHEDULE_NOTIFICATIONS, false);
            reengageFallbackEnabled = configJ.optBoolean(KEY_REENGAGE_FALLBACK, false);
            reengageFallbackHours = configJ.optInt(KEY_REENGAGE_FALLBACK_HOURS, 48);
            reengageNoNotifications = configJ.optBoolean(KEY_REENGAGE_NO_NOTIFICATIONS, false);
            reengageSuspendEnabled = configJ.optBoolean(KEY_REENGAGE_SUSPEND, false);
            reengageSuspendTimeoutDays = configJ.optInt(KEY_REENGAGE_SUSPEND_DAYS, 1);
            reengageForceNoRewards = configJ.optBoolean(KEY_REENGAGE_FORCE_NO_REWARDS, false);

            // Always starts as an empty map, so the getter never returns null when the assets key
            // or the rewardTextsWithAmount key is missing.
            reengageRandomMsgWithAmount = new HashMap<String, Map<String, String>>();
            if(configJ.has(KEY_REENGAGE_NOTIFICATION_ASSETS)) {
                // getJSONObject throws JSONException if the assets value is not an object, and so
                // does each per-key lookup below if a text entry is not an object.
                JSONObject assetsJ = configJ.getJSONObject(KEY_REENGAGE_NOTIFICATION_ASSETS);
                if(assetsJ.has("rewardTextsWithAmount")) {
                    JSONObject textsJ = assetsJ.getJSONObject("rewardTextsWithAmount");
                    // Each key of rewardTextsWithAmount becomes a key of the outer map; keys are
                    // unique within one JSON object, so no entry overwrites another.
                    Iterator<String> i = textsJ.keys();
                    while(i.hasNext()) {
                        String key = i.next();
                        JSONObject notificationJ = textsJ.getJSONObject(key);
                        reengageRandomMsgWithAmount.put(key, Utils.convertToStringMap(notificationJ));
                    }
                }
            }

            // Names are collected into a list first so that the final set field can be assigned
            // exactly once below.
            Collection<AbstractConfiguration.EventsGroup> aeg = new ArrayList<AbstractConfiguration.EventsGroup>(1);
            // A null or empty result leaves the list empty, which gives an empty active set.
            List<String> aegS = Utils.convertToStrings(configJ, KEY_ACTIVE_EVENT_GROUPS);
            if(aegS != null && !aegS.isEmpty()) {
                for(String eg : aegS) {
                    try {
                        // valueOf needs the exact enum constant name; an unknown name is logged
                        // and skipped, so one bad entry does not discard the others.
                        aeg.add(AbstractConfiguration.EventsGroup.valueOf(eg));
                    } catch (Exception ex){
                        Logger.debug(TAG, "Failed to parse event group:"+eg);
                    }
                }
            }
            // The HashSet drops repeats: a list holding one valid name twice plus one unknown name
            // yields a set with that single group.
            activeEventGroups = new HashSet<AbstractConfiguration.EventsGroup>(aeg);
            // Kept in seconds, unlike the refresh interval and the svc times, which are converted
            // to millis.
            sessionTimeoutSecs = configJ.optLong(KEY_SESSION_TIMEOUT, 30);
            cgMatcher = configJ.optString(KEY_CG_MATCHER, "");
            // Only a JSON object value is kept, as its compact string form; a string, number or
            // array under the same key gives an empty pass-through.
            if (configJ.has(KEY_SVC_PT)) {
                JSONObject ptJ = configJ.optJSONObject(KEY_SVC_PT);
                if(ptJ != null) {
                    passThrough = ptJ.toString();
                } else {
                    passThrough = "";
                }
            } else {
                passThrough = "";
            }
            // An empty string when absent, the same as the no-JSON setups.
            eventsBaseUrl = configJ.optString(KEY_EVENTS_URL, "");
        }
    }

    /**
     * Under the parsing constructor this is true unless monitoring is DISABLED and re-engage is
     * off at the same time; both no-JSON setups give false.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * In milliseconds, already converted from the seconds the server sends.
     */
    public long getRefreshInterval() {
        return refreshInterval;
    }

    public PublisherConfiguration.AppMetricsConfig getAppMetricsConfig() {
        return appMetricsConfig;
    }

    /**
     * Null for both no-JSON setups and whenever the parsing constructor found no
     * installedAdvertisers array, so callers must check before iterating.
     */
    public List<PublisherConfiguration.Advertiser> getAdvertisers() {
        return advertisers;
    }

    /**
     * 0 means no config response timestamp was received.
     */
    public long getLastResponseTs() {
        return lastResponseTs;
    }

    /**
     * Returns the live instance, so later calls to addAppToConnect or removeAppFromConnect change
     * what every holder of this configuration sees.
     */
    public ReengageData getReengageData() {
        return reengageData;
    }

    /**
     * Builds a ReengageData tied to this configuration from JSON text, such as
     * getJSON().toString(); the stored reengageData is not replaced. Malformed text throws
     * JSONException.
     */
    public ReengageData createNewReengageData(String data) throws JSONException {
        return new ReengageData(new JSONObject(data));
    }

    public int getSvcRewardMaxValue() {
        return svcRewardMaxValue;
    }

    public int getSvcRewardMinValue() {
        return svcRewardMinValue;
    }

    /**
     * In milliseconds, as are the other svc time values.
     */
    public int getSvcRewardMaxTime() {
        return svcRewardMaxTime;
    }

    public int getSvcRewardMinTime() {
        return svcRewardMinTime;
    }

    public SvcEarnEvent getSvcEarnEvent() {
        return svcEarnEvent;
    }

    public boolean isReConnEventEnabled() {
        return reConnEventEnabled;
    }

    /**
     * Returns the list itself, so changes made by a caller show up here too.
     */
    public List<String> getAllDeviceAdvertisers() {
        return allDeviceAdvertisers;
    }

    public String getReportingId() {
        return reportingId;
    }

    /**
     * May be empty; names that did not match an EventsGroup constant are not in it.
     */
    public Set<AbstractConfiguration.EventsGroup> getActiveEventGroups() {
        return activeEventGroups;
    }

    public boolean isReengageNoRewards() {
        return reengageNoRewards;
    }

    public int getReengageNotificationDelaySecs() {
        return reengageNotificationDelaySecs;
    }

    public boolean isRandomNotifications() {
        return randomNotifications;
    }

    public boolean isRandomNotificationsImproved() {
        return randomNotificationsImproved;
    }

    public double getRandomNotificationRewardFactor() {
        return randomNotificationRewardFactor;
    }

    /**
     * Either the server's step or the factor times 100, truncated, when the step key is absent.
     */
    public int getRandomNotificationsRewardStep() {
        return randomNotificationsRewardStep;
    }

    public int getRandomNotificationPercent() {
        return randomNotificationPercent;
    }

    public int getRandomNotificationPercentFirst() {
        return randomNotificationPercentFirst;
    }

    public int getRandomNotificationDelaySecs() {
        return randomNotificationDelaySecs;
    }

    public int getRandomNotificationImprovedDelaySecs() {
        return randomNotificationImprovedDelaySecs;
    }

    public boolean isRandomNotificationsAny() {
        return randomNotificationsAny;
    }

    public int getRandomNotificationsAnyPercent() {
        return randomNotificationsAnyPercent;
    }

    public boolean isReengageRandomNotifications() {
        return reengageRandomNotifications;
    }

    public boolean isReengageRandomNotificationsImproved() {
        return reengageRandomNotificationsImproved;
    }

    public int getReengageRandomRewardPoints() {
        return reengageRandomRewardPoints;
    }

    public boolean isReengageScheduleNotifications() {
        return reengageScheduleNotifications;
    }

    public boolean isReengageFallbackEnabled() {
        return reengageFallbackEnabled;
    }

    public boolean isReengageNoNotifications() {
        return reengageNoNotifications;
    }

    public boolean isReengageSuspendEnabled() {
        return reengageSuspendEnabled;
    }

    public int getReengageSuspendTimeoutDays() {
        return reengageSuspendTimeoutDays;
    }

    public int getReengageFallbackHours() {
        return reengageFallbackHours;
    }

    public boolean isReengageForceNoRewards() {
        return reengageForceNoRewards;
    }

    /**
     * Outer keys come from rewardTextsWithAmount; the map is empty when the assets or that key are
     * absent, and null is never returned.
     */
    public Map<String, Map<String, String>> getReengageRandomMsgWithAmount() {
        return reengageRandomMsgWithAmount;
    }

    /**
     * In seconds, unlike the refresh interval.
     */
    public long getSessionTimeoutSecs() {
        return sessionTimeoutSecs;
    }

    public String getCgMatcher() {
        return cgMatcher;
    }

    /**
     * Compact JSON text of the pass-through object, or an empty string.
     */
    public String getPassThrough() {
        return passThrough;
    }

    public String getEventsBaseUrl() {
        return eventsBaseUrl;
    }

    @Override
    public String toString()
    {
        // Built by plain concatenation; reengageData, both advertiser lists, appMetricsConfig and
        // passThrough are left out of the text.
        String s;

        s = "enabled: "+enabled;
        s += ", refreshInterval: "+refreshInterval;
        s += ", lastResponseTs: "+lastResponseTs;
        s += ", svcRewardMaxValue: "+svcRewardMaxValue;
        s += ", svcRewardMinValue: "+svcRewardMinValue;
        s += ", svcRewardMaxTime: "+svcRewardMaxTime;
        s += ", svcRewardMinTime: "+svcRewardMinTime;
        s += ", svcEarnEvent: "+svcEarnEvent;
        s += ", reConnEventEnabled: "+reConnEventEnabled;
        s += ", reportingId: "+reportingId;
        s += ", activeEventGroups: "+activeEventGroups;
        s += ", reengageNoRewards: "+reengageNoRewards;
        s += ", reengageNotificationDelaySecs: "+reengageNotificationDelaySecs;
        s += ", randomNotifications: "+randomNotifications;
        s += ", randomNotificationsImproved: "+randomNotificationsImproved;
        s += ", randomNotificationPercent: "+randomNotificationPercent;
        s += ", randomNotificationPercentFirst: "+randomNotificationPercentFirst;
        s += ", randomNotificationDelaySecs: "+randomNotificationDelaySecs;
        s += ", randomNotificationImprovedDelaySecs: "+randomNotificationImprovedDelaySecs;
        s += ", randomNotificationRewardFactor: "+randomNotificationRewardFactor;
        s += ", randomNotificationsRewardStep: "+randomNotificationsRewardStep;
        s += ", randomNotificationsAny: "+randomNotificationsAny;
        s += ", randomNotificationsAnyPercent: "+randomNotificationsAnyPercent;
        s += ", reengageRandomNotifications: "+reengageRandomNotifications;
        s += ", reengageRandomNotificationsImproved: "+reengageRandomNotificationsImproved;
        s += ", reengageRandomRewardPoints: "+reengageRandomRewardPoints;
        s += ", reengageScheduleNotifications: "+reengageScheduleNotifications;
        s += ", reengageFallbackEnabled: "+reengageFallbackEnabled;
        s += ", reengageFallbackHours: "+reengageFallbackHours;
        s += ", reengageNoNotifications: "+reengageNoNotifications;
        s += ", reengageSuspendEnabled: "+reengageSuspendEnabled;
        s += ", reengageSuspendTimeoutDays: "+reengageSuspendTimeoutDays;
        s += ", reengageForceNoRewards: "+reengageForceNoRewards;
        s += ", reengageRandomMsgWithAmount: "+reengageRandomMsgWithAmount;
        s += ", sessionTimeoutSecs: "+sessionTimeoutSecs;
        s += ", cgMatcher: "+cgMatcher;
        s += ", eventsBaseUrl: "+eventsBaseUrl;

        return "SessionsTrackerConfiguration [" + s + "]";
    }

    /**
     * Matched by exact constant name from the svcEarnEvent key, with NONE as the fallback when the
     * key is absent.
     */
    public enum SvcEarnEvent {
        NONE,
        SILENT,
        ALL
    }


    /**
     * A non-static inner class, so each instance belongs to an outer configuration;
     * createNewReengageData gives outside code a way to make one. Both maps are Hashtables, so
     * neither an app id nor a day count may be null.
     */
    public class ReengageData {
        private Map<String, Integer> connect;
        private Map<String, Integer> disconnect;

        public ReengageData() {
            connect = new Hashtable<String, Integer>(1);
            disconnect = new Hashtable<String, Integer>(1);
        }

        public ReengageData(JSONObject dataJ) throws JSONException {
            connect = new Hashtable<String, Integer>(1);
            disconnect = new Hashtable<String, Integer>(1);
            // Each list is read the same way. An element needs an app key, a missing days value
            // becomes 0, and a repeated app id keeps the last days value. A value that is present
            // but not an array, or an element that is not an object, throws JSONException.
            if(dataJ != null && dataJ.has(KEY_CONNECT)) {
                JSONArray appsJ = dataJ.getJSONArray(KEY_CONNECT);
                if(appsJ != null && appsJ.length() > 0) {
                    for(int i=0; i<appsJ.length(); i++) {
                        JSONObject appJ = appsJ.getJSONObject(i);
                        if(appJ != null && appJ.has(KEY_APP)) {
                            String id = appJ.optString(KEY_APP, "");
                            int days = appJ.optInt(KEY_DAYS, 0);
                            // Entries whose id fails Utils.hasText are not stored.
                            if(Utils.hasText(id)) {
                                connect.put(id, days);
                            }
                        }
                    }
                }
            }
            // Parsed on its own, so the same app id may end up in both connect and disconnect.
            if(dataJ != null && dataJ.has(KEY_DIS_CONNECT)) {
                JSONArray appsJ = dataJ.getJSONArray(KEY_DIS_CONNECT);
                if(appsJ != null && appsJ.length() > 0) {
                    for(int i=0; i<appsJ.length(); i++) {
                        JSONObject appJ = appsJ.getJSONObject(i);
                        if(appJ != null && appJ.has(KEY_APP)) {
                            String id = appJ.optString(KEY_APP, "");
                            int days = appJ.optInt(KEY_DAYS, 0);
                            if(Utils.hasText(id)) {
                                disconnect.put(id, days);
                            }
                        }
                    }
                }
            }
        }


        /**
         * Writes the same format the JSON constructor reads. An empty map leaves its key out, so
         * an empty instance becomes {} and parses back to empty maps; array order follows
         * Hashtable iteration, not input order.
         */
        public JSONObject getJSON()
        {
            JSONObject data = new JSONObject();
            try {
                if(connect != null && !connect.isEmpty()) {
                    JSONArray appsJ = new JSONArray();
                    for(String appId : connect.keySet()) {
                        JSONObject appJ = new JSONObject();
                        appJ.put(KEY_APP, appId);
                        appJ.put(KEY_DAYS, connect.get(appId));
                        appsJ.put(appJ);
                    }
                    data.put(KEY_CONNECT, appsJ);
                }
                if(disconnect != null && !disconnect.isEmpty()) {
                    JSONArray appsJ = new JSONArray();
                    for(String appId : disconnect.keySet()) {
                        JSONObject appJ = new JSONObject();
                        appJ.put(KEY_APP, appId);
                        appJ.put(KEY_DAYS, disconnect.get(appId));
                        appsJ.put(appJ);
                    }
                    data.put(KEY_DIS_CONNECT, appsJ);
                }
            } catch (JSONException ex) {
                // Only logged, so a partly built object is returned rather than an exception
                // thrown.
                Logger.debug("ReengageData", ex, "Failed to prepare json");
            }
            return data;
        }

        /**
         * Returns the live map, so callers see later changes and their own changes affect this
         * instance.
         */
        public Map<String, Integer> getConnect() {
            return connect;
        }

        public Map<String, Integer> getDisconnect() {
            return disconnect;
        }

        /**
         * Makes appId the only connect entry. If connect held entries, they replace disconnect; if
         * connect was empty, disconnect is left as it was. Example: connect {a=3} and disconnect
         * {b=1}, then adding c with 5, gives connect {c=5} and disconnect {a=3}. A null appId
         * makes Hashtable.put throw after connect has already been cleared.
         */
        public void addAppToConnect(String appId, int days) {
            if(!connect.isEmpty()) {
                disconnect.clear();
                disconnect.putAll(connect);
            }
            connect.clear();
            connect.put(appId, days);
        }

        /**
         * Copies connect into disconnect with no emptiness check, so an empty connect also empties
         * disconnect, unlike addAppToConnect.
         */
        public void removeAppFromConnect() {
            disconnect.clear();
            disconnect.putAll(connect);
            connect.clear();
        }

        /**
         * Shared by the JSON constructor and getJSON, so a renamed key changes both sides of the
         * round trip together.
         */
        private static final String KEY_CONNECT = "connect";
        private static final String KEY_DIS_CONNECT = "disconnect";
        private static final String KEY_APP = "app";
        private static final String KEY_DAYS = "days";
    }

    /**
     * Log tag used when an event group name fails to parse.
     */
    private static final String TAG = SessionsTrackerConfiguration.class.getName();

    /**
     * JSON field names read by the parsing constructor; changing one changes which server field a
     * setting comes from.
     */
    private static final String KEY_REFRESH_INTERVAL = "refreshInterval";
    private static final String KEY_APP_METRICS = "appMetricsConfig";
    private static final String KEY_INSTALLED_ADVERTISERS = "installedAdvertisers";
    private static final String KEY_CONFIG_TIMESTAMP = "lastResponseTs";
    private static final String KEY_REENGAGE = "reengage";
    private static final String KEY_SVC_REWARD_MAX_VAL = "svcRewardMaxValue";
    private static final String KEY_SVC_REWARD_MIN_VAL = "svcRewardMinValue";
    /**
     * These two keys carry seconds, which the constructor multiplies by 1000.
     */
    private static final String KEY_SVC_REWARD_MAX_TIME = "svcRewardMaxTimeSecs";
    private static final String KEY_SVC_REWARD_MIN_TIME = "svcRewardMinTimeSecs";
    private static final String KEY_SVC_EARN = "svcEarnEvent";
    /**
     * Read into reConnEventEnabled even though the JSON name differs from the field name.
     */
    private static final String KEY_REENGAGE_CONNECT_EVENT = "reengageFailEventEnabled";
    private static final String KEY_DEVICE_INSTALLED_ADVERTISERS = "deviceInstalledAdvertisers";
    private static final String KEY_REPORTING_ID = "reportingId";
    private static final String KEY_REENGAGE_NO_REWARDS = "reengageNoRewards";
    private static final String KEY_REENGAGE_NOTIFICATION_DELAY = "reengageNotificationDelaySecs";
    private static final String KEY_ACTIVE_EVENT_GROUPS = "activeEventGroups";
    private static final String KEY_RANDOM_NOTIFICATIONS = "randomNotifications";
    private static final String KEY_RANDOM_NOTIFICATIONS_IMPROVED = "randomNotificationsImproved";
    private static final String KEY_RANDOM_NOTIFICATION_PERCENT = "randomNotificationPercent";
    private static final String KEY_RANDOM_NOTIFICATION_PERCENT_FIRST = "randomNotificationPercentFirst";
    private static final String KEY_RANDOM_NOTIFICATION_DELAY = "randomNotificationDelaySecs";
    private static final String KEY_RANDOM_NOTIFICATION_IMPROVED_DELAY = "randomNotificationImprovedDelaySecs";
    private static final String KEY_RANDOM_NOTIFICATIONS_FACTOR = "randomNotificationsRewardFactor";
    private static final String KEY_RANDOM_NOTIFICATIONS_STEP = "randomNotificationsRewardStep";
    private static final String KEY_RANDOM_NOTIFICATIONS_ANY_SESSION = "randomNotificationsAnySession";
    private static final String KEY_RANDOM_NOTIFICATIONS_ANY_SESSION_PERCENT = "randomNotificationsAnySessionPercent";
    private static final String KEY_REENGAGE_RANDOM_NOTIFICATIONS = "reengageRandomNotifications";
    private static final String KEY_REENGAGE_RANDOM_NOTIFICATIONS_IMPROVED = "reengageRandomNotificationsImproved";
    private static final String KEY_REENGAGE_RANDOM_REWARD_POINTS = "reengageRandomRewardPoints";
    /**
     * The JSON name ends in ScheduledNotifications, so a search by the field name will not find
     * it.
     */
    private static final String KEY_REENGAGE_SCHEDULE_NOTIFICATIONS = "reengageScheduledNotifications";
    private static final String KEY_SESSION_TIMEOUT = "sessionTimeoutSecs";
    private static final String KEY_REENGAGE_FALLBACK = "reengageFallbackEnabled";
    private static final String KEY_REENGAGE_FALLBACK_HOURS = "reengageFallbackHours";
    private static final String KEY_REENGAGE_NO_NOTIFICATIONS = "reengageNoNotifications";
    private static final String KEY_REENGAGE_SUSPEND = "reengageSuspendEnabled";
    private static final String KEY_REENGAGE_SUSPEND_DAYS = "reengageSuspendTimeoutDays";
    private static final String KEY_REENGAGE_FORCE_NO_REWARDS = "reengageForceNoRewards";
    private static final String KEY_REENGAGE_NOTIFICATION_ASSETS = "reengageNotificationAssets";
    private static final String KEY_CG_MATCHER = "cgMatcher";
    private static final String KEY_SVC_PT = "passThrough";
    private static final String KEY_EVENTS_URL = "eventsBaseUrl";

}
