/*
 * Schedules one local reminder notification through AlarmManager and later builds and posts it
 * from the JSON carried by the alarm intent. A scheduleNewNotifications overload copies margin,
 * icon, sound and color settings into the shared configuration. scheduleNotifications then cancels
 * the stored alarms, picks the earliest eligible entry from a JSON map and registers it. Pending
 * alarm data is kept in shared preferences so reScheduleNotifications can register it again and
 * clearCustomNotification can cancel it. createAndFireNotification reads the KEY_DATA extra that
 * setNewAlarms attached and posts under a fixed tag and id. The public methods synchronize on the
 * singleton.
 */
package com.cybeto.sdk.publisher;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.service.RewardingConfiguration;
import com.cybeto.sdk.service.RewardingServiceReceiver;
import com.cybeto.sdk.service.SessionsTracker;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomNotificationManager {
	/**
	 * to be notified when custom notification alarm arrives
	 */
	public final static String ACTION_CUSTOM_NOTIFICATION = "bee7.intent.action.ACTION_CUSTOM_NOTIFICATION";

	/**
	 * intent extra holding the custom notification data
	 */
	public final static String KEY_DATA = "com.cybeto.sdk.publisher.data";
	/**
	 * Keys inside the per-alarm JSON built by getAlarmData and read by createAndFireNotification;
	 * KEY_REQUEST_CODE also serves as the alarm's PendingIntent request code.
	 */
	public final static String KEY_ICON = "com.cybeto.sdk.publisher.icon";
	public final static String KEY_SMALL_ICON = "com.cybeto.sdk.publisher.smallIcon";
	public final static String KEY_COLOR = "com.cybeto.sdk.publisher.color";
	public final static String KEY_SOUND = "com.cybeto.sdk.publisher.sound";
	public final static String KEY_RANDOM_TXT = "com.cybeto.sdk.publisher.randomTxt";
	public final static String KEY_TIMESTAMP = "com.cybeto.sdk.publisher.timestamp";
	public final static String KEY_ID = "com.cybeto.sdk.publisher.id";
	public final static String KEY_REQUEST_CODE = "com.cybeto.sdk.publisher.requestCode";
	public final static String KEY_APPID = "com.cybeto.sdk.publisher.appId";

	/* only one notification will be shown at a time */
	private static final int NOTIFICATION_ID = 432221231;

	/**
	 * Lazily created singleton, guarded by the class lock in getIt.
	 */
	private static CustomNotificationManager instance = null;

	/**
	 * Settings copied in by the last scheduleNewNotifications call. margin is in seconds, added to
	 * now as the earliest allowed fire time; the strings are resource names resolved later in the
	 * target package.
	 */
	private static class Configuration {
		public int margin;
		public String icon;
		public String smallIcon;
		public String color;
		public String sound;
	}

	private final String TAG = getClass().getName();

	/**
	 * Shared by both scheduling overloads and getAlarmData; each schedule call overwrites every
	 * field before use.
	 */
	private Configuration configuration = new Configuration();

	/**
	 * Returns the single instance, creating it on first call; the class lock keeps concurrent
	 * first calls from creating two.
	 */
	public static CustomNotificationManager getIt() {
		synchronized (CustomNotificationManager.class) {
			if (instance == null) {
				instance = new CustomNotificationManager();
			}
			return instance;
		}
	}

	private CustomNotificationManager() {
	}

	/**
	 * Takes margin and assets from the publisher config. When the context, config or JSON text is
	 * missing it only logs, so previously stored alarms stay in place.
	 */
	public synchronized void scheduleNewNotifications(Context ctx, PublisherConfiguration cfg, String notificationsJ,
			long gwOpenTs) {
		if (ctx != null && cfg != null && Utils.hasText(notificationsJ)) {
			configuration.margin = cfg.getCustomNotificationsMargin();
			configuration.icon = cfg.getNotificationAssets().getIcon();
			configuration.smallIcon = cfg.getNotificationAssets().getSmallIcon();
			configuration.sound = cfg.getNotificationAssets().getSound();
			configuration.color = cfg.getNotificationAssets().getColor();
			scheduleNotifications(ctx, notificationsJ, gwOpenTs);
		} else {
			Logger.debug(TAG, "schedule disabled");
		}
	}

	/**
	 * Same flow for the rewarding config but with margin 0, so any entry whose time is still after
	 * now qualifies.
	 */
	public synchronized void scheduleNewNotifications(Context ctx, RewardingConfiguration cfg, String notificationsJ,
			long gwOpenTs) {
		if (ctx != null && cfg != null && Utils.hasText(notificationsJ)) {
			configuration.margin = 0;
			configuration.icon = cfg.getIcon();
			configuration.smallIcon = cfg.getSmallIcon();
			configuration.sound = cfg.getSound();
			configuration.color = cfg.getColor();
			scheduleNotifications(ctx, notificationsJ, gwOpenTs);
		} else {
			Logger.debug(TAG, "schedule disabled");
		}
	}

	/**
	 * Order matters: the stored alarms are cancelled and cleared before the new set is computed
	 * and saved, so afterwards only the newly chosen alarm is stored.
	 */
	private void scheduleNotifications(Context ctx, String notificationsJ, long gwOpenTs) {
		Logger.debug(TAG, "schedule custom notifications {0}", notificationsJ);
		removeOldAlarms(ctx);
		JSONArray alarmData = getAlarmData(ctx, notificationsJ, gwOpenTs);
		setNewAlarms(ctx, alarmData);
	}

	/**
	 * Acts only when a stored timestamp exists and elapsedRealtime is either below it (the uptime
	 * counter restarted) or more than 21,600,000 ms (6 h) past it; otherwise nothing changes.
	 */
	public synchronized void reScheduleNotifications(Context ctx) {
		long prevTs = SharedPreferencesHelper.getPendingCustomNotificationRequestsTs(ctx);
		if (prevTs != 0) {
			// reschedule if the uptime went back (reboot) or more than 6h
			// have passed since scheduling
			long currentTs = SystemClock.elapsedRealtime();
			if (currentTs < prevTs || ((currentTs - prevTs) > (1000 * 60 * 60 * 6))) {
				Logger.debug(TAG, "reScheduleNotifications {0} {1}", prevTs, currentTs);
				// removeOldAlarms returns the stored array before clearing it, so the same entries
				// are set again and saved anew.
				JSONArray notifications = removeOldAlarms(ctx);
				setNewAlarms(ctx, notifications);
			}
		}
	}

	/**
	 * Registers one RTC_WAKEUP alarm per entry whose timestamp is not in the past. Each alarm
	 * carries the whole entry JSON as KEY_DATA and uses the entry's KEY_REQUEST_CODE as request
	 * code; FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
	 */
	private synchronized void setNewAlarms(Context ctx, JSONArray notificationsArray) {
		if (notificationsArray != null && notificationsArray.length() > 0) {
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			for (int i = 0; i < notificationsArray.length(); i++) {
				try {
					JSONObject jsonObject = notificationsArray.getJSONObject(i);
					long ts = jsonObject.getLong(KEY_TIMESTAMP);
					if (ts >= System.currentTimeMillis()) {
						Intent i_schedule = new Intent(ctx, RewardingServiceReceiver.class);
						i_schedule.setAction(CustomNotificationManager.ACTION_CUSTOM_NOTIFICATION);
						i_schedule.putExtra(CustomNotificationManager.KEY_DATA, jsonObject.toString());
						PendingIntent pi_schedule = PendingIntent.getBroadcast(ctx,
								jsonObject.getInt(CustomNotificationManager.KEY_REQUEST_CODE), i_schedule,
								PendingIntent.FLAG_UPDATE_CURRENT);

						am.set(AlarmManager.RTC_WAKEUP, ts, pi_schedule);

						Logger.debug(TAG, "setNewAlarm {0} {1}",
								jsonObject.getInt(CustomNotificationManager.KEY_REQUEST_CODE), ts);
					}
				} catch (JSONException e) {
					// A malformed entry is skipped, and the remaining entries are still processed.
					Logger.debug(TAG, e, "Can't set alarm.");
				}
			}
		}
		// Runs even for a null or empty array, and also saves entries whose time had passed and
		// got no alarm.
		SharedPreferencesHelper.savePendingCustomNotificationRequests(ctx, notificationsArray);
	}

	/**
	 * Cancels each stored alarm by rebuilding an intent with the same component, action and
	 * request code; extras take no part in PendingIntent matching. Then clears the stored list and
	 * returns what was stored, which may be null.
	 */
	private synchronized JSONArray removeOldAlarms(Context ctx) {
		JSONArray jsonArray = SharedPreferencesHelper.getPendingCustomNotificationRequests(ctx);
		if (jsonArray != null && jsonArray.length() > 0) {
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					// Read as long but narrowed to int, matching the int request code used when
					// the alarm was set.
					long requestCode = jsonArray.getJSONObject(i).getLong(KEY_REQUEST_CODE);
					Intent intent_remove = new Intent(ctx, RewardingServiceReceiver.class);
					intent_remove.setAction(CustomNotificationManager.ACTION_CUSTOM_NOTIFICATION);
					PendingIntent pendingIntent_remove = PendingIntent.getBroadcast(ctx, (int) requestCode,
							intent_remove, PendingIntent.FLAG_CANCEL_CURRENT);
					am.cancel(pendingIntent_remove);
					Logger.debug(TAG, "removeOldAlarms {0}", requestCode);
				} catch (JSONException e) {
					Logger.debug(TAG, e, "Can't remove alarm.");
				}
			}
		}
		SharedPreferencesHelper.clearPendingCustomNotificationRequests(ctx);
		return jsonArray;
	}

	/**
	 * Treats notificationsJ as an object mapping ids to entries with integer "time" (minutes after
	 * gwOpenTs) and "text", keeping only the entry with the earliest fire time after now plus
	 * margin. Example: gwOpenTs 1,000,000, margin 60, now 1,030,000: time 1 gives 1,060,000, not
	 * above 1,090,000, so skipped; time 2 gives 1,120,000 and wins unless an earlier one
	 * qualifies. Returns zero or one entry; a parse error anywhere yields an empty array.
	 */
	private JSONArray getAlarmData(Context ctx, String notificationsJ, long gwOpenTs) {
		JSONArray res = new JSONArray();
		if (configuration != null) {
			long now = System.currentTimeMillis();
			JSONObject notificationJ = null;
			long notificationTs = 0;
			try {
				JSONObject notificationsMap = new JSONObject(notificationsJ);
				Iterator<String> keys = notificationsMap.keys();
				while (keys.hasNext()) {
					String notificationId = keys.next();
					JSONObject tmpNotification = notificationsMap.getJSONObject(notificationId);
					if (tmpNotification.has("time") && tmpNotification.has("text")) {
						// minutes to ms
						long tmpNotificationTs = gwOpenTs + tmpNotification.getInt("time") * 60 * 1000;
						if (tmpNotificationTs > (now + (configuration.margin * 1000))) {
							// notificationTs 0 means no candidate yet; on a tie the key the
							// iterator returned first is kept.
							if (notificationTs == 0 || notificationTs > tmpNotificationTs) {
								notificationTs = tmpNotificationTs;
								notificationJ = tmpNotification;
							}
						}
					}
				}

				if (notificationJ != null && notificationTs > 0) {
					Logger.debug(TAG, "scheduled custom notification {0} {1}", notificationJ.getString("text"),
							notificationTs);

					JSONObject jExtras = new JSONObject();
					// Fixed request code 6001, so every scheduled alarm maps to the same
					// PendingIntent and a new one replaces the previous.
					jExtras.put(CustomNotificationManager.KEY_REQUEST_CODE, 6001);
					jExtras.put(CustomNotificationManager.KEY_APPID, ctx.getPackageName());
					jExtras.put(CustomNotificationManager.KEY_ICON, configuration.icon);
					jExtras.put(CustomNotificationManager.KEY_SMALL_ICON, configuration.smallIcon);
					jExtras.put(CustomNotificationManager.KEY_SOUND, configuration.sound);
					jExtras.put(CustomNotificationManager.KEY_COLOR, configuration.color);
					jExtras.put(CustomNotificationManager.KEY_RANDOM_TXT, notificationJ.getString("text"));
					jExtras.put(CustomNotificationManager.KEY_TIMESTAMP, notificationTs);
					// The optional id travels with the alarm and is later put on the launch intent
					// as "altId".
					if (notificationJ.has("id")) {
						jExtras.put(CustomNotificationManager.KEY_ID, notificationJ.getString("id"));
					}
					res.put(jExtras);
				}
			} catch (JSONException e) {
				Logger.debug(TAG, "Failed to parse custom notifications {0}", notificationsJ);
			}
		}
		return res;
	}

	/**
	 * Expects the KEY_DATA JSON from setNewAlarms. It opens the launch activity of KEY_APPID and
	 * resolves the named sound, icon, small icon and color as resources of that package. Returns
	 * after logging when there is no launch intent or application info, or when no icon resolves;
	 * a missing required key ends in the JSONException log.
	 */
	public synchronized void createAndFireNotification(Context ctx, Bundle intentExtras) {
		if (ctx != null && intentExtras != null && intentExtras.containsKey(CustomNotificationManager.KEY_DATA)) {
			try {
				JSONObject jsonDataObject = new JSONObject(intentExtras.getString(CustomNotificationManager.KEY_DATA));
				Logger.debug(TAG, "createAndFireNotification intent: "
						+ jsonDataObject.getString(CustomNotificationManager.KEY_REQUEST_CODE));

				// create an intent to the main activity and send it for
				// notification
				String appId = jsonDataObject.getString(CustomNotificationManager.KEY_APPID);
				long when = System.currentTimeMillis();
				// Null when the package has no launcher activity, which ends the method with only
				// a log.
				Intent notificationIntent = ctx.getPackageManager().getLaunchIntentForPackage(appId);
				if (notificationIntent == null) {
					Logger.debug(TAG, "Cannot find launcher activity class");
				} else {
					int soundId = 0;
					String appName = "";
					int icon = 0;
					int smallIcon = 0;
					int color = 0;

					try {
						ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(appId,
								PackageManager.GET_META_DATA);
						// The application icon is the default for both icons; named drawables
						// below may replace it.
						icon = ai.icon;
						smallIcon = ai.icon;
					} catch (PackageManager.NameNotFoundException ex) {
						Logger.error(TAG, ex, "Can't load icon");
						return;
					}

					try {
						// getIdentifier returns 0 for an unknown name, so each lookup below keeps
						// the default on 0.
						int appNameId = ctx.getResources().getIdentifier("app_name", "string", appId);
						if (appNameId != 0) {
							appName = ctx.getResources().getString(appNameId);
						}
						// Absent fields are skipped; any other exception ends the whole block,
						// leaving earlier values and defaults in place.
						if (!jsonDataObject.isNull(CustomNotificationManager.KEY_SOUND)) {
							soundId = ctx.getResources().getIdentifier(
									jsonDataObject.getString(CustomNotificationManager.KEY_SOUND), "raw", appId);
						}
						if (!jsonDataObject.isNull(CustomNotificationManager.KEY_ICON)) {
							int res = ctx.getResources().getIdentifier(
									jsonDataObject.getString(CustomNotificationManager.KEY_ICON), "drawable", appId);
							if (res != 0) {
								icon = res;
								smallIcon = res;
							}
						}
						if (!jsonDataObject.isNull(CustomNotificationManager.KEY_SMALL_ICON)) {
							int res = ctx.getResources().getIdentifier(
									jsonDataObject.getString(CustomNotificationManager.KEY_SMALL_ICON), "drawable",
									appId);
							if (res != 0) {
								smallIcon = res;
							}
						}
						if (!jsonDataObject.isNull(CustomNotificationManager.KEY_COLOR)) {
							int res = ctx.getResources().getIdentifier(
									jsonDataObject.getString(CustomNotificationManager.KEY_COLOR), "color", appId);
							if (res != 0) {
								color = ctx.getResources().getColor(res);
							}
						}
						// With an id, the launch intent carries a reminder flag, the id and the
						// firing time.
						if (jsonDataObject.has(CustomNotificationManager.KEY_ID)) {
							notificationIntent.putExtra("reminder", true);
							notificationIntent.putExtra("altId",
									jsonDataObject.getString(CustomNotificationManager.KEY_ID));
							notificationIntent.putExtra("launchedViaNotification", when);
						}
					} catch (Exception ex) {
						Logger.debug(TAG, ex, "Failed to get resources");
					}

					if (icon == 0) {
						Logger.error(TAG, "Can't find icon");
					} else {
						Uri sound = null;
						// soundId only confirms that the raw resource exists; the Uri addresses it
						// by name within the target package.
						if (soundId > 0) {
							try {
								sound = Uri.parse("android.resource://" + appId + "/" + "raw" + "/"
										+ jsonDataObject.getString(CustomNotificationManager.KEY_SOUND));
							} catch (Exception ex) {
								Logger.debug(TAG, ex, "Failed to get custom notification sound");
								soundId = 0;
							}
						}
						// show notification
						PendingIntent contentIntent = PendingIntent.getActivity(ctx,
								(int) (System.currentTimeMillis() & 0x0fffffff), notificationIntent,
								PendingIntent.FLAG_ONE_SHOT);
						// The content intent above uses the low 28 bits of the current time as
						// request code, so successive notifications get distinct PendingIntents,
						// and FLAG_ONE_SHOT allows a single use.
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
						// Before API 21 the small icon is replaced by the main icon, overriding
						// KEY_SMALL_ICON.
						if (Build.VERSION.SDK_INT < 21) {
							smallIcon = icon;
						}
						mBuilder.setSmallIcon(smallIcon);
						mBuilder.setWhen(when);
						// With a custom sound, DEFAULT_SOUND is left out so the sound set below is
						// used.
						if (soundId != 0) {
							mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
						} else {
							mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
						}
						mBuilder.setAutoCancel(true);
						// The catch lets posting continue where the support library in use lacks
						// setVisibility.
						try {
							mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
						} catch (NoSuchMethodError ex) {
							Logger.debug(TAG, ex, "Failed call to setVisibility");
						}
						if (color != 0) {
							mBuilder.setColor(color);
						}
						if (sound != null) {
							mBuilder.setSound(sound);
						}
						mBuilder.setContentIntent(contentIntent);
						String randomTxt = jsonDataObject.getString(CustomNotificationManager.KEY_RANDOM_TXT);
						mBuilder.setTicker(randomTxt);
						// When the package has no app_name string, the message text also serves as
						// title.
						if (Utils.hasText(appName)) {
							mBuilder.setContentTitle(appName);
						} else {
							mBuilder.setContentTitle(randomTxt);
						}
						mBuilder.setContentText(randomTxt);
						// The large icon is set only before API 21, decoded from the resolved main
						// icon.
						if (Build.VERSION.SDK_INT < 21) {
							mBuilder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), icon));
						}
						NotificationManager mNotificationManager = (NotificationManager) ctx
								.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification notification = mBuilder.build();
						notification.flags |= Notification.FLAG_SHOW_LIGHTS;
						// Cancels any untagged notification with this id; the tagged one posted
						// next replaces an earlier tagged one through notify itself.
						mNotificationManager.cancel(NOTIFICATION_ID);
						Logger.debug(TAG, "createAndFireNotification notify");
						mNotificationManager.notify(SessionsTracker.DUMMY_APP, NOTIFICATION_ID, notification);
					}
				}
			} catch (JSONException e) {
				// Missing required keys such as KEY_APPID or KEY_RANDOM_TXT end here without a
				// notification.
				Logger.error(TAG, e, "Can't create alarm.");
			}
		} else {
			Logger.debug(TAG, "Failed to create notification, no data");
		}
	}

	/**
	 * Removes the posted notification, then cancels and forgets every stored alarm; each step has
	 * its own guard so a failure in the first still lets the second run.
	 */
	public synchronized void clearCustomNotification(Context ctx) {
		try {
			Logger.debug(TAG, "Clear notification");
			NotificationManager mNotificationManager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(SessionsTracker.DUMMY_APP, NOTIFICATION_ID);
		} catch (Exception ex) {
			Logger.debug(TAG, ex, "Failed to clear notification");
		}

		try {
			removeOldAlarms(ctx);
		} catch (Exception ex) {
			Logger.debug(TAG, ex, "Failed to clear alarms");
		}
	}
}
