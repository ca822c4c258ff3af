package com.cybeto.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.CustomNotificationManager;
import com.cybeto.sdk.publisher.ReengageNotificationManager;

/**
 * Receives the alarms of scheduled notifications (custom and re-engagement) and fires them; after
 * a reboot, when alarms are lost, schedules them again.
 */
public class RewardingServiceReceiver extends BroadcastReceiver {

    private static final String TAG = RewardingServiceReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug(TAG, "Received {0}", action);
        if (CustomNotificationManager.ACTION_CUSTOM_NOTIFICATION.equals(action)) {
            CustomNotificationManager.getIt().createAndFireNotification(context, intent.getExtras());
        } else if (ReengageNotificationManager.ACTION_REENGAGE_NOTIFICATION.equals(action)) {
            ReengageNotificationManager.getIt().createAndFireNotification(context, intent.getExtras());
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            CustomNotificationManager.getIt().reScheduleNotifications(context);
            ReengageNotificationManager.getIt().reScheduleNotifications(context);
        }
    }
}
