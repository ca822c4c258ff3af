package com.ixtenix.funnetworks.agegate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.IOException;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An info holder for age gate related values that are persisted in the shared
 * preferences
 */

public class AgeGateInfo implements NonObfuscatable {

	private static final String TRACKING_PREF_FILE = "AdTracking";
	private static final String CANT_TRACK_ENABLED_KEY = "enabled";
	private static final int COMMON_AGE_ADULT = 13;

	protected Context mContext;

	protected static class GridJSON implements NonObfuscatable {

		@JsonProperty("uD")
		public UserData uD = null;

		@JsonProperty("pC")
		public LegalAgeLimit ageLimit = null;

		public static class UserData implements NonObfuscatable {
			@JsonProperty("aGBY")
			public String aGBY = null;

			@JsonProperty("aGG")
			public String aGG = null;

			public UserData() {
			}
		}

		public static class LegalAgeLimit implements NonObfuscatable {
			@JsonProperty("aGL")
			public int aGL = COMMON_AGE_ADULT;

			@JsonProperty("ePLT")
			public boolean ePLT = false;

			@JsonProperty("fAG")
			public String forceAgeGateId = null;

			public LegalAgeLimit() {
			}
		}

		public GridJSON() {
		}
	}

	/**
	 * Returns 0 when no gate is needed, 1 when the gate was never used, 2 when a show is forced;
	 * every other stored state, including cancelled and pending, gives 0.
	 */
	public static int mustShowAgeGate(Context context) {
		int result = 0;

		AgeGateState ageGateState = AgeGateInfo.getAgeGateState(context);

		switch (ageGateState) {
			case AGE_GATE_NEVER_USED:
				Logger.debug("==AgeGate== Show AgeGate.");
				result = 1;
				break;
			case AGE_GATE_FORCE_SHOW:
				Logger.debug("==AgeGate== AgeGate forced.");
				result = 2;
				break;
			default:
				break;
		}

		return result;
	}

	public static void setAdTrackingEnabledStatus(boolean adTrackingEnabledStatus, Context context) {
		context.getSharedPreferences(TRACKING_PREF_FILE, Context.MODE_PRIVATE).edit()
				.putBoolean(CANT_TRACK_ENABLED_KEY, adTrackingEnabledStatus).apply();
	}

	/**
	 * True once any force id from GRID has been stored, even after the user answers the forced
	 * gate.
	 */
	private boolean isForceAgeGate() {
		SharedPreferences settings = mContext.getSharedPreferences("com.ixtenix.agegate", Application.MODE_PRIVATE);
		String forceAgeGateId = settings.getString("forceAgeGateId", null);
		return forceAgeGateId != null;
	}

	/**
	 * Checks locally from the stored year of birth if the gender gate should be shown or not
	 * @return True if gender gate SHOULD be shown
	 */
	public boolean mustShowGenderGate() {
		// Despite the name, this is true when the stored birth year gives an age over 13; a stored
		// year of 0 always gives false.
		return isUserOldEnoughLocal(getAgeGateYearOfBirth());
	}

	/**
	 * Sets user gender from the gender age gate
	 * Calls {@link AgeGateInfo#setAgeGateUserGender(GenderGateState)}
	 * @param gender GenderGateState value int
	 */
	public void setUserGender(int gender) {
		setAgeGateUserGender(GenderGateState.getGenderGateStateByValue(gender));
	}

	/**
	 * Checks if user has passed the age gate
	 *
	 * @return True if it has passed it
	 */
	public boolean getAgeGatePassed() {
		return getAgeGateState().equals(AgeGateState.AGE_GATE_PASSED);
	}

