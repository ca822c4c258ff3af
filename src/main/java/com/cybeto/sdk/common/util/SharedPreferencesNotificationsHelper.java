package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class which is responsible for read/saves states of banner notifications/showing timestamps,
 * session timings + help with list of used offers.
 */
public class SharedPreferencesNotificationsHelper implements NonObfuscatable {

    private static final String TAG = SharedPreferencesNotificationsHelper.class.getSimpleName();

    private static final String PREF_NOTIF_CONF = "pref_notif_conf";
    private static final String PREF_END_SESSION_CONF_KEY = "end_session";
    private static final String PREF_START_SESSION_CONF_KEY = "start_session";
    private static final String PREF_LOW_CURRENCY_CONF_KEY = "app_low_currency_conf";
    private static final String PREF_APP_SESSION_COUNT_FIRST_SHOW_CONF_KEY = "app_session_count_first_conf";
    private static final String PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY = "app_session_count";
    private static final String PREF_USED_OFFERS_CONF_KEY = "used_offers";
    private static final String PREF_LAYOUT_INDEX_CONF_KEY = "layout_index";
    private static final String PREF_REWARD_LAYOUT_INDEX_CONF_KEY = "reward_layout_index";

    private static final String PREF_SESSION_NOTIFICATION_COUNT_CONF_KEY = "session_notification_count";
    private static final String PREF_END_GW_SESSION_CONF_KEY = "end_gw_session";
    private static final String PREF_START_GW_SESSION_CONF_KEY = "start_gw_session";

    private static final String NOTIFICATION_REMINDER_KEY = "REMINDER";
    private static final String NOTIFICATION_LOW_VC_KEY = "LOW_CURRENCY";

    private SharedPreferences sharedPreferences;
    private DefaultPublisher publisher;
    private PublisherConfiguration.BannerNotificationConfig bannerNotification;

    public SharedPreferencesNotificationsHelper(Context context, DefaultPublisher publisher) {
        sharedPreferences = context.getSharedPreferences(PREF_NOTIF_CONF, Context.MODE_PRIVATE);
        this.publisher = publisher;
        bannerNotification = publisher.getBannerNotificationConfig();
    }

