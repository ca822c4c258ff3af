/*
 * Stores the user's answer to an age question in app shared preferences and turns it into a
 * decision on whether to ask. setUserOldEnough derives a yes/no from a birth year, saves it with
 * the year, and logs a sharing-enabled event only on the first answer. checkAge later reads that
 * stored flag, and the static ageCheckDebug switch can override it. getYearOfBirth reads the
 * stored year back.
 */
package com.ixtenix.funnetworks.util.agegate;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.tracker.EventTrackerCommonEvents;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.util.Calendar;

public abstract class AgeGateUtil {

	public static final int AGE_SCREEN_AGE_ADULT = 13;

	public static final String FLURRY_SHARING_ENABLED_EVENT_ID = "SharingEnabled";
	public static final String FLURRY_SHARING_ENABLED_PARAM_ID = "enabled";

	public static final String PREF_AGE_SCREEN_OLD_ENOUGH_KEY = "ageScreenOldEnough";
	public static final String PREF_AGE_SCREEN_YEAR_OF_BIRTH = "ageScreenYearOfBirth";
	public static final String PREF_DEBUG_AGE_GATE_KEY = "debugAgeGate";

	public static enum AgeCheckResult {
		ASK_FOR_AGE, DONT_ASK_FOR_AGE, IS_OLD_ENOUGH, NOT_OLD_ENOUGH
	}

	public static enum AgeCheckDebug {
		SET_BY_GRID, ONCE, NEVER
	}

	/**
	 * Process-wide and public, so whatever a caller sets here changes the result of every later
	 * checkAge; NEVER ignores any stored answer.
	 */
	public static AgeCheckDebug ageCheckDebug = AgeCheckDebug.SET_BY_GRID;

	/**
	 * Must be set before setUserOldEnough records a first answer, because that path calls it with
	 * no null check.
	 */
	private static EventTracker eventTracker;

	public static void setEventTracker(EventTracker eventTracker) {
		AgeGateUtil.eventTracker = eventTracker;
	}

	public static AgeCheckResult checkAge(Context context) {

		SharedPreferences sharedPreferences = Util.getAppSharedPreferences(context);
		SharedPreferences gridSettings = Util.getGridSharedPreferences(context);

		return checkAge(sharedPreferences, gridSettings);

	}

	public static AgeCheckResult checkAge(SharedPreferences appSharedPrefs, SharedPreferences gridSharedPrefs) {

		AgeCheckResult result = null;

		if (ageCheckDebug == AgeCheckDebug.NEVER) {

			result = AgeCheckResult.DONT_ASK_FOR_AGE;

		} else {

			// Whether the key is present, not its value, decides if an answer exists, so the false
			// default of getBoolean is never used here.
			if (appSharedPrefs.contains(PREF_AGE_SCREEN_OLD_ENOUGH_KEY)) {

				if (appSharedPrefs.getBoolean(PREF_AGE_SCREEN_OLD_ENOUGH_KEY, false)) {
					result = AgeCheckResult.IS_OLD_ENOUGH;
				} else {
					result = AgeCheckResult.NOT_OLD_ENOUGH;
				}

			}

			if (result == null) {

				if (ageCheckDebug == AgeCheckDebug.ONCE) {
					result = AgeCheckResult.ASK_FOR_AGE;
				} else {
					result = AgeCheckResult.ASK_FOR_AGE;
				}

			}

		}

		return result;

	}

	public static void setUserOldEnough(Context context, int yob) {

		Logger.debug("==077==", "yob = " + yob);

		boolean oldEnough = isUserOldEnough(yob);
		SharedPreferences appSharedPrefs = Util.getAppSharedPreferences(context);
		SharedPreferences.Editor appSettingsEdit = appSharedPrefs.edit();

		// Events are sent only when no answer is stored yet; later calls still overwrite the flag
		// and year below.
		if (appSharedPrefs.contains(PREF_AGE_SCREEN_OLD_ENOUGH_KEY)) {

			// no change

		} else {

			SharedPreferences gridSettings = Util.getGridSharedPreferences(context);
			boolean asrEnabled = gridSettings.getBoolean("asrEnabled", false);
			if (asrEnabled) {
				Analytics.logEvent(FLURRY_SHARING_ENABLED_EVENT_ID, FLURRY_SHARING_ENABLED_PARAM_ID, oldEnough ? "yes"
						: "no");
			}

			eventTracker.logEvent(EventTrackerCommonEvents.eventSharingEnabled, "p1", oldEnough ? "yes" : "no");

		}

		appSettingsEdit.putBoolean(PREF_AGE_SCREEN_OLD_ENOUGH_KEY, oldEnough);
		// A user who is not old enough gets -1 instead of the year, the same value getYearOfBirth
		// returns when nothing was saved.
		appSettingsEdit.putInt(PREF_AGE_SCREEN_YEAR_OF_BIRTH, oldEnough ? yob : -1);
		appSettingsEdit.commit();

	}

	public static int getYearOfBirth(Context context) {

		SharedPreferences appSharedPrefs = Util.getAppSharedPreferences(context);

		return appSharedPrefs.getInt(PREF_AGE_SCREEN_YEAR_OF_BIRTH, -1);

	}

	private static boolean isUserOldEnough(int year) {
		// The test is strictly greater than 13: a birth year 13 before the current calendar year
		// gives 13 and fails, one year earlier gives 14 and passes. Only years are compared, not
		// full birth dates.
		return Calendar.getInstance().get(Calendar.YEAR) - year > AgeGateUtil.AGE_SCREEN_AGE_ADULT;
	}

}
