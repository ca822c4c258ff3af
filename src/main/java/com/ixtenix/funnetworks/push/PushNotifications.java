/*
 * Decides when to ask the user about push notifications, shows the ask as an O7 styled or a
 * standard Android dialog, and registers or unregisters with PushHandler according to the answer.
 * State lives in three SharedPreferences files. The package's "_preferences" file holds the
 * "notifications" choice, and "PushNotifications" holds an app-start counter. "prefs" holds
 * askedNotifications, the ask-again counter, the "pnp" marker and the last registration time.
 * checkSubscribeToPushNotifications can run willAskForPushNotificationSubscription before it
 * builds a dialog, and every dialog answer writes both the choice and askedNotifications.
 * reRegister refreshes registration once a week while notifications are on.
 */
package com.ixtenix.funnetworks.push;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView.OnCloseButtonListener;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView.OnNeutralButtonListener;
import com.ixtenix.funnetworks.ui.dialog.O7PushDialog;
import com.ixtenix.funnetworks.ui.dialog.O7PushDialogView;
import com.ixtenix.funnetworks.util.Log;

public class PushNotifications {

	private static final int ASK_AGAIN_AFTER_N_STARTS = 3;
	/**
	 * 7 days: 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms.
	 */
	private static final long GCM_REREGISTER_INTERVAL_MILLIS = 1000L * 60 * 60 * 24 * 7;
	/**
	 * Static, so it is shared by all instances. It is set when a checked dialog is built while the
	 * ask-again counter exists, and cleared by isAskingAgain.
	 */
	private static boolean askingAgain = false;

	private final Activity activity;
	/**
	 * -1 means no icon has been set.
	 */
	private int rewardIconRID = -1;
	private int rewardAmount = 0;

	/**
	 * Class for registering and unregistering app for push notifications and
	 * for showing dialogs.
	 */
	public PushNotifications(Activity activity) {
		this.activity = activity;
	}

	/*
	 * Helper function.
	 * Checks if an app will ask for push notification subscription (if SDK version is >= 8) and if we already asked for notifications.
	 * @param firstDialog
	 * 			 When set, counts repeated asks and allows asking again after N of them.
	 */
	private boolean willAskForPushNotificationSubscription(boolean firstDialog) {
		SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
		// Only the presence of the key counts here, not the value stored under it.
		boolean askedNotifications = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE).contains("askedNotifications");

		// Counting applies only once the user has already answered the question.
		if (firstDialog && askedNotifications) {
			SharedPreferences prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
			int askNotificationsAgain = prefs.getInt("askNotificationsAgain", 0);

			Editor editor = prefs.edit();
			// With the counter starting at 0, the third such check sees 2, treats the question as
			// not yet asked for this call only and stores 3. Later checks see 3, 4 and so on, and
			// never match again.
			if (askNotificationsAgain == ASK_AGAIN_AFTER_N_STARTS - 1) {
				askedNotifications = false;
				editor.putBoolean("askedNotifications", false);
			}
			askNotificationsAgain++;
			editor.putInt("askNotificationsAgain", askNotificationsAgain);
			editor.commit();
		}


