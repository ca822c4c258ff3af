/*
 * Keeps small SDK state in one SharedPreferences file opened in multi-process mode. The state is a
 * boolean flag, a wall-clock timestamp, a growing text of failure lines, and two JSON arrays, each
 * paired with the elapsedRealtime at which it was saved. Every accessor opens the preferences anew
 * through prefs and writes with commit, so each write is finished before the call returns. Each
 * array and its timestamp are written together by saveArray and removed together by the clear
 * methods.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Small values the SDK keeps across runs and processes: the HTTP fallback flag, the ping time,
 * pending alarms of notifications and failures of background work.
 */
public final class SharedPreferencesHelper {

    private static final String TAG = SharedPreferencesHelper.class.getName();

    private static final String PREF_NAME = "Bee7CommConf";
    private static final String KEY_HTTP_FALLBACK = "Bee7_HttpFallbackUrl";
    private static final String KEY_HTTP_RETRY_TS = "Bee7_HttpRetryTs";
    private static final String KEY_CUSTOM_NOTIFICATIONS = "Bee7_CustomNotifications";
    private static final String KEY_CUSTOM_NOTIFICATIONS_TS = "Bee7_CustomNotificationsTs";
    private static final String KEY_ALARM_CODES = "Bee7_AlarmCodes";
    private static final String KEY_ALARM_CODES_TS = "Bee7_AlarmCodesTs";
    private static final String KEY_PROC_FAIL = "Bee7_ProcFail";

    private SharedPreferencesHelper() {
    }

    /**
     * Uses Utils.getMultiProcessPrefMode so that the file is reloaded when another process has
     * changed it; every key of this class lives in this one file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Utils.getMultiProcessPrefMode());
    }

    public static boolean isHttpFallbackUrlEnabled(Context context) {
        return prefs(context).getBoolean(KEY_HTTP_FALLBACK, false);
    }

    public static void setHttpFallbackUrlEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_HTTP_FALLBACK, enabled).commit();
    }

    /**
     * Wall-clock millis of the last save, or 0 when none was ever saved.
     */
    public static long getDefaultHttpRetryIntervalTimestamp(Context context) {
        return prefs(context).getLong(KEY_HTTP_RETRY_TS, 0);
    }

    public static void saveDefaultHttpRetryIntervalTimestamp(Context context) {
        prefs(context).edit().putLong(KEY_HTTP_RETRY_TS, System.currentTimeMillis()).commit();
    }

    /**
     * Appends a failure line; the lines are kept in one text, one a line.
     */
    public static void addProcFailEvent(Context context, String message) {
        String old = prefs(context).getString(KEY_PROC_FAIL, "");
        // The message and the millis are joined with no separator, so "timeout" saved at 1000
        // becomes the line "timeout1000"; the text grows with every call and is never trimmed
        // here.
        prefs(context).edit().putString(KEY_PROC_FAIL, old + message + System.currentTimeMillis() + "\n").commit();
    }

    // Pending alarms are saved with the uptime (elapsedRealtime) at which they were scheduled.

    public static JSONArray getPendingCustomNotificationRequests(Context context) {
        return readArray(context, KEY_CUSTOM_NOTIFICATIONS);
    }

    /**
     * Uptime millis of the last save, not wall-clock time, and 0 when nothing is saved; compare it
     * only with SystemClock.elapsedRealtime, which starts again from zero after a reboot.
     */
    public static long getPendingCustomNotificationRequestsTs(Context context) {
        return prefs(context).getLong(KEY_CUSTOM_NOTIFICATIONS_TS, 0);
    }

    public static void savePendingCustomNotificationRequests(Context context, JSONArray requests) {
        saveArray(context, KEY_CUSTOM_NOTIFICATIONS, KEY_CUSTOM_NOTIFICATIONS_TS, requests);
    }

    public static void clearPendingCustomNotificationRequests(Context context) {
        prefs(context).edit().remove(KEY_CUSTOM_NOTIFICATIONS).remove(KEY_CUSTOM_NOTIFICATIONS_TS).commit();
    }

    public static JSONArray getPendingIntentAlarmsRequestCodes(Context context) {
        return readArray(context, KEY_ALARM_CODES);
    }

    public static long getPendingIntentAlarmsRequestTs(Context context) {
        return prefs(context).getLong(KEY_ALARM_CODES_TS, 0);
    }

    public static void savePendingIntentAlarmsRequestCodes(Context context, JSONArray codes) {
        saveArray(context, KEY_ALARM_CODES, KEY_ALARM_CODES_TS, codes);
    }

    public static void clearPendingIntentAlarmsRequestCodes(Context context) {
        prefs(context).edit().remove(KEY_ALARM_CODES).remove(KEY_ALARM_CODES_TS).commit();
    }

    /**
     * Returns null both when the key is absent and when the stored text is not a JSON array, so
     * callers can't tell the two apart; bad text is logged and left in place.
     */
    private static JSONArray readArray(Context context, String key) {
        String s = prefs(context).getString(key, null);
        if (s == null) {
            return null;
        }
        try {
            return new JSONArray(s);
        } catch (JSONException e) {
            Logger.debug(TAG, e, "Invalid stored {0}", key);
            return null;
        }
    }

    /**
     * A null array is stored as "[]" rather than removed, so a later read gives an empty array and
     * not null; the timestamp is always written in the same commit.
     */
    private static void saveArray(Context context, String key, String tsKey, JSONArray array) {
        prefs(context).edit()
                .putString(key, array == null ? new JSONArray().toString() : array.toString())
                .putLong(tsKey, SystemClock.elapsedRealtime())
                .commit();
    }
}