	/**
	 * Gets the GRID age treshold if available
	 *
	 * @return Age treshold for country or 0 if not available
	 */
	public int getGridAgeTreshold() {
		// Stays 0 when the GRID JSON can't be read or has no "pC" block, since the null
		// dereference is caught too.
		int treshold = 0;
		try {
			GridJSON grid = Util.JSONToObj(mContext, "jsonResponse", GridJSON.class);
			treshold = grid.ageLimit.aGL;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return treshold;
	}

	/**
	 * A new force id from GRID resets the state to FORCE_SHOW with year 0 and returns early;
	 * otherwise the stored birth year is re-checked against the current GRID limit. Catching
	 * Exception also covers a missing "pC" block.
	 */
	public void verifyAgeGateStateFromGrid(Activity activity, BigQueryTracker bigQueryTracker) {
		try {
			GridJSON grid;

			grid = Util.JSONToObj(mContext, "jsonResponse", GridJSON.class);

			if (grid.ageLimit.forceAgeGateId != null) {
				SharedPreferences settings = mContext.getSharedPreferences("com.ixtenix.agegate", Application.MODE_PRIVATE);

				// Comparing against "" means the first id ever received also triggers a forced
				// show; the same id seen again does nothing.
				if (!settings.getString("forceAgeGateId", "").equals(grid.ageLimit.forceAgeGateId)) {
					SharedPreferences.Editor editor = settings.edit();

					editor.putString("forceAgeGateId", grid.ageLimit.forceAgeGateId);
					editor.apply();

					setAgeGateState(AgeGateState.AGE_GATE_FORCE_SHOW, 0);
					Logger.debug("==AgeGate== Going to forcibly show AgeGate on the next run!");

					return;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		int year = getAgeGateYearOfBirth();
		setUserBirthYear(activity, bigQueryTracker, year);
	}

	/**
	 * Set the selected birth year of the user and store that value to the persistent storage
	 * @param yearOfBirth Year of birth entered by a user
	 */
	public boolean setUserBirthYear(final Context context, final BigQueryTracker bigQueryTracker, int yearOfBirth) {

		// Negative years are clamped to 0, which every age check treats as "no year given".
		if (yearOfBirth < 0) {
			yearOfBirth = 0;
		}

		Logger.debug("==AgeGate== Setting user birth year: " + yearOfBirth);
		AgeGateState ageGateState;

		GridJSON grid = null;
		try {
			grid = Util.JSONToObj(mContext, "jsonResponse", GridJSON.class);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Without a GRID age limit the state becomes GRID_LIMIT_PENDING and the year is kept, so
		// it can be judged once the limit arrives.
		boolean gotGridAgeLimit = (grid != null && grid.ageLimit != null);

		ageGateState = AgeGateState.AGE_GATE_GRID_LIMIT_PENDING;

		if (gotGridAgeLimit) {
			// we have grid data, decide if the user is old enough on the country we're in
			if (isUserOldEnough(yearOfBirth, grid)) {
				ageGateState = AgeGateState.AGE_GATE_PASSED;
			} else {
				ageGateState = AgeGateState.AGE_GATE_FAILED;
			}
		}

		// A failed user keeps no birth year or gender; the stored year becomes 0.
		if (ageGateState == AgeGateState.AGE_GATE_FAILED && gotGridAgeLimit) {
			Logger.debug("==AgeGate== User is underaged in particular country, forgetting age and gender");

			setAgeGateUserGender(GenderGateState.GENDER_GATE_UNDEFINED);
			yearOfBirth = 0;
		}

		// Must be read before saving, or the transition check below would always see equal states.
		final AgeGateState aggStateOld = getAgeGateState();

		// save new state
		setAgeGateState(ageGateState, yearOfBirth);

		if (aggStateOld != ageGateState) {
			// A first decision, from never used, pending or forced to passed or failed, sends
			// sharing-enabled; a change away from passed sends sharing-changed. Both send to the
			// backend at once.
			if ( (aggStateOld.equals(AgeGateState.AGE_GATE_NEVER_USED) || aggStateOld.equals(AgeGateState.AGE_GATE_GRID_LIMIT_PENDING) || aggStateOld.equals(AgeGateState.AGE_GATE_FORCE_SHOW)) && (ageGateState.equals(AgeGateState.AGE_GATE_PASSED) || ageGateState.equals(AgeGateState.AGE_GATE_FAILED))) {
				// sharing enabled
				Logger.debug("==AgeGate== eid:sharing-enabled, p1:" + (getAgeGatePassed() ? "yes" : "no") + " p3:" + (getAgeGatePassed() ? getAgeGateYearOfBirth() : "null") + " p4:" + getGridAgeTreshold());
				BigQueryEvent.Builder bqEvent = new BigQueryEvent.Builder("app-features", "sharing-enabled");
				bqEvent.setElapsedTime(GridManager.getGts(context));
				bqEvent.setP1((getAgeGatePassed() ? "yes" : "no"));
				if (getAgeGatePassed()) {
					bqEvent.setP3((long) getAgeGateYearOfBirth());
				}
				bqEvent.setP4((long) getGridAgeTreshold());
				if (aggStateOld.equals(AgeGateState.AGE_GATE_FORCE_SHOW)) {
					bqEvent.setP5("force");
				}

				bigQueryTracker.addEvent(bqEvent.build(context), true);
				bigQueryTracker.sendEventsToBackend(true);

			} else if (aggStateOld.equals(AgeGateState.AGE_GATE_PASSED)) {
				// sharing changed
				Logger.debug("==AgeGate== eid:sharing-changed, p1:" + (getAgeGatePassed() ? "yes" : "no") + " p3:" + (getAgeGatePassed() ? getAgeGateYearOfBirth() : "null") + " p4:" + getGridAgeTreshold());
				BigQueryEvent.Builder bqEvent = new BigQueryEvent.Builder("app-features", "sharing-changed");
				bqEvent.setElapsedTime(GridManager.getGts(context));
				bqEvent.setP1((getAgeGatePassed() ? "yes" : "no"));
				if (getAgeGatePassed()) {
					bqEvent.setP3((long) getAgeGateYearOfBirth());
				}
				bqEvent.setP4((long) getGridAgeTreshold());

				bigQueryTracker.addEvent(bqEvent.build(context), true);
				bigQueryTracker.sendEventsToBackend(true);
			}

			// Fired only when the state changed; event -1200 carries whether the gate is now
			// passed and is posted to the main thread so listeners run there.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					EventBus.getInstance().fireEvent(CommonEvents.AGEGATE_STATE_CHANGED, getAgeGateState().equals(AgeGateState.AGE_GATE_PASSED));
				}
			});
		}

		// The result is mustShowGenderGate(), so after a failure it is false because the year was
		// zeroed.
		return mustShowGenderGate();
	}

	public static boolean getAdTrackingEnabledStatus(Context context) {
		// Defaults to true, so tracking counts as enabled until the user turns it off.
		return context.getSharedPreferences(TRACKING_PREF_FILE, Context.MODE_PRIVATE).getBoolean(CANT_TRACK_ENABLED_KEY, true);
	}


	public AgeGateInfo(Context context) {
		mContext = context;
	}

	private AgeGateInfo() {
	}

	/**
	 * Checks if user has failed age gate in some other app
	 * @return True if user has failed age gate in another app
	 */
	public boolean didFailAgeGateInOtherApps() {
		return didFailAgeGateInOtherApps(mContext);
	}

	/**
	 * Checks if user has failed age gate in some other app
	 * @return True if user has failed age gate in another app
	 */
	public static boolean didFailAgeGateInOtherApps(Context context) {
		try {
			GridJSON grid = Util.JSONToObj(context, "jsonResponse", GridJSON.class);
			// True when the GRID response or its "uD" birth-year field is absent; a read error
			// gives false instead.
			return (grid == null || grid.uD == null || grid.uD.aGBY == null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Checks if user can pass with gate age provided on this device
	 * @return True if it can pass age gate
	 */
	public boolean canPassAge() {
		try {
			GridJSON grid = Util.JSONToObj(mContext, "jsonResponse", GridJSON.class);
			// False when GRID data or its age limit is missing, or on a read error.
			return grid != null && grid.ageLimit != null && isUserOldEnough(getAgeGateYearOfBirth(), grid);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Checks if user can pass gender gate that is deployed on this device
	 */
	public boolean canPassGender() {
		try {
			GridJSON grid = Util.JSONToObj(mContext, "jsonResponse", GridJSON.class);

			return !(grid == null || grid.uD == null || grid.uD.aGG == null);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Set the state of the age gate
	 * @param ageGateState Can be one of the age gate states ('AgeGateState.AGE_GATE_PASSED', 'AgeGateState.AGE_GATE_FAILED', 'AgeGateState.AGE_GATE_CANCELLED', 'AgeGateState.AGE_GATE_NEVER_USED')
	 */
	public void setAgeGateState(AgeGateState ageGateState, int yearOfBirth) {

		Logger.debug("==AgeGate== Setting Age gate state: " + ageGateState + "; Year of birth: " + yearOfBirth);

		SharedPreferences settings = mContext.getSharedPreferences("com.ixtenix.agegate", Application.MODE_PRIVATE);

		// Don't save if already set or if saving a 'CANCELLED' state when there's one set already
		if(!(ageGateState.getValue() == settings.getInt("ageGateResponse", AgeGateState.AGE_GATE_NEVER_USED.getValue())) &&
				!(ageGateState == AgeGateState.AGE_GATE_CANCELLED && settings.getInt("ageGateResponse", AgeGateState.AGE_GATE_NEVER_USED.getValue()) != AgeGateState.AGE_GATE_NEVER_USED.getValue())) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("ageGateResponse", ageGateState.getValue());
			editor.putInt("ageGateYearOfBirth", yearOfBirth);
			editor.apply();
		}
	}

	/**
	 * Reads the year of birth user entered
	 * @return Year of birth that user has entered
	 */
	public int getAgeGateYearOfBirth() {
		Logger.debug("==AgeGate== Getting year of birth from shared prefs");

		SharedPreferences settings = mContext.getSharedPreferences("com.ixtenix.agegate", Application.MODE_PRIVATE);
		return settings.getInt("ageGateYearOfBirth", 0);
	}

	/**
	 * Sets user's chosen gender
	 * @param gender GenderGateState enum value
	 */
	public void setAgeGateUserGender(GenderGateState gender) {
		Logger.debug("==AgeGate== Setting gender: " + gender);

		SharedPreferences settings = mContext.getSharedPreferences("com.ixtenix.agegate", Application.MODE_PRIVATE);
		// UNDEFINED removes the key rather than storing 0; reading back still yields UNDEFINED
		// through the default.
		if (gender != GenderGateState.GENDER_GATE_UNDEFINED) {
			settings.edit().putInt("ageGateGender", gender.getValue()).apply();
		} else {
			settings.edit().remove("ageGateGender").apply();
		}
	}

	/**
	 * Gets user's chosen gender from gender gate
	 * @return GenderGateState enum value
	 */
	public GenderGateState getAgeGateUserGender() {

		SharedPreferences settings = mContext.getSharedPreferences("com.ixtenix.agegate", Application.MODE_PRIVATE);
		int state = settings.getInt("ageGateGender", GenderGateState.GENDER_GATE_UNDEFINED.getValue());

		return GenderGateState.getGenderGateStateByValue(state);
	}
	
	/**
	 * Check the current age gate state by looking into the settings shared preferences
	 * @return Current age gate response state
	 */
	public AgeGateState getAgeGateState() {

		SharedPreferences settings = mContext.getSharedPreferences("com.ixtenix.agegate", Application.MODE_PRIVATE);
		int ageGateResponse = settings.getInt("ageGateResponse", AgeGateState.AGE_GATE_NEVER_USED.getValue());

		Logger.debug("==AgeGate== Response: " + AgeGateState.getAgeGateStateByValue(ageGateResponse));

		return AgeGateState.getAgeGateStateByValue(ageGateResponse);
	}

	/**
	 * Check the current age gate state by looking into the settings shared preferences
	 * @return Current age gate response state
	 */
	public static AgeGateState getAgeGateState(Context context) {

		SharedPreferences settings = context.getSharedPreferences("com.ixtenix.agegate", Application.MODE_PRIVATE);
		int ageGateResponse = settings.getInt("ageGateResponse", AgeGateState.AGE_GATE_NEVER_USED.getValue());

		Logger.debug("==AgeGate== Response: " + AgeGateState.getAgeGateStateByValue(ageGateResponse));

		return AgeGateState.getAgeGateStateByValue(ageGateResponse);
	}
	
	/**
	 * Check if the user SHOULD pass the age gate or not
	 * @param yearOfBirth User's year of birth
	 * @param grid GRID Json representation
	 * @return True if user SHOULD pass the age gate
	 */
	private boolean isUserOldEnough(int yearOfBirth, GridJSON grid) {
		
		boolean isOldEnough = true;
			
		// Year 0 means no year was entered and always fails.
		if(yearOfBirth == 0) {
			isOldEnough = false;
		} else {
			if (grid == null || grid.ageLimit == null) {
				Logger.debug("==AgeGate== isUserOldEnough BE data missing, age gate should fail");
				isOldEnough = false;
			} else {
				// All data for age gate successfully fetched, check if user is old enough
				Calendar cal = Calendar.getInstance();
				int currentYear = cal.get(Calendar.YEAR);
				int age = currentYear - yearOfBirth;

				// The age is the year difference only, and equal to the limit fails: with limit 13
				// in 2024, born 2011 gives 13 and fails, and born 2010 passes.
				if (age <= grid.ageLimit.aGL) {
					isOldEnough = false;
				}
			}
		}
			
		return isOldEnough;
	}
	
	/**
	 * Checks locally if gender gate should be shown for user with provided age
	 * @param yearOfBirth User's year of birth
	 * @return True if user is older than the common adult age
	 */
	private boolean isUserOldEnoughLocal(int yearOfBirth) {
		
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);

		int age = currentYear - yearOfBirth;

		if(yearOfBirth == 0) {
			age = 0;
		}
			
		return age > 13;
	}

	public static boolean getStoredAgeGatePassed(Context activity) {
		SharedPreferences settings = activity.getSharedPreferences("com.ixtenix.agegate", Application.MODE_PRIVATE);

		return settings.getInt("ageGateResponse", AgeGateState.AGE_GATE_NEVER_USED.getValue()) == AgeGateState.AGE_GATE_PASSED.getValue();
	}

	public static boolean getStoredAgeGateForceShow(Context activity) {
		SharedPreferences settings = activity.getSharedPreferences("com.ixtenix.agegate", Application.MODE_PRIVATE);
		return settings.getInt("ageGateResponse", AgeGateState.AGE_GATE_NEVER_USED.getValue()) == AgeGateState.AGE_GATE_FORCE_SHOW.getValue();
	}

	/**
	 * A limit of 0 or less means the provider has no age limit and passes; otherwise the same
	 * strict "age > limit" rule as the GRID check.
	 */
	public boolean isProviderAgeGatePassed(int providerAgeLimit) {
		// if no limit set for the provider, age gate is considered as passed
		boolean isOldEnough = true;

		if (providerAgeLimit > 0) {
			// check years:
			int userYear = getAgeGateYearOfBirth();

			if (userYear == 0) {
				isOldEnough = false;
			} else {
				Calendar cal = Calendar.getInstance();
				int currentYear = cal.get(Calendar.YEAR);
				int age = currentYear - userYear;
				if (age <= providerAgeLimit) {
					isOldEnough = false;
				}
			}
		}

		return isOldEnough;
	}

	/**
	 * Main method that should be used to check consent, since it contains the
	 * logic for checking consent for S2S mediation
	 */
	public boolean haveConsentForProvider(String provider) {
		if (TextUtils.isEmpty(provider)) {
			String errorMsg = "Provider name is null or empty. Missing setNetworkName() call in AdapterList when registering provider.";
			Logger.error("Consent", errorMsg, new Exception(errorMsg));

			return false;
		}

		// If provider was set as S2S prefix, skip the consent check as it will be completed later
		if (provider.toLowerCase().startsWith("s2s:")) {
			Logger.debug("S2S provider - skipping consent check. Must be checked later");
			return true;
		}

		return ConsentTool.getInstance(mContext).haveConsentForProvider(provider);
	}

	@Deprecated
	public boolean isGdpr() {
		return isGdprCountry();
	}
	
	public boolean isGdprCountry() {
		return ConsentTool.getInstance(mContext).isGdprCountry();
	}

	/**
	 * Decides whether data may be sent to AppsFlyer:
	 *
	 * 1. If user has not passed the age gate - returns AGE_GATE_FAILED.
	 * 2. If ad tracking is limited in Google settings - returns IBA_OPT_OUT_PHONE.
	 * 3. In a GDPR country without consent for the network - returns CONSENT_FAILED.
	 * 4. Outside GDPR countries with ad tracking disabled in app settings - returns IBA_OPT_OUT_SETTINGS.
	 * 5. Otherwise returns PASSED.
	 *
	 * @return AdapterSkipReason for AppsFlyer behavior
	 */
	public static AdapterSkipReason canTrackAppsFlyer(String adNetwork, Context context) {
		// Age gate passed?
		if(!getStoredAgeGatePassed(context)) {
			Logger.debug("User did not pass age by being over 13. Returning false for age gate");
			return AdapterSkipReason.AGE_GATE_FAILED;
		}

		// Check for ad tracking restrictions in Google settings
		boolean canTrack = true;
		try {
			// This call can take some time
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if (adInfo == null || adInfo.isLimitAdTrackingEnabled()) {
				canTrack = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		}

		if (!canTrack) {
			Logger.debug("AdTracking is disabled in Google settings. Returning false for age gate");
			return AdapterSkipReason.IBA_OPT_OUT_PHONE;
		}

		// Check for consent (if GDPR country) or for IBA opt-out (if not GDPR country)
		ConsentTool tool = ConsentTool.getInstance(context);
		if(tool.isGdprCountry()) {
			Logger.debug("Checking for GDPR consent");
			if (!tool.haveConsentForProvider(adNetwork)) {
				Logger.debug("User not consented");
				return AdapterSkipReason.CONSENT_FAILED;
			}
		} else {
			Logger.debug("Checking for IBA opt out");
			if(!getAdTrackingEnabledStatus(context)) {
				Logger.debug("AdTracking is disabled in app settings. Returning false for age gate");
				return AdapterSkipReason.IBA_OPT_OUT_SETTINGS;
			}
		}

		return AdapterSkipReason.PASSED;
	}
}