		// Requires API level 8 or higher and the "pnp" marker in "prefs". On top of that, either
		// no "notifications" choice is stored yet, or notifications are off while
		// askedNotifications is false for this call.
		return Build.VERSION.SDK_INT >= 8
				&& (!settings.contains("notifications")
						|| (!settings.getBoolean("notifications", false) && !askedNotifications))
						&& activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE).contains("pnp");
	}


	/**
	 * Re-registers for push notifications if at least 7 days have passed since the last registration.
	 */
	public void reRegister()
	{
		reRegister(activity, false);
	}

	/**
	 * Re-registers for push notifications if at least 7 days have passed since the last registration,
	 * or when forced.
	 */
	public static void reRegister(Activity activity, boolean forceUpdate) {
		SharedPreferences settings = activity.getSharedPreferences(
				activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);

		// Acts only on FROYO (API 8) or later, with notifications switched on and the "pnp" marker
		// present; otherwise nothing is registered.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO && settings.getBoolean("notifications", false)
				&& activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE).contains("pnp")) {

			long now = System.currentTimeMillis();
			long notificationsRegistrationTs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE).getLong("notificationsRegistrationTs", 0);

			// A missing timestamp reads as 0 and registers at once. Otherwise registration repeats
			// after 7 days or when forceUpdate is set; a registration 3 days ago with forceUpdate
			// false only logs.
			if (notificationsRegistrationTs > 0) {
				if (now - notificationsRegistrationTs < GCM_REREGISTER_INTERVAL_MILLIS && !forceUpdate) {
					Log.d("PUSH", "7 days haven't passed YET");
				} else {
					updateNotificationRegistrationTs(activity);
					Log.d("PUSH", "7 days HAVE passed (or an app update occured) - re-registering GCM");
				}
			} else {
				updateNotificationRegistrationTs(activity);
			}
		}
	}

	public void updateNotificationRegistrationTs() {
		updateNotificationRegistrationTs(activity);
	}

	public static void updateNotificationRegistrationTs(Activity activity) {
		// Registers first, then stores the current time as the base for reRegister's 7-day
		// interval.
		PushHandler.register(activity);

		SharedPreferences settings = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);

		Editor editor = settings.edit();
		long now = System.currentTimeMillis();
		editor.putLong("notificationsRegistrationTs", now);
		editor.commit();
	}

	/**
	 * Checks if push notifications should be subscribed on this device.
	 *
	 * @param callback
	 * 			  Dialog callback.
	 */
	public Dialog checkSubscribeToPushNotifications(YesNoDialogCallback callback) {
		return checkSubscribeToPushNotifications(callback, true);
	}
	
	public Dialog checkSubscribeToPushNotifications(boolean resume, YesNoDialogCallback callback)
	{
		return checkSubscribeToPushNotifications(resume, callback, true);
	}

	/**
	 * Checks if push notifications should be subscribed on this device.
	 *
	 * @param callback
	 * 			  Dialog callback.
	 * @param check
	 * 			  Whether to check if the dialog should be shown at all.
	 */
	public Dialog checkSubscribeToPushNotifications(YesNoDialogCallback callback, boolean check) {
		return checkSubscribeToPushNotifications(true, callback, check);
	}

	/**
	 * Checks if push notifications should be subscribed on this device.
	 *
	 * @param callback
	 * 			  Dialog callback.
	 * @param check
	 * 			  Whether to check if the dialog should be shown at all.
	 */
	public Dialog checkSubscribeToPushNotifications(boolean resume, YesNoDialogCallback callback, boolean check) {
		return checkSubscribeToPushNotifications(resume, callback, check, true);
	}

	/**
	 * Checks if push notifications should be subscribed on this device.
	 *
	 * @param callback
	 * 			  Dialog callback.
	 * @param check
	 * 			  Whether to check if the dialog should be shown at all.
	 * @param useO7Dialog
	 * 			  Use O7 styled dialogs.
	 */
	public Dialog checkSubscribeToPushNotifications(boolean resume, YesNoDialogCallback callback, boolean check, boolean useO7Dialog) {
		SharedPreferences prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);

		if (check) {
			// Resume checks pass false, so only non-resume checks advance the ask-again counter.
			boolean willAsk = willAskForPushNotificationSubscription(!resume?true:false);
			if (willAsk!=true)
			{
				return null; //no dialog will be shown
			}
			// The counter key exists once a non-resume check has run after an answer, so this
			// dialog is reported as a repeat ask through isAskingAgain.
			if (prefs.contains("askNotificationsAgain")) {
				askingAgain  = true;
			}
		}

		// With check false, the dialog is built unconditionally and askingAgain is left as it is.
		return useO7Dialog ? createO7Dialog(callback) : createDialog(callback);
	}

	public static boolean isAskingAgain() {
		// Read-and-reset: the first call after a repeat ask returns true, and later calls return
		// false until the next repeat ask.
		boolean wasAskingAgain = askingAgain;

		askingAgain = false;

		return wasAskingAgain;
	}

	/**
	 * Creates an O7 styled push notification dialog.
	 *
	 * @param callback
	 * 			 Dialog callback.
	 * @return 	 O7 styled push dialog.
	 */
	private Dialog createO7Dialog(final YesNoDialogCallback callback) {
		final SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
		final SharedPreferences prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
		O7PushDialog pushDialog = new O7PushDialog(activity);

		O7PushDialogView pushDialogView = pushDialog.getPushDialogView();

		pushDialogView.setTitle(R.string.dialog_push_subscribe_title);
		pushDialogView.setMessage(R.string.dialog_push_subscribe_text);

		// An amount of 1 or less, or no icon, keeps the plain dialog without a reward.
		if (rewardAmount > 1 && rewardIconRID != -1) {
			pushDialogView.setPushRewardAmountAndIcon(rewardAmount, rewardIconRID);
		}

		pushDialogView.setOnNeutralButtonListener(new OnNeutralButtonListener() {

			@Override
			public void onNeutralButton(Dialog dialog) {
				// The neutral button is the accept path: register, store notifications and
				// askedNotifications as true, then call onYes.
				PushHandler.register(activity);

				Editor editor = settings.edit();
				editor.putBoolean("notifications", true);
				editor.commit();

				Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("askedNotifications", true);
				prefsEditor.commit();

				if (callback != null) {
					callback.onYes();
				}

				// The O7 buttons dismiss explicitly. The cancel path below does not, because
				// cancelling already closes the dialog.
				dialog.dismiss();
			}
		});

		pushDialogView.setOnCloseButtonListener(new OnCloseButtonListener() {

			@Override
			public void onCloseButton(Dialog dialog) {

				// Closing counts as a refusal: unregister and store notifications as false, still
				// marking the question as asked.
				PushHandler.unregister(activity);

				Editor editor = settings.edit();
				editor.putBoolean("notifications", false);
				editor.commit();

				Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("askedNotifications", true);
				prefsEditor.commit();

				if (callback != null) {
					callback.onNo();
				}

				dialog.dismiss();
			}
		});

		pushDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				// Cancelling records the same refusal as the close button but reports onCancel
				// instead of onNo.
				PushHandler.unregister(activity);

				Editor editor = settings.edit();
				editor.putBoolean("notifications", false);
				editor.commit();

				Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("askedNotifications", true);
				prefsEditor.commit();

				if (callback != null) {
					callback.onCancel();
				}
			}
		});

		pushDialog.init();

		return pushDialog;
	}

	/**
	 * Creates an Android push notification dialog.
	 *
	 * @param callback
	 * 			 Dialog callback.
	 * @return 	 Android push dialog.
	 */
	private Dialog createDialog(final YesNoDialogCallback callback) {
		final SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);
		final SharedPreferences prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
		Builder pushDialog = new Builder(activity);

		pushDialog.setTitle(R.string.dialog_push_subscribe_title);
		pushDialog.setMessage(R.string.dialog_push_subscribe_text);

		// Mirrors the O7 flow: OK accepts, while the dont_allow button and cancelling refuse.
		// AlertDialog buttons dismiss the dialog themselves.
		pushDialog.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				PushHandler.register(activity);

				Editor editor = settings.edit();
				editor.putBoolean("notifications", true);
				editor.commit();

				Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("askedNotifications", true);
				prefsEditor.commit();

				if (callback != null) {
					callback.onYes();
				}
			}
		});

		pushDialog.setNegativeButton(activity.getString(R.string.dont_allow), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				PushHandler.unregister(activity);

				Editor editor = settings.edit();
				editor.putBoolean("notifications", false);
				editor.commit();

				Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("askedNotifications", true);
				prefsEditor.commit();

				if (callback != null) {
					callback.onNo();
				}
			}
		});

		pushDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				PushHandler.unregister(activity);

				Editor editor = settings.edit();
				editor.putBoolean("notifications", false);
				editor.commit();

				Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("askedNotifications", true);
				prefsEditor.commit();

				if (callback != null) {
					callback.onCancel();
				}
			}
		});

		return pushDialog.create();
	}

	public int getRewardIconRID() {
		return rewardIconRID;
	}

	public void setRewardIconRID(int rewardIconRID) {
		this.rewardIconRID = rewardIconRID;
	}

	public int getRewardAmount() {
		return rewardAmount;
	}

	public void setRewardAmount(int rewardAmount) {
		this.rewardAmount = rewardAmount;
	}

	public void countAppStarts() {
		// The start counter lives in its own "PushNotifications" file and stops growing at 4, so
		// it stays within 0..4.
		SharedPreferences prefs = activity.getSharedPreferences("PushNotifications", Context.MODE_PRIVATE);
		int showPushOnNextAppStart = prefs.getInt("numStarts", 0);
		if (showPushOnNextAppStart < 4) {
			Editor editor = prefs.edit();
			editor.putInt("numStarts", ++showPushOnNextAppStart).commit();
		}
	}


	public boolean isSecondAppStart() {
		SharedPreferences prefs = activity.getSharedPreferences("PushNotifications", Context.MODE_PRIVATE);
		int showPushOnNextAppStart = prefs.getInt("numStarts", 0);

		// True from the third counted start on: after three countAppStarts calls the value is 3.
		return showPushOnNextAppStart >= 3;
	}

	public boolean isFourthAppStart() {
		SharedPreferences prefs = activity.getSharedPreferences("PushNotifications", Context.MODE_PRIVATE);
		int showPushOnNextAppStart = prefs.getInt("numStarts", 0);

		// True once the counter has reached its cap of 4.
		return showPushOnNextAppStart >= 4;
	}
}
