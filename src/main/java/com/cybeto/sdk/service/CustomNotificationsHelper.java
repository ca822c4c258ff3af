/*
 * Holds one custom notification campaign sent by the publisher as JSON. When a given app is on
 * top, it decides whether to fire one of that campaign's notifications immediately or pass the
 * whole set to CustomNotificationManager for scheduling. parseConfiguration loads the fields and
 * enables the helper only when all required fields are present and the fingerprint differs from
 * the one saved in shared preferences. Each decision processTopApp reaches ends in deactivate,
 * which clears the flag and saves the fingerprint, so the same configuration is handled once. All
 * public methods lock on the class object, which keeps parsing and processing from interleaving.
 */
package com.cybeto.sdk.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.CustomNotificationManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomNotificationsHelper {
	private static final String TAG = CustomNotificationsHelper.class.getName();
	/**
	 * Created lazily by getIt.
	 */
	private static CustomNotificationsHelper instance = null;

	private String mNotifications;
	/**
	 * Base time in milliseconds; each notification's "time" offset in minutes is added to it.
	 */
	private long mGwOpenTs;
	private String mAppOfferId;
	/**
	 * Identifies the loaded configuration and is compared with the value that deactivate saves.
	 */
	private long mFingerprint;
	private boolean enabled = false;

	private CustomNotificationsHelper() {
	}

	/**
	 * Creation happens under the class lock, so concurrent first callers all receive the same
	 * instance.
	 */
	public static CustomNotificationsHelper getIt() {
		synchronized (CustomNotificationsHelper.class) {
			if (instance == null) {
				instance = new CustomNotificationsHelper();
			}

			return instance;
		}
	}

	public void parseConfiguration(Context ctx, String data) {
		synchronized (CustomNotificationsHelper.class) {
			// Data without text leaves every field, including enabled, as it was.
			if (Utils.hasText(data)) {
				// Fields are reset before parsing so that missing keys end up as defaults. enabled
				// is reassigned only after parsing succeeds, so a parse exception keeps its
				// previous value.
				mNotifications = "";
				mGwOpenTs = 0;
				mAppOfferId = "";
				mFingerprint = 0;
				try {
					JSONObject dataJ = new JSONObject(data);
					boolean deactivate = dataJ.optBoolean("deactivate", false);
					mNotifications = dataJ.optString("notifications", "");
					mGwOpenTs = dataJ.optLong("gwOpenDate", 0);
					mAppOfferId = dataJ.optString("appOfferId", "");
					mFingerprint = dataJ.optLong("fingerprint", 0);

					if (deactivate) {
						Logger.debug(TAG, "Deactivating custom notifications from publisher");
						deactivate(ctx);
					} else {
						SharedPreferences prefs = ctx.getSharedPreferences("bee7CustomNotificationsActive", Context.MODE_PRIVATE);
						// The fingerprint saved by deactivate marks a configuration that has
						// already been handled. For example, a saved 42 and an incoming 42 leave
						// the helper disabled.
						long tmpFingerprint = prefs.getLong("fingerprint", 0);

						if (Utils.hasText(mNotifications) && mGwOpenTs != 0 && Utils.hasText(mAppOfferId) && mFingerprint != tmpFingerprint) {
							enabled = true;
						} else {
							enabled = false;
						}
					}
				} catch (Exception ex) {
					Logger.debug(TAG, ex, "Failed to parse custom notifications data {0}", data);
				}
			}
		}
	}

	public boolean isActive() {
		synchronized (CustomNotificationsHelper.class) {
			return enabled;
		}
	}

	public String getActiveAppOffer() {
		synchronized (CustomNotificationsHelper.class) {
			// Returns an empty string while disabled, so callers never see a stale offer id.
			return enabled ? mAppOfferId : "";
		}
	}

	public void processTopApp(Context ctx, String topApp, RewardingConfiguration conf) {
		synchronized (CustomNotificationsHelper.class) {
			// The nested lock taken by isActive is the same reentrant monitor, so it does not
			// block here.
			if (isActive() && mAppOfferId.equals(topApp)) {
				long now = System.currentTimeMillis();
				JSONObject notificationJ = null;
				long notificationTs = 0;
				int passedNotifications = 0;
				try {
					JSONObject notificationsMap = new JSONObject(mNotifications);
					Iterator<String> keys = notificationsMap.keys();
					while (keys.hasNext()) {
						String notificationId = keys.next();
						JSONObject tmpNotification = notificationsMap.getJSONObject(notificationId);
						if (tmpNotification.has("time") && tmpNotification.has("text")) {
							// Example: with gwOpenDate 1,000,000 and time 5, the notification is
							// due at 1,000,000 + 300,000 = 1,300,000.
							long tmpNotificationTs = mGwOpenTs + (tmpNotification.getInt("time") * 60 * 1000);

							// Only notifications that are already due count toward
							// passedNotifications, and the latest due one is selected.
							if (tmpNotificationTs <= now) {
								++passedNotifications;
								if (notificationTs == 0 || tmpNotificationTs > notificationTs) {
									notificationTs = tmpNotificationTs;
									notificationJ = tmpNotification;
								}
							}
						}
					}

					if (notificationJ != null) {
						Logger.debug(TAG, "Selected notification {0}", notificationJ);

						// duration is in minutes. With duration 30 the ttl is 1,800,000 ms, so a
						// notification that became due 10 minutes (600,000 ms) ago still fires.
						double ttl = notificationJ.getDouble("duration") * 60.0 * 1000.0;
						if (ttl >= now - notificationTs) {
							JSONObject jExtras = new JSONObject();
							// The extras are serialized as one JSON string under the data key that
							// CustomNotificationManager reads.
							jExtras.put("com.cybeto.sdk.publisher.requestCode", 6001);
							jExtras.put("com.cybeto.sdk.publisher.appId", ctx.getPackageName());
							jExtras.put("com.cybeto.sdk.publisher.icon", conf.getIcon());
							jExtras.put("com.cybeto.sdk.publisher.smallIcon", conf.getSmallIcon());
							jExtras.put("com.cybeto.sdk.publisher.sound", conf.getSound());
							jExtras.put("com.cybeto.sdk.publisher.color", conf.getColor());
							jExtras.put("com.cybeto.sdk.publisher.randomTxt", notificationJ.getString("text"));
							jExtras.put("com.cybeto.sdk.publisher.timestamp", now);
							if (notificationJ.has("id")) {
								jExtras.put("com.cybeto.sdk.publisher.id", notificationJ.getString("id"));
							}
							Bundle bundle = new Bundle();
							bundle.putString("com.cybeto.sdk.publisher.data", jExtras.toString());
							CustomNotificationManager.getIt().createAndFireNotification(ctx, bundle);
							// Deactivating right after firing makes the campaign fire only once.
							deactivate(ctx);
						} else {
							Logger.debug(TAG, "Selected notification to old");

							// The count covers only entries that have both time and text and are
							// already due, while length counts every key in the map.
							if (passedNotifications == notificationsMap.length()) {
								Logger.debug(TAG, "All notifications are to old, deactivating");
								deactivate(ctx);
							} else {
								Logger.debug(TAG, "Old notification has been selected for {0}, schedule next", topApp);
								// Some notifications are still in the future, so the whole set is
								// handed to the scheduler before deactivating.
								CustomNotificationManager.getIt().scheduleNewNotifications(ctx, conf, mNotifications, mGwOpenTs);
								deactivate(ctx);
							}
						}
					} else {
						Logger.debug(TAG, "No notification has been selected yet for {0}, schedule first", topApp);
						// Nothing is due yet, so the whole set is scheduled from gwOpenDate.
						CustomNotificationManager.getIt().scheduleNewNotifications(ctx, conf, mNotifications, mGwOpenTs);
						deactivate(ctx);
					}
				} catch (JSONException ex) {
					Logger.debug(TAG, ex, "Failed to parse custom notifications {0}", mNotifications);
				} catch (Exception ex) {
					Logger.debug(TAG, ex, "Failed to parse custom notifications {0}", mNotifications);
				}
			}
		}
	}

	/**
	 * Saves the last parsed fingerprint with a synchronous commit, so a later parseConfiguration
	 * carrying the same fingerprint stays disabled.
	 */
	private void deactivate(Context ctx) {
		enabled = false;
		SharedPreferences prefs = ctx.getSharedPreferences("bee7CustomNotificationsActive", Context.MODE_PRIVATE);
		prefs.edit().putLong("fingerprint", mFingerprint).commit();
	}

}