    /**
     * Saves end timestamp of GW session to the {@link SharedPreferences}
     */
    public void saveGameWallCloseTimestamp() {
        // Read back as the last game wall close time by both banner checks.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putLong(PREF_END_GW_SESSION_CONF_KEY, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Saves start timestamp of GW session to the {@link SharedPreferences}
     * and resets {@code PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY} to "zero".
     */
    public void saveGameWallOpenTimestamp() {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putLong(PREF_START_GW_SESSION_CONF_KEY, System.currentTimeMillis());
        // Opening the game wall restarts the app session count used by the reminder rule.
        editor.putInt(PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY, 0);
        editor.apply();
    }

    /**
     * Checks whether if the Reminder notification {@link AppOffer} is allowed to be shown or not.
     * @return true if the Reminder banner notification {@link AppOffer} is allowed to be shown, false otherwise.
     */
    public boolean shouldRemindPlayer(int numberOfItemsInGwUnitListHolder, boolean isPortrate) {

        // Timestamps for the reminder are stored under the lowercased key, matching
        // saveUsedMessageConfig and canMessageConfigBeUsed.
        boolean canBeShown = isBannerNotificationAllowedToShow(NOTIFICATION_REMINDER_KEY.toLowerCase(),
                numberOfItemsInGwUnitListHolder, isPortrate);

        if (!canBeShown) {
            return false;
        }

        boolean showOfferForTimeInAppReminder = false;

        // With no close recorded the default 0 makes the difference the full current time, so the
        // timeout is always exceeded.
        long oldGWSessionEndMillis =  sharedPreferences.getLong(PREF_END_GW_SESSION_CONF_KEY, 0);
        long gwSessionDifference = System.currentTimeMillis() - oldGWSessionEndMillis;

        if (gwSessionDifference > bannerNotification.getGwSessionTimeout()) {
            showOfferForTimeInAppReminder = true;
        }

        // Both the time since the game wall closed and the time since the last reminder must
        // exceed the game wall session timeout for an early true.
        if (showOfferForTimeInAppReminder) {
            long oldSessionEndMillis = sharedPreferences.getLong(NOTIFICATION_REMINDER_KEY.toLowerCase(), 0);
            long difference = System.currentTimeMillis() - oldSessionEndMillis;
            if (difference > bannerNotification.getGwSessionTimeout()) {
                return true;
            }
        }

        // Otherwise the reminder waits until enough app sessions have passed since the game wall
        // opened or the last reminder.
        int appSesionCount =  sharedPreferences.getInt(PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY, 0);
        if (appSesionCount < bannerNotification.getGwSessionReminderCount()) {
            return false;
        }

        return true;
    }

    /**
     * Checks whether if the LOW Currency notification {@link AppOffer} is allowed to be shown or not.
     * @return true if the LOW Currency banner notification {@link AppOffer} is allowed to be shown, false otherwise.
     */
    public boolean shouldShowLowCurrencyBanner(int numberOfItemsInGwUnitListHolder, boolean isPortrate) {
        // The key is passed as is; canMessageConfigBeUsed lowercases it, so it meets the value
        // saveUsedMessageConfig wrote.
        boolean showBanner = isBannerNotificationAllowedToShow(NOTIFICATION_LOW_VC_KEY,
                numberOfItemsInGwUnitListHolder, isPortrate);

        if (!showBanner) {
            return false;
        }

        long oldSessionEndMillis = sharedPreferences.getLong(PREF_END_GW_SESSION_CONF_KEY, 0);
        long difference = System.currentTimeMillis() - oldSessionEndMillis;
        // Unlike canMessageConfigBeUsed this uses >=, and it measures from the game wall close,
        // not from the last low currency banner.
        if (difference >= bannerNotification.getNotificationRepeatInterval()) {
            showBanner = getVirtualCurrencyState();
        } else {
            showBanner = false;
        }

        return showBanner;
    }

    /**
     * Saves usage of banner notification {@link AppOffer}
     * @param configKey String key value which represents type of banner notification
     */
    public void saveUsedMessageConfig(String configKey) {
        // Showing a reminder resets the session count so the next reminder needs a full count
        // again.
        if (configKey.toLowerCase().equals(NOTIFICATION_REMINDER_KEY.toLowerCase())) {
            // This edit and the timestamp below are applied separately, so they may not land
            // together.
            sharedPreferences.edit().putInt(PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY, 0).apply();
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(configKey.toLowerCase(), System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Checks if the {@link AppOffer} of active banner notification can be shown according to
     * notification timings interval.
     * @param configKey configKey which represents type of banner notification.
     * @return true if the {@link AppOffer} of active banner notification can be shown, false otherwise.
     */
    private boolean canMessageConfigBeUsed(String configKey) {
        long dateLastUsed = sharedPreferences.getLong(configKey.toLowerCase(), 0);
        long difference = System.currentTimeMillis() - dateLastUsed;
        // Strictly greater: a banner used exactly one interval ago is still blocked.
        return difference > bannerNotification.getNotificationRepeatInterval();
    }

    /**
     * Increment counter of banners which already have been shown.
     */
    public void addToSessionBannerNotificationCount() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The current value is read before the edit, so two quick calls from different threads can
        // both write the same count.
        editor.putInt(PREF_SESSION_NOTIFICATION_COUNT_CONF_KEY, sharedPreferences
                .getInt(PREF_SESSION_NOTIFICATION_COUNT_CONF_KEY, 0) + 1);
        editor.apply();
    }

    /**
     * Saves time-stamp of previous closed publisher app.
     */
    public void saveAppCLoseTimestamp() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(PREF_END_SESSION_CONF_KEY, System.currentTimeMillis());
        editor.apply();
    }

    public long getAppCLoseTimestamp() {
        return sharedPreferences.getLong(PREF_END_SESSION_CONF_KEY, 0);
    }

    /**
     * Checks the last publisher app close timings and sets the current timestamp as the previous opened.
     * (So that in the future enough information will gathering to calculate session time period).
     */
    public boolean saveAppStartTimestamp() {
        // Only counts a new session when the app stayed closed longer than the session timeout; a
        // quicker reopen continues the old session and returns false.
        boolean b = false;
        long oldSessionEnd = sharedPreferences.getLong(PREF_END_SESSION_CONF_KEY, 0);
        long difference = System.currentTimeMillis() - oldSessionEnd;
        if (bannerNotification != null && difference > bannerNotification.getSessionTimeout()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(PREF_START_SESSION_CONF_KEY, System.currentTimeMillis());
            // Increments the reminder session count every new session; this count is reset when
            // the game wall opens or a reminder is shown.
            editor.putInt(PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY, sharedPreferences
                    .getInt(PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY, 0) + 1);

            // counts sessions only until the threshold for the first notification is reached
            if (sharedPreferences.getInt(PREF_APP_SESSION_COUNT_FIRST_SHOW_CONF_KEY, 0)
                    < bannerNotification.getGwSessionReminderCountFirst()) {
                editor.putInt(PREF_APP_SESSION_COUNT_FIRST_SHOW_CONF_KEY, sharedPreferences
                        .getInt(PREF_APP_SESSION_COUNT_FIRST_SHOW_CONF_KEY, 0) + 1);
            }

            // commit, not apply, so the counts are written before the method returns.
            editor.commit();
            b = true;
        }
        return b;
    }

    /**
     * Checks whether if the {@link AppOffer} of active banner notification is allowed to be shown or not.
     * @param bannerNotificationType type of banner notification
     * @return Boolean true if the {@link AppOffer} of active banner notification allowed to be shown, false otherwise.
     */
    public boolean isBannerNotificationAllowedToShow(String bannerNotificationType,
            int numberOfItemsInGwUnitListHolder, boolean isPortrate) {
        boolean areAnyOffersAvailableForBannerNotification = true;
        // Asks for one offer only to learn whether any offer is available; the caller takes the
        // offers itself.
        List<AppOffer> offers = publisher.getNextOffersForBannerNotification(1, false,
                numberOfItemsInGwUnitListHolder, isPortrate);

        if (offers.isEmpty()) {
            areAnyOffersAvailableForBannerNotification = false;
            return areAnyOffersAvailableForBannerNotification;
        } else {
            return isBannerNotificationAllowedToShow(bannerNotificationType);
        }
    }

    /**
     * Checks whether if the {@link AppOffer} of active banner notification is allowed to be shown or not.
     * @param bannerNotificationType type of banner notification
     * @return Boolean true if the {@link AppOffer} of active banner notification allowed to be shown, false otherwise.
     */
    public boolean isBannerNotificationAllowedToShow(String bannerNotificationType) {
        // All must hold: notifications enabled, fewer banners this session than allowed, the
        // repeat interval passed for this type, and at least the first-show session count reached.
        // For a first-show count of 3, the stored count must be 3 or more.
        return bannerNotification.isEnabled()
                && sharedPreferences.getInt(PREF_SESSION_NOTIFICATION_COUNT_CONF_KEY, 0) <
                bannerNotification.getBannersPerSession() && canMessageConfigBeUsed(bannerNotificationType)

                &&  (sharedPreferences.getInt(PREF_APP_SESSION_COUNT_FIRST_SHOW_CONF_KEY, 0) >
                bannerNotification.getGwSessionReminderCountFirst() - 1);
    }

    public void clearBannerNotificationCount() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREF_SESSION_NOTIFICATION_COUNT_CONF_KEY, 0);
        editor.apply();
    }

