/*
 * Schedules a series of daily re-engagement notifications through AlarmManager, shows each one
 * when its alarm broadcast is handled, and broadcasts a reward for it to the target package.
 * scheduleNewNotifications picks wall-clock times outside the configured night hours. getAlarmData
 * then turns each time into a JSON entry carrying a request code, assets, a message and an amount.
 * setNewAlarms registers one broadcast per future entry and stores the whole array, so
 * removeOldAlarms and reScheduleNotifications can cancel or re-register the same entries later. A
 * per-hour session count, kept in SharedPreferences and loaded lazily into sessionsMap, picks the
 * hour of day used for the later alarms.
 */
package com.cybeto.sdk.publisher;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.service.RewardingServiceReceiver;
import com.cybeto.sdk.service.SessionsTracker;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReengageNotificationManager {
    /**
     * Action set on every scheduled alarm intent; with the request code it identifies each alarm's
     * PendingIntent.
     */
    public static final String ACTION_REENGAGE_NOTIFICATION = "bee7.intent.action.ACTION_REENGAGE_NOTIFICATION";
    /**
     * SharedPreferences file holding the per-hour session counts as one JSON string under the key
     * "sessions".
     */
    public static final String PREF_RE_NOTIFICATIONS_MANAGER = "bee7ReengageNotificationManager";
    /**
     * Intent extra carrying one whole alarm entry as a JSON string; the other KEY_ constants name
     * fields inside that entry.
     */
    private static final String KEY_DATA = "com.cybeto.sdk.publisher.data";
    private static final String KEY_APPID = "com.cybeto.sdk.publisher.appId";
    private static final String KEY_ICON = "com.cybeto.sdk.publisher.icon";
    private static final String KEY_SMALL_ICON = "com.cybeto.sdk.publisher.smallIcon";
    private static final String KEY_COLOR = "com.cybeto.sdk.publisher.color";
    private static final String KEY_SOUND = "com.cybeto.sdk.publisher.sound";
    private static final String KEY_REQUEST_CODE = "com.cybeto.sdk.publisher.requestCode";
    private static final String KEY_TIMESTAMP = "com.cybeto.sdk.publisher.timestamp";
    private static final String KEY_WITH_AMOUNT = "com.cybeto.sdk.publisher.withAmount";
    private static final String KEY_AMOUNT = "com.cybeto.sdk.publisher.keyAmount";
    private static final String KEY_RANDOM_TXT = "com.cybeto.sdk.publisher.randomTxt";
    /**
     * Shared by posting and clearing, so a newly fired notification replaces the previous one
     * rather than stacking.
     */
    private static final int NOTIFICATION_ID = 43221;

    /**
     * Lazily created singleton; getIt creates it under the class lock, so concurrent first calls
     * still get one instance.
     */
    private static ReengageNotificationManager instance = null;
    private final String TAG = getClass().getName();
    /**
     * Keys are hours of day as strings ("0" to "23") and values are session counts; null until
     * initSessionsMap first loads it.
     */
    private Map<String, Integer> sessionsMap;


    private ReengageNotificationManager() {
    }

    public static ReengageNotificationManager getIt() {
        synchronized (ReengageNotificationManager.class) {
            if (instance == null) {
                instance = new ReengageNotificationManager();
            }
            return instance;
        }
    }

    /**
     * Cancels the stored alarms, then always builds a fresh list from the current time, so calling
     * it twice replaces rather than adds. Does nothing unless the re-engage config is present and
     * enabled.
     */
    public synchronized void scheduleNewNotifications(Context context, PublisherConfiguration configuration) {
        if (context != null && configuration != null && configuration.getReengageConfig() != null && configuration.getReengageConfig().isEnabled()) {
            Logger.debug(TAG, "scheduleNewNotifications");

            /* remove previously scheduled alarms. */
            removeOldAlarms(context);

            // Only the initial capacity; the list ends up holding notificationsLimitDays entries,
            // or one entry when the limit is 1 or less.
            List<GregorianCalendar> alarmsTsList = new ArrayList<GregorianCalendar>(configuration.getReengageConfig().getNotificationsLimitDays() + 1);
            /* calculate first alarm time. */
            GregorianCalendar next24 = new GregorianCalendar();
            // Random 1 to 30 minute offset, so the first alarm is not tied to the exact minute of
            // scheduling.
            next24.add(Calendar.MINUTE, getMinuteAdjustment());
            next24 = getNextSuitableTime(next24, true, configuration.getReengageConfig());

            Logger.debug(TAG, "added next24 {0}", calendarToString(next24));

            alarmsTsList.add(next24);

            int peekHour = getPeekHour(context, configuration.getReengageConfig());
            // The later alarms start on the first alarm's calendar day, at the learned peak hour
            // and a new random minute.
            GregorianCalendar startDate = (GregorianCalendar) next24.clone();
            startDate.set(Calendar.HOUR_OF_DAY, peekHour);
            startDate.set(Calendar.MINUTE, getMinuteAdjustment());
            startDate.set(Calendar.SECOND, 0);
            int limit = configuration.getReengageConfig().getNotificationsLimitDays();
            /* calculate all other alarms. */
            for (int i = 0; i < limit - 1; i++) {
                GregorianCalendar nextDate = getNextSuitableTime(startDate, false, configuration.getReengageConfig());
                if ( i == 0) {
                    // Checked only on the first pass: a peak-hour time that falls before next24,
                    // or in the same hour of the same day, is dropped. startDate then moves one
                    // day ahead, so the second alarm is never earlier than the first.
                    if ( (nextDate.get(Calendar.HOUR_OF_DAY) == next24.get(Calendar.HOUR_OF_DAY) && nextDate.get(Calendar.DAY_OF_YEAR) == next24.get(Calendar.DAY_OF_YEAR)) ||
                            nextDate.before(next24)) {
                        /* first next notification should be at a different hour than first one (next24) */
                        Logger.debug(TAG, "skipped first next {0}", calendarToString(nextDate));
                        /* we need to increase the loop time */
                        limit++;
                        /* increase one day on start date */
                        startDate.add(Calendar.DAY_OF_YEAR, 1);
                        continue;
                    }
                }
                Logger.debug(TAG, "added nextDate {0}", calendarToString(nextDate));
                alarmsTsList.add(nextDate);
                startDate.add(Calendar.DAY_OF_YEAR, 1);
            }

            /* get JSON data for alarms  */
            JSONArray alarmData = getAlarmData(context, alarmsTsList, configuration);
            /* set new alarms. */
            setNewAlarms(context, alarmData);
        } else {
            Logger.debug(TAG, "RNM: disabled");
        }
    }

    /**
     * Re-registers the stored entries without recomputing them. A zero stored timestamp skips all
     * work.
     */
    public synchronized void reScheduleNotifications(Context context) {
        long prevTs = SharedPreferencesHelper.getPendingIntentAlarmsRequestTs(context);
        if (prevTs != 0) {
            long currentTs = SystemClock.elapsedRealtime();
            /* 6 hours limit */
            if (currentTs < prevTs || (currentTs - prevTs) > AlarmManager.INTERVAL_HOUR * 6) {
                Logger.debug(TAG, "reScheduleNotifications {0} {1}", prevTs, currentTs);
                JSONArray notifications = removeOldAlarms(context);
                setNewAlarms(context, notifications);
            }
        }
    }


    /**
     * Set alarms for new notifcations
     *
     * @param context
     */
    private synchronized void setNewAlarms(Context context, JSONArray notificationsArray) {
        // Entries whose timestamp is already past are skipped but stay in the array that is saved
        // at the end. A malformed entry only skips itself. The save runs even for a null or empty
        // array.
        if (notificationsArray != null && notificationsArray.length() > 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            /* set new alarms */
            for (int i = 0; i < notificationsArray.length(); i++) {
                try {
                    JSONObject jsonObject = notificationsArray.getJSONObject(i);
                    // KEY_TIMESTAMP is wall-clock milliseconds, compared against
                    // System.currentTimeMillis.
                    long ts = jsonObject.getLong(KEY_TIMESTAMP);
                    /* add new notification alarm */
                    if (ts >= System.currentTimeMillis()) {
                        Intent intent = new Intent(context, RewardingServiceReceiver.class);
                        intent.setAction(ACTION_REENGAGE_NOTIFICATION);
                        intent.putExtra(KEY_DATA, jsonObject.toString());
                        // The request code comes from the entry (5000 + index), so each entry gets
                        // its own PendingIntent. FLAG_UPDATE_CURRENT puts the latest entry JSON
                        // into the extras of an existing one.
                        PendingIntent pendingIntent =
                                PendingIntent.getBroadcast(context, jsonObject.getInt(KEY_REQUEST_CODE), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // RTC_WAKEUP fires at the wall-clock time and wakes the device.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, ts, pendingIntent);
                        Logger.debug(TAG, "setNewAlarm {0} {1} {2}", jsonObject.getInt(KEY_REQUEST_CODE), ts, jsonObject.getInt(KEY_AMOUNT));
                    }
                } catch (JSONException e) {
                    Logger.debug(TAG, e, "Can't set alarm.");
                }
            }
        }
        /* store new codes */
        SharedPreferencesHelper.savePendingIntentAlarmsRequestCodes(context, notificationsArray);
    }

    /**
     * Removes old notification alarms (if present) and gets the stored pending intents request code
     * from previous session.
     *
     * @param context
     */
    private synchronized JSONArray removeOldAlarms(Context context) {
        /* get old codes */
        JSONArray jsonArray = SharedPreferencesHelper.getPendingIntentAlarmsRequestCodes(context);
        // Reads the array saved by setNewAlarms. For each entry it builds a receiver broadcast
        // with the stored request code and passes it to cancel. A JSONException on one entry only
        // skips that entry.
        if (jsonArray != null && jsonArray.length() > 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            /* cancel all stored alarms */
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    long requestCode = jsonArray.getJSONObject(i).getLong(KEY_REQUEST_CODE);
                    Intent intent_remove = new Intent(context, RewardingServiceReceiver.class);
                    PendingIntent pendingIntent_remove = PendingIntent.getBroadcast(context, (int) requestCode, intent_remove, PendingIntent.FLAG_ONE_SHOT);
                    alarmManager.cancel(pendingIntent_remove);
                    Logger.debug(TAG, "removeOldAlarms {0}", requestCode);
                } catch (JSONException e) {
                    Logger.debug(TAG, e, "Can't remove alarm.");
                }
            }
        }
        /* clear all stored values */
        SharedPreferencesHelper.clearPendingIntentAlarmsRequestCodes(context);
        // The stored copy has already been cleared, so the caller must save this array again
        // (setNewAlarms does) or the entries are lost. May be null.
        return jsonArray;
    }

    /**
     * Prepare data for the alarms scheduler
     *
     * @param ctx
     * @param schedules
     * @return
     */
    private JSONArray getAlarmData(Context ctx, List<GregorianCalendar> schedules, PublisherConfiguration configuration) {
        // Produces one JSON entry per schedule, in list order. An empty array comes back when the
        // configuration, re-engage config or notification assets are missing.
        JSONArray res = new JSONArray();
        if (schedules != null && configuration != null && configuration.getReengageConfig() != null && configuration.getNotificationAssets() != null) {
            int cnt = 0;
            int dayIdx = 0;
            GregorianCalendar prevSch = null;
            for (GregorianCalendar schedule : schedules) {
                try {
                    // Two alarms on the same day-of-year while dayIdx is below 2 share one reward
                    // step. Example: today 14:10 gets dayIdx 0; today 18:05 drops from 1 to 0;
                    // tomorrow then gets 1.
                    if (prevSch != null && dayIdx < 2 && prevSch.get(Calendar.DAY_OF_YEAR) == schedule.get(Calendar.DAY_OF_YEAR)) {
                        /* avoid giving two times the bonus */
                        dayIdx--;
                    }
                    // The reward grows with dayIdx, and dayIdx stops growing at 9, so the amount
                    // stops rising after the tenth step.
                    int vcAmount = getRewardAmount(dayIdx, configuration.getExchangeRate(), configuration.getReengageConfig());

                    /* get random part of text to show in ther notification */
                    String rewardText = getRandomMessageText(configuration.getReengageConfig());

                    JSONObject jExtras = new JSONObject();
                    // Request codes start at 5000 and follow cnt. cnt advances even when an entry
                    // fails, so codes stay tied to list positions.
                    jExtras.put(KEY_REQUEST_CODE, cnt + 5000);
                    jExtras.put(KEY_APPID, ctx.getPackageName());
                    jExtras.put(KEY_ICON, configuration.getNotificationAssets().getIcon());
                    jExtras.put(KEY_SMALL_ICON, configuration.getNotificationAssets().getSmallIcon());
                    jExtras.put(KEY_SOUND, configuration.getNotificationAssets().getSound());
                    jExtras.put(KEY_COLOR, configuration.getNotificationAssets().getColor());
                    jExtras.put(KEY_RANDOM_TXT, rewardText);
                    jExtras.put(KEY_WITH_AMOUNT, true);

                    jExtras.put(KEY_AMOUNT, vcAmount);
                    jExtras.put(KEY_TIMESTAMP, schedule.getTimeInMillis());
                    res.put(jExtras);
                    prevSch = schedule;
                } catch (JSONException e) {
                    /* ignore exception */
                }
                cnt++;
                if (dayIdx < 9) {
                    dayIdx++;
                }
            }
        }
        return res;
    }


    /**
     * Create and fire a reengage notification from the data stored in the alarm intent extras.
     *
     * @param context
     * @param extras
     */
    public synchronized void createAndFireNotification(Context context, Bundle extras) {
        // Called with the extras of an alarm broadcast. Returns without posting when the package
        // has no launch intent, its ApplicationInfo cannot be loaded, or no icon is found.
        if (context != null && extras != null && extras.containsKey(KEY_DATA)) {
            try {
                JSONObject jsonDataObject = new JSONObject(extras.getString(KEY_DATA));
                Logger.debug(TAG, "createAndFireNotification intent: " + jsonDataObject.getString(KEY_REQUEST_CODE));

                int smallIcon = 0;
                int icon = 0;
                int color = 0;
                String appId = jsonDataObject.getString(KEY_APPID);
                long when = System.currentTimeMillis();
                String appName = "";
                int soundId = 0;

                // appId is the package name stored in the entry. Its launch activity becomes the
                // notification's tap target.
                Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(appId);
                if (notificationIntent == null) {
                    Logger.debug(TAG, "Cannot find launcher activity class");
                    return;
                }

                try {
                    // The application icon is the default for both icons until named drawables
                    // override it.
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(appId, PackageManager.GET_META_DATA);
                    icon = ai.icon;
                    smallIcon = icon;
                } catch (PackageManager.NameNotFoundException ex) {
                    Logger.debug(TAG, ex, "Can't load icon");
                    return;
                }

                try {
                    // Resources are looked up by name in appId's package. A name that resolves to
                    // 0 keeps the default. An exception partway keeps whatever was found before
                    // it.
                    int res = context.getResources().getIdentifier("app_name", "string", appId);
                    if (res != 0) {
                        appName = context.getResources().getString(res);
                    }

                    if (!jsonDataObject.isNull(KEY_SOUND)) {
                        /* Notification sounds */
                        res = context.getResources().getIdentifier(
                                jsonDataObject.getString(KEY_SOUND), "raw", appId);
                        if (res != 0) {
                            soundId = res;
                        }
                    }
                    if (!jsonDataObject.isNull(KEY_ICON)) {
                        res = context.getResources().getIdentifier(
                                jsonDataObject.getString(KEY_ICON), "drawable", appId);
                        if (res != 0) {
                            icon = res;
                            smallIcon = icon;
                        }
                    }
                    if (!jsonDataObject.isNull(KEY_SMALL_ICON)) {
                        res = context.getResources().getIdentifier(
                                jsonDataObject.getString(KEY_SMALL_ICON), "drawable", appId);
                        if (res != 0) {
                            smallIcon = res;
                        }
                    }
                    if (!jsonDataObject.isNull(KEY_COLOR)) {
                        res = context.getResources().getIdentifier(
                                jsonDataObject.getString(KEY_COLOR), "color", appId);
                        if (res != 0) {
                            color = context.getResources().getColor(
                                    res);
                        }
                    }
                } catch (Exception ex) {
                    Logger.debug(TAG, ex, "Failed to get resources");
                }

                // A notification needs a small icon to be posted, so without one nothing is shown.
                if (icon == 0) {
                    /* this is an icon, do NOT proceed without */
                    Logger.debug(TAG, "Can't find icon");
                    return;
                }

                Uri soundUri = null;
                // The URI points at the same raw resource that was found by name, so soundId > 0
                // means the name exists.
                if (soundId > 0) {
                    try {
                        soundUri = Uri.parse(
                                "android.resource://" + appId + "/raw/" + jsonDataObject.getString(KEY_SOUND));
                    } catch (Exception ex) {
                        Logger.debug(TAG, ex, "Failed to get custom notification sound");
                        soundId = 0;
                    }
                }

                // The low 28 bits of the current time make the request code, so each posted
                // notification is likely to get its own one-shot PendingIntent.
                PendingIntent contentIntent = PendingIntent.getActivity(
                        context,
                        (int) (System.currentTimeMillis() & 0xfffffff),
                        notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context);

                // Before Lollipop the separate small icon is ignored and the main icon is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    smallIcon = icon;
                }

                mBuilder.setSmallIcon(smallIcon);
                mBuilder.setWhen(when);

                // With a custom sound, DEFAULT_SOUND is left out so the system sound does not take
                // over from setSound.
                if (soundId != 0) {
                    mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                } else {
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                }

                mBuilder.setAutoCancel(true) ;
                // NoSuchMethodError is caught, for support-library builds that lack setVisibility.
                try {
                    mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                } catch (NoSuchMethodError err) {
                    Logger.debug(TAG, err, "Failed call to setVisibility");
                }

                if (color != 0) {
                    mBuilder.setColor(color);
                }

                if (soundUri != null) {
                    mBuilder.setSound(soundUri);
                }

                mBuilder.setContentIntent(contentIntent);

                String randomTxt = jsonDataObject.getString(KEY_RANDOM_TXT);
                boolean withAmount = jsonDataObject.getBoolean(KEY_WITH_AMOUNT);
                int amount =  jsonDataObject.getInt(KEY_AMOUNT);
                // The message text may hold a {0} placeholder. Example: "Get {0} coins" with
                // amount 40 becomes "Get 40 coins". Without an amount the raw text is shown.
                if (withAmount && amount > 0) {
                    randomTxt = MessageFormat.format(randomTxt, amount);
                }

                mBuilder.setTicker(randomTxt);

                // The app_name string is preferred as title; otherwise the message text doubles as
                // the title.
                if (Utils.hasText(appName)) {
                    mBuilder.setContentTitle(appName);
                } else {
                    mBuilder.setContentTitle(randomTxt);
                }

                mBuilder.setContentText(randomTxt);

                // The large icon is decoded from the resource only below API 21.
                if ( Build.VERSION.SDK_INT < 21 ) {
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
                }

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = mBuilder.build();
                // The old notification is cancelled by id without a tag before the new one is
                // posted under the DUMMY_APP tag and the same id.
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                /* Clear any previous reengage notification */
                mNotificationManager.cancel(NOTIFICATION_ID);
                Logger.debug(TAG, "createAndFireNotification notify");
                mNotificationManager.notify(SessionsTracker.DUMMY_APP, NOTIFICATION_ID, notification);
                // The reward broadcast is sent with the stored amount every time a notification is
                // posted, whatever withAmount says.
                sendBackgroundReward(context, appId, amount);
            } catch (JSONException e) {
                Logger.debug(TAG, e, "Can't remove alarm.");
            }
        } else {
            Logger.debug(TAG, "Failed to create notification, no data");
        }
    }

    /**
     * Clears the reengage notification.
     *
     * @param context
     */
    public void clearReengageNotification(Context context) {
        try {
            Logger.debug(TAG, "Clear notification");
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same tag and id as notify, so it removes only the posted re-engagement
            // notification. Errors are only logged.
            mNotificationManager.cancel(SessionsTracker.DUMMY_APP, NOTIFICATION_ID);
        } catch (Exception ex) {
            Logger.debug(TAG, ex, "Failed to clear notification");
        }
    }

    private int getRewardAmount(int dayIdx, float exchangeRate, PublisherConfiguration.ReengageConfig config) {

        // Amount is base * (1 + dayIdx * factor) * exchangeRate, truncated toward zero. Example:
        // base 10, factor 0.5, dayIdx 2, rate 2 gives 10 + 10 = 20, then 40.
        double amount = config.getBaseAmount() + dayIdx * config.getAdjustmentFactor() * config.getBaseAmount();
        return (int) (exchangeRate * amount);
    }

    private String getRandomMessageText(PublisherConfiguration.ReengageConfig config) {
        int max = config.getL10Messages().size();
        if (max == 0) {
            Logger.debug(TAG, "Missing re notification texts");
            return "";
        }
        // Picks a whole number from 1 to max. The message map is expected to hold keys
        // "notification1" to "notification<max>".
        int rnd = 1 + (int) (Math.random() * (max));
        if (config.getL10Messages() != null) {
            if (config.getL10Messages().containsKey("notification" + rnd)) {
                Map<String, String> locs = (Map<String, String>) config.getL10Messages().get("notification" + rnd);
                // Uses the device language first, then "en". An empty string comes back when
                // neither exists or the picked key is missing.
                if (locs.containsKey(Locale.getDefault().getLanguage())) {
                    return locs.get(Locale.getDefault().getLanguage());
                } else if (locs.containsKey("en")) {
                    return locs.get("en");
                }
            }
        }
        Logger.debug(TAG, "Failed to find notification text");
        return "";
    }

    private void sendBackgroundReward(Context context, String appId, long points) {
        if (context != null && !TextUtils.isEmpty(appId)) {
            Logger.debug(TAG, "sending background reward points: " + points);
            try {
                long timestamp = System.currentTimeMillis();
                // SHA1 over the concatenated source, package, timestamp and points, the same
                // values placed in the JSON.
                String signature = Utils.encodeWithAlgorithm(Utils.EncodingAlgorithm.SHA1, SessionsTracker.DUMMY_APP+appId+timestamp+points);
                JSONObject dataJ = new JSONObject();
                dataJ.put("source", SessionsTracker.DUMMY_APP);
                dataJ.put("timestamp", timestamp);
                dataJ.put("amount", points);
                dataJ.put("signature", signature);
                dataJ.put("hidden", true);
                dataJ.put("filterByMax", true);

                // The JSON is Base64 encoded and put in a URL of the form
                // "<appId>://publisher?...".
                String data = Utils.encodeToBase64(dataJ.toString());
                String url = "?bee7claimdata=" + data;
                url = appId + "://publisher" + url;

                // The broadcast is limited to appId by setPackage and carries the URL as the
                // claimData extra.
                Intent intent = new Intent();
                intent.setPackage(appId);
                intent.setAction("com.cybeto.action.REWARD");
                intent.putExtra("claimData", url);
                context.sendBroadcast(intent);
            } catch (Exception e) {
                Logger.debug(TAG, e, "Failed to send background reward");
            }
        }
    }

    private void initSessionsMap(Context ctx) {
        // Reads preferences only on the first call. After that the in-memory map is the source, so
        // later changes written by another process are not seen.
        if (ctx != null && sessionsMap == null) {
            SharedPreferences sp = ctx.getSharedPreferences(PREF_RE_NOTIFICATIONS_MANAGER, Utils.getMultiProcessPrefMode());
            String json = sp.getString("sessions", "");
            parseSessions(json);
        }
    }

    private void parseSessions(String json) {
        // Always replaces the map, so invalid JSON leaves it empty or partly filled rather than
        // null.
        sessionsMap = new HashMap<String, Integer>(24);
        if (Utils.hasText(json)) {
            try {
                JSONObject sessionsJ = new JSONObject(json);
                Iterator<String> i = sessionsJ.keys();
                String key;
                while (i.hasNext()) {
                    key = i.next();
                    sessionsMap.put(key, sessionsJ.getInt(key));
                }
            } catch (Exception e) {
                Logger.debug(TAG, "Failed to parse sessions json");
            }
        }
    }

    public void updatePublisherSessionCnt(Context ctx) {
        if (ctx != null) {
            initSessionsMap(ctx);
            // Counts one session for the current hour of day and writes the whole map back as
            // JSON.
            int hour = new GregorianCalendar().get(Calendar.HOUR_OF_DAY);
            int cnt = 1;
            if (sessionsMap.containsKey(String.valueOf(hour))) {
                cnt = sessionsMap.get(String.valueOf(hour)) + 1;
            }
            sessionsMap.put(String.valueOf(hour), cnt);
            try {
                JSONObject sessionsJ = new JSONObject(sessionsMap);
                // commit writes synchronously before returning.
                ctx.getSharedPreferences(PREF_RE_NOTIFICATIONS_MANAGER, Utils.getMultiProcessPrefMode()).edit().putString("sessions",
                        sessionsJ.toString()).commit();
                Logger.debug(TAG, "updatePublisherSessionCnt dump {0}", sessionsJ.toString());
            } catch (Exception e) {
                Logger.debug(TAG, "Failed to store sessions");
            }
        }
    }

    private int getPeekHour(Context ctx, PublisherConfiguration.ReengageConfig config) {
        initSessionsMap(ctx);
        int defaultPeekHour = config.getPeekHour();
        // Returns the hour with the most sessions, with ties going to the lowest hour. Example:
        // {"9":3,"20":5,"21":5} gives 20. With no data, the configured peek hour is used.
        if (!sessionsMap.isEmpty()) {
            int sessionCnt = 0;
            int peekHour = -1;
            int otherHour;
            for (Map.Entry<String, Integer> entry: sessionsMap.entrySet()) {
                if (entry.getValue() > sessionCnt) {
                    sessionCnt = entry.getValue();
                    peekHour = Integer.valueOf(entry.getKey());
                } else if (entry.getValue() == sessionCnt) {
                    otherHour = Integer.valueOf(entry.getKey());
                    if(otherHour < peekHour) {
                        peekHour = otherHour;
                    }
                }
            }
            // A learned hour inside the night window (before nightEndHour or from nightStartHour
            // on) falls back to the configured hour.
            if (peekHour == -1) {
                peekHour = defaultPeekHour;
            } else if ((peekHour < config.getNightEndHour() || peekHour >= config.getNightStartHour())) {
                peekHour = defaultPeekHour;
            }
            defaultPeekHour = peekHour;
        }
        return  defaultPeekHour;
    }


    private int getHour() {
        return new GregorianCalendar().get(Calendar.HOUR_OF_DAY);
    }

    private int getMinuteAdjustment() {
        // Math.random is below 1, so the result runs from 1 to 30 inclusive.
        return (int) (1 + (Math.random() * (30)));
    }

    private GregorianCalendar getNextSuitableTime(GregorianCalendar date, boolean adjust, PublisherConfiguration.ReengageConfig config) {
        Logger.debug(TAG, "getNextSuitableTime {0} {1}", calendarToString(date), adjust);
        GregorianCalendar resultDate;
        // adjust is true only for the first alarm. It alone adds the first-notification interval
        // before the night check; the later dates are only moved if they fall at night.
        if (adjust) {
            // rule 1 - not earlier than the first notification interval
            GregorianCalendar adjustedDate = (GregorianCalendar) date.clone();
            adjustedDate.add(Calendar.HOUR_OF_DAY, config.getFirstNotificationIntervalHours());

            // rule 2 - not during the configured night hours
            int adjustedHour = adjustedDate.get(Calendar.HOUR_OF_DAY);
            // Daytime is nightEndHour <= hour < nightStartHour. Example: nightEnd 9 and nightStart
            // 22 allow 9:00 to 21:59.
            if ((adjustedHour >= config.getNightEndHour() && adjustedHour < config.getNightStartHour())) {
                resultDate = adjustedDate;
            } else {
                resultDate = resolveNightTimeDate(adjustedDate, config);
            }
        } else {
            GregorianCalendar adjustedDate = (GregorianCalendar) date.clone();

            int hour = adjustedDate.get(Calendar.HOUR_OF_DAY);
            if (hour >= config.getNightEndHour() && hour < config.getNightStartHour()) {
                resultDate = adjustedDate;
            } else {
                resultDate = resolveNightTimeDate(adjustedDate, config);
            }
        }
        return resultDate;
    }

    private GregorianCalendar resolveNightTimeDate(GregorianCalendar date, PublisherConfiguration.ReengageConfig config) {
        Logger.debug(TAG, "resolveNightTimeDate {0}", calendarToString(date));
        // Moves forward by (configured peek hour - hour) mod 24 whole hours, keeping the minute.
        // The learned peak is not used here. Example: 23:10 with peek 18 gives -5 + 24 = 19 hours,
        // so 18:10 the next day. 3:10 gives 18:10 the same day.
        int hour = date.get(Calendar.HOUR_OF_DAY);

        // move the date forward to the next peak hour


        int increaseToPeakHour = config.getPeekHour() - hour;
        if (increaseToPeakHour < 0) {
            // peak hour already passed - peak hour of the next day
            increaseToPeakHour = 24 + increaseToPeakHour;
        }

        GregorianCalendar adjustedDate = (GregorianCalendar) date.clone();
        adjustedDate.add(Calendar.HOUR_OF_DAY, increaseToPeakHour);

        Logger.debug(TAG, "resolveNightTimeDate returns {0}", calendarToString(adjustedDate));
        return adjustedDate;
    }

    private String calendarToString(GregorianCalendar c) {
        // Used for log output only. Calendar months start at 0, hence the +1. Fields are not
        // zero-padded, and null gives "".
        return c != null ? String.format("%d-%d-%d:%d-%d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) : "";
    }

}
