/*
 * Posts a rewarding notification on behalf of the publisher app named in the configuration, and
 * cancels such notifications later. sendMessage builds the notification from the publisher's own
 * resources, looked up by name in that package. It posts under the advertiser id as tag with one
 * shared id, then records the post time under that tag in a multi-process preference file.
 * clearAllMessages uses that file to cancel every recorded tag or cancels a given list of tags,
 * while cleanNotifications cancels entries of a caller-supplied map that are older than the
 * configured timeout.
 */
package com.cybeto.sdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RewardingNotification {

    public static final String TAG = RewardingNotification.class.getName();
    /**
     * All posts share this id; the advertiser id tag tells them apart, so a new post for the same
     * advertiser replaces the earlier one.
     */
    public static final int NOTIFICATION_ID = 33333;

    /**
     * Preference file mapping advertiser id to post time, read by clearAllMessages.
     */
    public static final String PREF_NOTIFICATIONS_LIST = "bee7NotificationsList";

    /**
     * Variant without an amount, so the text is used without formatting.
     */
    public static void sendMessage(Service context, String advertiserId, RewardingConfiguration conf, boolean rewarded) {
        sendMessage(context, advertiserId, conf, rewarded, false, 0);
    }

    /**
     * Returns after logging, without posting, when title or text is null, the publisher has no
     * launch intent, its application info cannot be read or no icon is available. Resource names
     * from the configuration are resolved in the publisher's package, and a name that is not found
     * leaves the default in place.
     */
    public static void sendMessage(Service context, String advertiserId,
                    RewardingConfiguration conf, boolean rewarded, boolean withAmount, int amount) {

        String title = conf.getShortTitle();
        conf.getTitle();
        String text = conf.getText();
        String appId = conf.getPublisherId();

        Logger.debug(TAG, "Push message: {0}", title);

        if (title == null || text == null) {
            Logger.debug(TAG, "Can't send notification without a message");
            return;
        }

        long when = System.currentTimeMillis();

        // get launcher activity
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(appId);
        // Tapping the notification opens the publisher's launcher activity, so without one nothing
        // is posted.
        if (notificationIntent == null) {
            Logger.debug(TAG, "Cannot find launcher activity class");
            return;
        }

        int icon;
        int smallIcon;
        int sound = 0;
        String appName = "";
        int color = 0;

        // The application icon is the default for both icons; a missing package also records a
        // failure event.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(appId,
                            PackageManager.GET_META_DATA);
            icon = ai.icon;
            smallIcon = ai.icon;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.debug(TAG, ex, "Can't load icon");
            SharedPreferencesHelper.addProcFailEvent(context, "RN Can't load icon: ");
            return;
        }

        // Any exception in this block is only logged, keeping whatever values were resolved before
        // it.
        try {
            int appNameId = context.getResources().getIdentifier("app_name", "string", appId);
            if (appNameId != 0) {
                appName = context.getResources().getString(appNameId);
            }

            // sound stays 0 when the raw resource is not found, which later selects the system
            // default sound.
            if (!conf.getSound().isEmpty()) {
                sound = context.getResources().getIdentifier(conf.getSound(), "raw", appId);
            }

            // A configured icon replaces both the large and the small icon; the small icon can
            // then be overridden on its own.
            if (!conf.getIcon().isEmpty()) {
                int iconLocal = context.getResources().getIdentifier(conf.getIcon(),
                                "drawable", appId);
                if (iconLocal != 0) {
                    icon = iconLocal;
                    smallIcon = iconLocal;
                }
            }

            // check smallIcon
            if (!conf.getSmallIcon().isEmpty()) {
                int smallIconLocal = context.getResources().getIdentifier(conf.getSmallIcon(),
                                "drawable", appId);
                if (smallIconLocal != 0) {
                    smallIcon = smallIconLocal;
                }
            }

            // check color
            if (!conf.getColor().isEmpty()) {
                int colorId = context.getResources().getIdentifier(conf.getColor(),
                                "color", appId);
                if (colorId != 0) {
                    color = context.getResources().getColor(colorId);
                }
            }

        } catch (Exception ex) {
            Logger.debug(TAG, ex, "Failed to get resources");
        }

        // Posting stops here rather than building a notification with icon 0.
        if (icon == 0) {
            Logger.debug(TAG, "Can't find icon");
            SharedPreferencesHelper.addProcFailEvent(context, "RN Can't find icon: ");
            return;
        }

        Uri soundUri = null;

        // The custom sound URI addresses the raw resource by name in the publisher's package.
        if (sound > 0) {
            try {
                soundUri = Uri.parse("android.resource://" + appId + "/raw/" + conf.getSound());
            } catch (Exception ex) {
                Logger.debug(TAG, ex, "Failed to get custom notification sound");
                sound = 0;
            }
        }

        // The request code is the current time masked to 28 bits, a non-negative int, so
        // successive posts get distinct one-shot intents.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                        (int) (System.currentTimeMillis() & 0xfffffff), notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        // transparent icons for 5.0+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop the app icon is also the small icon, ignoring any configured small
            // icon.
            smallIcon = icon;
        }

        mBuilder.setSmallIcon(smallIcon);
        mBuilder.setWhen(when);
        // With a custom sound, DEFAULT_SOUND is left out so that the system sound does not
        // override setSound below.
        if (sound != 0) {
            mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        } else {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        }
        mBuilder.setAutoCancel(true);
        try {
            // 1 is the public visibility level; if the bundled support library lacks this method,
            // the NoSuchMethodError is logged and recorded and building continues.
            mBuilder.setVisibility(1);
        } catch (NoSuchMethodError ex) {
            Logger.debug(TAG, ex, "Failed call to setVisibility");
            SharedPreferencesHelper.addProcFailEvent(context, "RN Failed call to setVisibility: ");
        }

        // 5.0+ color
        if (color != 0) {
            mBuilder.setColor(color);
        }

        if (soundUri != null) {
            mBuilder.setSound(soundUri);
        }
        mBuilder.setContentIntent(contentIntent);
        // The text is formatted with the amount only when withAmount is set and amount is
        // positive, so a {0} placeholder becomes, for example, 25; otherwise it is used as
        // returned.
        String randomTxt = conf.getRandomNotificationText(rewarded, appId, withAmount);
        if (withAmount && amount > 0) {
            randomTxt = MessageFormat.format(randomTxt, amount);
        }
        mBuilder.setTicker(randomTxt);
        // The publisher's app_name is the title when found; otherwise the message doubles as the
        // title.
        if (Utils.hasText(appName)) {
            mBuilder.setContentTitle(appName);
        } else {
            mBuilder.setContentTitle(randomTxt);
        }
        mBuilder.setContentText(randomTxt);

        // 5.0+ for transparent and white icons
        if (Build.VERSION.SDK_INT < 21) {
            // A large icon is set only below API 21.
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
        }

        NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();

        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // Cancelling first removes any earlier notification with this tag before the new one is
        // posted.
        mNotificationManager.cancel(advertiserId, NOTIFICATION_ID);

        // After posting, the post time is saved under the advertiser id, overwriting any earlier
        // time for it.
        mNotificationManager.notify(advertiserId, NOTIFICATION_ID, notification);

        // save list for clean up
        context.getApplicationContext()
                        .getSharedPreferences(PREF_NOTIFICATIONS_LIST, Utils.getMultiProcessPrefMode())
                        .edit()
                        .putLong(advertiserId, when)
                        .commit();
    }

    /**
     * Cancels every tag in the saved list and then empties the list; an empty list does nothing,
     * and any exception is logged rather than thrown.
     */
    public static void clearAllMessages(Context context) {
        try {
            Logger.debug(TAG, "Clear all notifications");
            Map<String, ?> data = context
                            .getApplicationContext()
                            .getSharedPreferences(PREF_NOTIFICATIONS_LIST,
                                            Utils.getMultiProcessPrefMode()).getAll();
            if (data != null && !data.isEmpty()) {
                NotificationManager mNotificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                for (String key : data.keySet()) {
                    mNotificationManager.cancel(key, NOTIFICATION_ID);
                    Logger.debug(TAG, "Cleared notifications {0}", key);
                }

                context.getApplicationContext()
                                .getSharedPreferences(PREF_NOTIFICATIONS_LIST,
                                                Utils.getMultiProcessPrefMode()).edit().clear()
                                .commit();
            }
        } catch (Exception ex) {
            Logger.debug(TAG, ex, "Failed to clear notifications");
        }
    }

    /**
     * Cancels only the given tags and leaves the saved list unchanged, so those entries remain for
     * the next full clear; a null or empty list does nothing.
     */
    public static void clearAllMessages(Context context, List<String> advertiserIds) {
        if (advertiserIds != null && !advertiserIds.isEmpty()) {
            try {
                Logger.debug(TAG, "Clear all notifications: {}", advertiserIds.toString());
                NotificationManager mNotificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                for (String appId : advertiserIds) {
                    mNotificationManager.cancel(appId, NOTIFICATION_ID);
                }
            } catch (Exception ex) {
                Logger.debug(TAG, ex, "Failed to clear notifications");
            }
        }
    }

    /**
     * Cancels, and removes from the given map, each entry posted more than the timeout in seconds
     * ago; the map is changed in place and the saved list is not. With a 60 second timeout, an
     * entry posted at t is removed once the current time exceeds t + 60000. A timeout of 0 or less
     * disables cleaning.
     */
    public static void cleanNotifications(Context context, Map<String, Long> notifications,
                    RewardingConfiguration conf) {

        if (conf.getNotificationTimeout() > 0) {
            if (notifications != null && !notifications.isEmpty()) {
                Logger.debug(TAG, "Clean expired notifications");

                int timeOut = conf.getNotificationTimeout() * 1000;

                NotificationManager mNotificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);

                long curr = System.currentTimeMillis();
                Iterator<Map.Entry<String, Long>> it = notifications.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Long> n = it.next();
                    if (curr - timeOut > n.getValue()) {
                        Logger.debug(TAG, "Canceled notification for {0}", n.getKey());
                        mNotificationManager.cancel(n.getKey(), NOTIFICATION_ID);
                        it.remove();
                    }
                }
            }
        }
    }

}