    /**
     * Get index of next {@link AppOffer} banner layout which will be shown.
     * @param totalNumberOfLayouts total number of base layouts.
     * @return index of next {@link AppOffer} banner layout which will be shown.
     */
    public int getNextRewardNotificationLayout(int totalNumberOfLayouts) {
        // Starting at -1 means the first call returns 0. Indexes cycle as 0,1,2,0 for three
        // layouts; if the layout count shrinks below the stored index, it wraps to 0.
        int lastLayoutIndex = sharedPreferences.getInt(PREF_REWARD_LAYOUT_INDEX_CONF_KEY, -1);
        if (lastLayoutIndex < totalNumberOfLayouts - 1) {
            ++lastLayoutIndex;
        } else {
            lastLayoutIndex = 0;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREF_REWARD_LAYOUT_INDEX_CONF_KEY, lastLayoutIndex);
        editor.apply();
        return lastLayoutIndex;
    }

    /**
     * Get index of next {@link AppOffer} banner layout which will be shown.
     * @param totalNumberOfLayouts total number of base layouts.
     * @return index of next {@link AppOffer} banner layout which will be shown.
     */
    public int getNextNotificationLayout(int totalNumberOfLayouts) {
        int lastLayoutIndex = sharedPreferences.getInt(PREF_LAYOUT_INDEX_CONF_KEY, -1);
        if (lastLayoutIndex < totalNumberOfLayouts - 1) {
            ++lastLayoutIndex;
        } else {
            lastLayoutIndex = 0;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREF_LAYOUT_INDEX_CONF_KEY, lastLayoutIndex);
        editor.apply();
        return lastLayoutIndex;
    }

