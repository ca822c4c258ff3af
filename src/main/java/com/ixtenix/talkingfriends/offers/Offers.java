/*
 * Chooses and holds the app-wide offer provider, stores the last offer action and provider id in
 * the app's shared preferences, and passes UI and loading calls on to the provider. init picks the
 * provider id from a "jsonResponse" config read through Util.JSONToObj unless a manual preference
 * overrides it, finishes the old provider when the id changes, and starts a reward check that also
 * opens a session. Reward checks run on new threads that take turns through one monitor, while
 * offer loads go to one background HandlerThread in the order they are posted. Most public entry
 * points are static synchronized on the class and do nothing, or return false, while provider is
 * null.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Offers implements com.ixtenix.talkingfriends.offers.OffersCommon {

	private static final String TAG = Offers.class.getName();

	/**
	 * The first entry equals PREFS_VALUE_GRID_DEFINED, the value that init treats as having no
	 * manual override.
	 */
	public static final String[] PROVIDER_NAMES = new String[] {
		"Grid defined"
		, "No offers"
		, "tokenads"
	};

	/**
	 * Set only by init. The worker threads read this field when they run, not when they are
	 * created, so they use whatever provider is current at that moment.
	 */
	public static OfferProvider provider;

	/** Constants used for tracking last offer action */
	private static final String PREFS_CURR_PROVIDER = "offers.currProvider";
	private static final String PREFS_CURR_ACTION = "offers.currAction";
	private static final String PREFS_VALUE_GRID_DEFINED = "Grid defined";
	public static final String OFFER_ACTION_UNLOCK = "unlock";
	public static final String OFFER_ACTION_GC = "gc";

	/**
	 * Makes reward-check threads take turns, so one thread's startSession and checkRewards never
	 * overlap another thread's.
	 */
	private static Object checkRewardMonitor = new Object();

	/**
	 * Read only when init creates a new provider, so a denominator registered after that takes
	 * effect only at the next provider change.
	 */
	private static Map<String, Integer> exchangeRateDenominators = new HashMap<String, Integer>();

	// Stores the last offer action: "unlock" or "gc"
	public static void setCurrActionIsGC() {
		setCurrAction(OFFER_ACTION_GC);
	}

	public static void setCurrActionIsUnlock() {
		setCurrAction(OFFER_ACTION_UNLOCK);
	}

	/**
	 * commit writes synchronously, so getCurrAction sees the new value as soon as this returns.
	 */
	private static void setCurrAction(String value) {
		final Context ctx = AdManager.getAdManagerCallback().getActivity();
		SharedPreferences settings = ctx.getSharedPreferences(AdManager.getAdManagerCallback().getSharedPreferencesName(), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_CURR_ACTION, value);
		editor.commit();
	}

	// Returns the last stored offer action, "unlock" by default
	private static String getCurrAction() {
		final Context ctx = AdManager.getAdManagerCallback().getActivity();
		SharedPreferences settings = ctx.getSharedPreferences(AdManager.getAdManagerCallback().getSharedPreferencesName(), 0);
		return settings.getString(PREFS_CURR_ACTION, OFFER_ACTION_UNLOCK);
	}

	private static void setCurrProvider(String value) {
		final Context ctx = AdManager.getAdManagerCallback().getActivity();
		SharedPreferences settings = ctx.getSharedPreferences(AdManager.getAdManagerCallback().getSharedPreferencesName(), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_CURR_PROVIDER, value);
		editor.commit();
	}

	private static String getCurrProvider() {
		final Context ctx = AdManager.getAdManagerCallback().getActivity();
		SharedPreferences settings = ctx.getSharedPreferences(AdManager.getAdManagerCallback().getSharedPreferencesName(), 0);
		// The "" default differs from every non-empty id, so the first init with a real id records
		// it.
		return settings.getString(PREFS_CURR_PROVIDER, "");
	}

	public static boolean wasLastActionUnlock() {
		return getCurrAction().equals(OFFER_ACTION_UNLOCK);
	}

	public static boolean wasLastActionGC() {
		return getCurrAction().equals(OFFER_ACTION_GC);
	}

	// end of Offers indicator stuff

	private static synchronized void checkReward() {
		checkReward(false);
	}

	/**
	 * Returns at once. The check runs on a new thread, and a NullPointerException thrown inside it
	 * is swallowed.
	 */
	private static synchronized void checkReward(final boolean startSession) {
		if ( provider != null ) {
			new Thread() {
				@Override
				public void run() {
					// Check and reward
					synchronized ( checkRewardMonitor ) {
						try {
							if (startSession) {
								provider.startSession();
							}
							if (provider.canCheckReward()) {
								provider.checkRewards();
							}
						} catch (NullPointerException e) { /* Silent */ }
					}
				}
			}.start();
		}
	}

	public static synchronized void registerExchangeRateDenominator(String providerId, int newExchangeRateDenominator) {
		exchangeRateDenominators.put(providerId, newExchangeRateDenominator);
	}

	public static synchronized void init(final Context ctx) {
		if (!AdManager.getAdManagerCallback().useOffers()) {
			provider = new NoOffers();
		} else {
			// Taken before anything changes, so the comparison below uses the provider that was
			// present when this call began.
			OfferProvider oldProvider = provider;

			// Give any pending reward before reinitializing.
			checkReward();

			JSONResponse jsonResponse = null;
			try {
				jsonResponse = (JSONResponse) Util.JSONToObj(AdManager.getAdManagerCallback().getActivity(), "jsonResponse", JSONResponse.class);
			} catch (IOException ignore) { /* Silent */ }
			// A missing or unreadable config falls back to defaults: provider id "" and min points
			// 0, which selects NoOffers.
			if ( jsonResponse == null ) {
				jsonResponse = new JSONResponse();
			}
			String newProviderId = jsonResponse.offersProvider;
			Logger.debug("==090==", "Grid offers provider is " + newProviderId);
			int minPoints = -1;

			String providerIdFromPreferences = AdManager.getAdManagerCallback().getPreferences().getString("offerProvidersManualList", PREFS_VALUE_GRID_DEFINED);
			// Any manual choice other than "Grid defined" (case-insensitive) wins and forces min
			// points to 1. For example, "tokenads" gives TokenAdsOffers with min points 1,
			// whatever the config says.
			if ( !PREFS_VALUE_GRID_DEFINED.equalsIgnoreCase(providerIdFromPreferences) ) {
				newProviderId = providerIdFromPreferences;
				minPoints = 1;
			}
			Logger.debug("==090==", "Setting offers provider to " + newProviderId);

			// The provider is rebuilt only on the first init or when the id changes. With the same
			// id, the existing instance, its settings and its session are kept.
			if ( oldProvider == null || !oldProvider.getProviderID().equals(newProviderId) ) {
				if ( oldProvider != null ) {
					oldProvider.finish();
				}

				// Init new provider...
				if ( newProviderId.equals("tokenads") ) {
					provider = new TokenAdsOffers();
				} else {
					provider = new NoOffers();
				}

				// If the new provider is not same as old provider
				// clear selection and update stored provider ID
				if ( !getCurrProvider().equals(newProviderId) ) {
					setCurrAction("");
					setCurrProvider(newProviderId);
				}

				// -1 means no manual override was applied, so the config's min points are used.
				if ( minPoints == -1 ) {
					minPoints = jsonResponse.offersProviderMinPoints;
				}
				provider.setMinPoints(minPoints);
				Log.d(TAG, "Offer provider id: " + provider.getProviderID() + ", min points: " + minPoints);

				// If we have an exchange rate denominator, set it
				if (exchangeRateDenominators.containsKey(provider.providerID)) {
					provider.setExchangeRateDenominator(exchangeRateDenominators.get(provider.providerID));
				}

				// Check and reward
				checkReward(true);
			}
		}
	}

	/**
	 * The reward check and provider.onResume run on separate threads. onResume does not take
	 * checkRewardMonitor, so it may run at the same time as a check.
	 */
	public static synchronized void onResume() {
		if ( provider != null ) {
			// Check and reward
			checkReward();

			new Thread() {
				@Override
				public void run() {
					provider.onResume();
				}
			}.start();
		}
	}

	/**
	 * Runs on the single handler thread, so loads are handled one at a time in posting order, off
	 * the caller's thread.
	 */
	public static synchronized void loadOffers(final String offerID, final OfferProvider.OfferListener offerListener) {
		if ( provider != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					provider.loadOffers(offerID, offerListener);
				}
			});
		}
	}

	public static synchronized void preloadOffers(final String offerID, final OfferProvider.OfferListener offerListener) {
		if ( provider != null && provider.canPreload() ) {
			loadOffers(offerID, offerListener);
		}
	}

	/**
	 * The static initializers run in text order: the thread is started in the block below before
	 * handler calls getLooper, which would return null for a thread that had not started.
	 */
	private static final HandlerThread handlerThread = new HandlerThread("OffersHandlerThread");

	static {
		handlerThread.start();
	}

	private static Handler handler = new Handler(handlerThread.getLooper());

	/**
	 * Throws ClassCastException if the activity does not implement OffersCallback.
	 */
	public static OffersCallback getOffersCallback() {
		return (OffersCallback) AdManager.getAdManagerCallback().getActivity();
	}

	public static synchronized boolean startUI() {
		return provider == null
			? false
			: provider.startUI();
	}

	public static synchronized boolean hasOwnUI() {
		return provider == null
			? false
			: provider.hasOwnUI();
	}

	public static synchronized boolean usePointsDivisor() {
		return provider == null
			? false
			: provider.usePointsDivisor();
	}

	public static class JSONResponse {
		public String offersProvider = "";
		public int offersProviderMinPoints;
	}
}
