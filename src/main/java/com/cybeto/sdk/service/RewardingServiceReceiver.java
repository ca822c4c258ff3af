/*
 * Dispatches broadcasts by their action. The two notification alarms hand their extras to the
 * matching manager singleton, which builds and fires the notification. The reward action stores
 * claim data and applies promo data. Boot completion asks both managers to schedule their
 * notifications again. Any other action is only logged.
 */
package com.cybeto.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.CustomNotificationManager;
import com.cybeto.sdk.publisher.PromoHelper;
import com.cybeto.sdk.publisher.ReengageNotificationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the alarms of scheduled notifications (custom and re-engagement) and fires them; after
 * a reboot, when alarms are lost, schedules them again. From other apps of the SDK it receives
 * rewards sent in the background (claim data, kept as pending rewards until the publisher claims
 * them) and promo data.
 */
public class RewardingServiceReceiver extends BroadcastReceiver {

    private static final String TAG = RewardingServiceReceiver.class.getName();

    public static final String ACTION_REWARD = "com.cybeto.action.REWARD";
    /**
     * Preferences file whose keys are claim strings and whose values are receive times in
     * milliseconds.
     */
    private static final String PREF_PENDING_REWARDS = "pendingRewards";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug(TAG, "Received {0}", action);
        if (CustomNotificationManager.ACTION_CUSTOM_NOTIFICATION.equals(action)) {
            CustomNotificationManager.getIt().createAndFireNotification(context, intent.getExtras());
        } else if (ReengageNotificationManager.ACTION_REENGAGE_NOTIFICATION.equals(action)) {
            ReengageNotificationManager.getIt().createAndFireNotification(context, intent.getExtras());
        } else if (ACTION_REWARD.equals(action)) {
            String claimData = intent.getStringExtra("claimData");
            if (claimData != null) {
                // The claim string itself is the key, so a second broadcast with the same claim
                // data overwrites the time rather than adding a second pending reward.
                context.getSharedPreferences(PREF_PENDING_REWARDS, Context.MODE_PRIVATE).edit()
                        .putLong(claimData, System.currentTimeMillis()).commit();
            }
            // Promo data is handled independently of claim data; one intent may carry either, both
            // or neither.
            String promoData = intent.getStringExtra("promoData");
            if (promoData != null) {
                try {
                    PromoHelper.updatePromoData(context, new JSONObject(promoData));
                } catch (JSONException e) {
                    // Malformed promo JSON is only logged; a claim stored above is kept.
                    Logger.debug(TAG, e, "Invalid promo data");
                }
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Alarms do not survive a reboot, so both kinds are scheduled again here.
            CustomNotificationManager.getIt().reScheduleNotifications(context);
            ReengageNotificationManager.getIt().reScheduleNotifications(context);
        }
    }
}