    /**
     * Saves usage of current banner notification {@link AppOffer}
     * @param nextOffers List of {@link AppOffer} which will be used.
     */
    public void saveUsedOffers(List<AppOffer> nextOffers) {
        // Keeps one timestamp per campaign id: an existing entry is dropped and re-added at the
        // end with the current time.
        List<ValuePair> usedOffersTimestamp = getList(PREF_USED_OFFERS_CONF_KEY, new ArrayList<ValuePair>());

        for (AppOffer appOffer : nextOffers) {
            for (ValuePair valuePair : usedOffersTimestamp) {
                if (appOffer.getCampaignId() == valuePair.id) {
                    // Removes by index and then breaks, so editing the list during the loop does
                    // not reach the next iteration.
                    usedOffersTimestamp.remove(usedOffersTimestamp.indexOf(valuePair));
                    break;
                }
            }

            usedOffersTimestamp.add(new ValuePair(appOffer.getCampaignId(), System.currentTimeMillis()));
        }

        putList(PREF_USED_OFFERS_CONF_KEY, usedOffersTimestamp);
    }

    /**
     * Ordering the incoming list by the 'used' criteria {@link AppOffer} which will be used.
     * @param offers api offers list.
     * @return the ordered List of {@link AppOffer} which will be used.
     */
    public List<AppOffer> getOrderedOffers(List<AppOffer> offers) {
        // Moves offers that were used before to the end of the list, oldest use first and most
        // recent use last, while unused offers keep their order at the front.
        List<ValuePair> usedOffersTimestamp = getList(PREF_USED_OFFERS_CONF_KEY, new ArrayList<ValuePair>());

        List<AppOffer> newOrder = new ArrayList<AppOffer>(offers);
        List<ValuePair> newUsed = new ArrayList<ValuePair>(usedOffersTimestamp);
        // Sorts the stored list, not newUsed, so the entries written back keep their stored order.
        Collections.sort(usedOffersTimestamp, new Comparator<ValuePair>() {
            @Override
            public int compare(ValuePair rhs, ValuePair lhs) {
                return Long.valueOf(rhs.timestamp).compareTo(lhs.timestamp);
            }
        });

        for (ValuePair valuePair : usedOffersTimestamp) {

            boolean itemFound = false;
            for (int i = 0; i < offers.size(); i++) {
                AppOffer appOffer = offers.get(i);
                // Every offer with this campaign id is moved, and several offers that share an id
                // keep their relative order.
                if (valuePair.id == appOffer.getCampaignId()) {
                    newOrder.remove(appOffer);
                    newOrder.add(appOffer);
                    itemFound = true;
                }
            }

            // Used entries whose campaign is not among the given offers are dropped from storage.
            if (!itemFound) {
                // indexOf works by identity here because ValuePair has no equals, and newUsed
                // holds the same objects.
                int index = newUsed.indexOf(valuePair);
                newUsed.remove(index);
            }
        }

        putList(PREF_USED_OFFERS_CONF_KEY, newUsed);
        return newOrder;
    }

