/*
 * Turns each alarm broadcast made from pendingIntent into a notification that opens the app's
 * launch screen when touched. The id travels in the intent's data URI and the message in an extra,
 * and the same URI also picks the notification's slot in onReceive.
 */
package com.soltavia.swampattack;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.ixtenix.movingeye.swampattack.R;

/**
 * Shows the game's local notifications when their alarms go off (MainActivity.createNotification
 * sets them); touching one opens the game.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private static final String CHANNEL = "game";
    private static final String EXTRA_MESSAGE = "message";

    /** The alarm's intent for a notification; the same id gives the same alarm. */
    static PendingIntent pendingIntent(Context context, String id, String message) {
        // Intents that differ only in their extras match the same PendingIntent, so the id goes
        // into the data to keep alarms apart: id "daily" gives "notification:daily".
        Intent intent = new Intent(context, NotificationReceiver.class)
                .setData(Uri.parse("notification:" + id))
                .putExtra(EXTRA_MESSAGE, message);
        // All alarms share request code 0, so only the data URI tells them apart;
        // FLAG_UPDATE_CURRENT puts the new message into an existing PendingIntent for the same id.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and creating a channel that already exists changes
        // nothing, so it is created on every broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent open = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        Notification notification = builder
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon
                        : android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setContentIntent(open)
                .setAutoCancel(true)
                .getNotification();
        // The notification id is the hash of the data URI, so a second alarm with the same id
        // replaces the earlier notification instead of adding one.
        manager.notify(intent.getData().toString().hashCode(), notification);
    }
}