    /**
     * Sets state of virtual currency.
     * @param virtualCurrencyState new virtual currency state
     */
    public void setVirtualCurrencyState(boolean virtualCurrencyState) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_LOW_CURRENCY_CONF_KEY, virtualCurrencyState);
        editor.apply();
    }

    /**
     * @return virtual currency state as boolean
     */
    public boolean getVirtualCurrencyState() {
        return sharedPreferences.getBoolean(PREF_LOW_CURRENCY_CONF_KEY, false);
    }

    /**
     * Clears all preferences from {@link SharedPreferences}
     */
    public void clearPreferences() {
        sharedPreferences.edit().clear().apply();
    }

    public int getAppSessionsCount() {
        return sharedPreferences.getInt(PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY, 0);
    }

    public int getBannersSessionsCount() {
        return sharedPreferences.getInt(PREF_SESSION_NOTIFICATION_COUNT_CONF_KEY, 0);
    }

    public int getAppSessionsCountBeforeFirstNotificationShow() {
        return sharedPreferences.getInt(PREF_APP_SESSION_COUNT_FIRST_SHOW_CONF_KEY, 0);
    }

    /**
     * Store a block of values.
     * @param key record identifier.
     * @param value a list of values or null if will be deleted.
     */
    private void putList(String key, List<ValuePair> value) {
        // A null list removes the key rather than storing an empty array.
        if (value == null) {
            sharedPreferences.edit().remove(key).apply();
        } else {
            JSONArray jsonArray = new JSONArray();

            for (ValuePair valuePair : value) {
                JSONObject jsonObject = valuePair.getJSONObject();
                // getJSONObject can return null, which is then stored as a null element and fails
                // to parse on read.
                jsonArray.put(jsonObject);
            }
            sharedPreferences.edit().putString(key, jsonArray.toString()).apply();
        }
    }

    /**
     * Retrieve a block of values.
     * @param key record identifier.
     * @param defValue a default value if not found.
     * @return a list of values or default if not found.
     */
    private List<ValuePair> getList(String key, List<ValuePair> defValue) {
        String jsonString = sharedPreferences.getString(key, null);
        // Both a missing key and an empty string return the default.
        if (TextUtils.isEmpty(jsonString)) {
            Logger.debug(TAG, "Key not found: " + key);
            return defValue;
        }
        try {
            List<ValuePair> list = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(new ValuePair(jsonArray.getJSONObject(i)));
            }

            return list;
        } catch (Exception e) {
            Logger.debug(TAG, e, "Get list exception: {0}", e.getMessage());
            sharedPreferences.edit().remove(key).apply();
            return defValue;
        }
    }

    /**
     * Non-static inner class so it can use the outer TAG in its logging.
     */
    private class ValuePair {
        private String NAME_ID = "id";
        private String NAME_TIMESTAMP = "timestamp";

        public long id;
        public long timestamp = 0;

        public ValuePair(long id, long timestamp) {
            this.id = id;
            this.timestamp = timestamp;
        }

        public ValuePair(JSONObject jsonObject) throws JSONException {
            id = jsonObject.getLong(NAME_ID);
            timestamp = jsonObject.getLong(NAME_TIMESTAMP);
        }

        public JSONObject getJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(NAME_ID, id);
                jsonObject.put(NAME_TIMESTAMP, timestamp);
            } catch (JSONException e) {
                Logger.debug(TAG, e, "JSONException putting values: {0}", e.getMessage());
                jsonObject = null;
            }
            return jsonObject;
        }
    }
}
