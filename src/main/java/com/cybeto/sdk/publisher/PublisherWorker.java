/*
 * Runs the publisher side of the SDK on the base worker's background executor: it loads and saves
 * state, fetches configuration, starts app offers, claims rewards and sends tracking events.
 * Public post* and fire* methods queue work on the executor and report back through TaskFeedback,
 * usually wrapped so callbacks go through a Handler. Across calls the worker shares the set of
 * advertisers it found installed, the set of offers started but not yet installed (also kept in
 * the state store), and the runnable and stop flag of the last started offer. Reward claiming runs
 * strategies in a fixed order: promo, local sync, rewarding service, local async, rewarding click,
 * then a delayed pass for the service fallback and server rewards. Claimed signatures are kept in
 * shared preferences so the same claim data is not rewarded twice.
 */
package com.cybeto.sdk.publisher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.AbstractConfiguration.RewardStrategy;
import com.cybeto.sdk.common.AbstractWorker;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.ClaimRewardNotInstalledException;
import com.cybeto.sdk.common.ClaimRewardStrategyMismatchException;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.assets.AssetsManager;
import com.cybeto.sdk.common.event.TrackingEvent;
import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.ixtenix.talkingfriends.task.HandlerTaskFeedbackWrapper;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Triplet;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherConfiguration.Advertiser;
import com.cybeto.sdk.publisher.PublisherConfiguration.AdvertisersQuery;
import com.cybeto.sdk.publisher.PublisherConfiguration.AppMetricsConfig;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.PromoAppOffer;
import com.cybeto.sdk.service.SessionsTracker;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PublisherWorker extends AbstractWorker<PublisherConfiguration> {

	private static final String THREAD_NAME = "PublisherWorker";

	/**
	 * Backed by the PublisherDatabase created in init(); it holds the saved configuration, pending
	 * installs, promo configuration and rewarding-click apps.
	 */
	private PublisherStateStore stateStore;
	/**
	 * Last delayed runnable queued by a postStartAppOffer or postStartPromoOffer variant;
	 * cancelAppOffer() removes it from the executor queue.
	 */
	private Runnable startAppOfferRunnable;
	/**
	 * Set by cancelAppOffer() and checked in startAppOffer() after the click URL has been
	 * resolved, so an offer that is already running does not open its URL. Each start method
	 * resets it to false.
	 */
	private boolean stopAppOfferRunnable = false;
	/**
	 * Receives the metrics section of each loaded configuration and gathers the app-metrics data
	 * that postAppMetrics() sends.
	 */
	private AppMetricsHelper appMetricsHelper;

	// Installed advertiser IDs.
	private Set<String> installedAdvertiserIds;

	// Advertiser IDs whose offers were started and are awaiting install;
	// persisted in the state store.
	private final Set<String> pendingInstallAdvertiserIds = new HashSet<String>();
	/**
	 * Created in start(), so every method that uses it needs start() to have run first.
	 */
	private PublisherBackendCommunication backendCommunication;

	/**
	 * Preferences file that maps each claimed reward signature to its claim timestamp as a long;
	 * it blocks claiming the same data again.
	 */
	private static final String PREF_CLAIMED_REWARDS = "claimedRewards";

	/**
	 * Preferences file holding LAST_EVENT_TS, the time of the last GMS failure report that was
	 * sent.
	 */
	private static final String PREF_GMS_EVENT = "bee7gmsevent";

	public static final String PREF_TEST_VAR = "bee7TestVar";
	public static final String PREF_TEST_VAR_KEY = "variantId";
	public static final String PREF_AGE_GATE = "bee7AgeGate";
	public static final String PREF_AGE_GATE_KEY = "hasPassed";
	public static final String PREF_AGE_GATE_YEAR_KEY = "birthYear";
	public static final String PREF_AGE_GATE_GENDER_KEY = "gender";
	public static final String PREF_OFFERS_TYPE = "bee7OffersType";
	public static final String PREF_OFFERS_TYPE_KEY = "offerType";
	public static final String PREF_SESSION_TRACKING_CONF = "bee7StateTrackingConf";

	/**
	 * Creates the database and state store and hands both to the base worker before
	 * super.init(THREAD_NAME), so they exist before the worker thread is set up.
	 */
	public void init() {
		Logger.debug(TAG, "Init...");

		PublisherDatabase db = new PublisherDatabase(getContext(), getApiKey());
		this.stateStore = new PublisherStateStore(db);
		setDatabase(db);
		setStateStore(this.stateStore);
		appMetricsHelper = new AppMetricsHelper(getContext(), false);
		super.init(THREAD_NAME);
	}

	@Override
	public void start() {
		Logger.debug(TAG, "Starting...");

		// The backend client is built here and not in init() because it needs the advertising ID
		// and opt-out state. It is registered with the base class before super.start().
		backendCommunication = new PublisherBackendCommunication(getContext(), getApiKey(), getAdvertisingId(), USER_AGENT, isAdvertisingOptOut());
		backendCommunication.setTestVendorId(getTestVendorId());
		backendCommunication.setPlatform(platform);
		backendCommunication.setProxyEnabled(isProxyEnabled());
		setBackendCommunication(backendCommunication);

		super.start();

		// The host app's package name serves as the publisher ID on every tracking event.
		trackingEventHelper.setPublisherId(getContext().getPackageName());

		Logger.debug(TAG, "Started");
	}

	/**
	 * Loads the saved configuration and pending installs on the executor. The feedback gets a
	 * Triplet of configuration, a copy of the pending-install IDs and the promo configuration, or
	 * null when nothing is saved.
	 */
	public void postLoadState(final TaskFeedback<Triplet<PublisherConfiguration, Set<String>, PromoConfiguration>> feedback) {
		final HandlerTaskFeedbackWrapper<Triplet<PublisherConfiguration, Set<String>, PromoConfiguration>> feedbackWrapper = new HandlerTaskFeedbackWrapper<Triplet<PublisherConfiguration, Set<String>, PromoConfiguration>>(feedback);

		// Wait longer if promo data has not been requested yet
		int delay = 1;
		// Example: on a first run, with no promo data requested yet, the load starts 2500 ms
		// later; after that it starts after 1 ms.
		if (!PromoHelper.hasRequestedPromoData(getContext())) {
			delay = 2500;
		}

		executor.postDelayed(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Loading state...");

				feedbackWrapper.onStart();

				// The flag is marked as soon as the load runs, so later loads take the short delay
				// even if this one fails.
				PromoHelper.setRequestedPromoData(getContext());

				PublisherConfiguration config = null;
				List<String> pendingInstallAppIds = null;
				try {
					config = loadConfig();
					pendingInstallAppIds = stateStore.loadPendingInstallAppIds();
				} catch (Exception ex) {
					Logger.error(TAG, ex, "Error loading state");
					feedbackWrapper.onError(ex);
					return;
				}

				if (config == null) {
					feedbackWrapper.onFinish(null);
				} else {
					PromoConfiguration promoConfiguration = null;
					// A missing or corrupt promo configuration does not fail the load: the triplet
					// then carries null for it.
					try {
						promoConfiguration = new PromoConfiguration(stateStore.loadPromoConfiguration());
					} catch (Exception promoEx) {
						Logger.debug(TAG, promoEx, "Failed to load promo configuration");
					}

					if (pendingInstallAppIds != null) {
						// Adds the IDs to the existing set without clearing it, so IDs added
						// earlier in this process are kept.
						pendingInstallAdvertiserIds.addAll(pendingInstallAppIds);
					}

					Logger.debug(TAG, "Loaded state: config={0}, pendingInstallAdvertiserIds={1}", config, pendingInstallAdvertiserIds);

					// Applies the event settings of the loaded configuration before the caller is
					// told about it, so events queued right after load use these settings.
					trackingEventHelper.setActiveGroupIds(config.getActiveEventGroups());
					trackingEventHelper.setEventsEnabled(config.isEventsEnabled());
					trackingEventHelper.setEventsIntervalSeconds(config.getEventsIntervalSeconds());
					trackingEventHelper.setReportingId(config.getReportingId());
					trackingEventHelper.setEventsBatchSize(config.getEventsBatchSize());
					backendCommunication.setEventBaseUrl(config.getEventsBaseUrl());

					appMetricsHelper.setConfig(config.getAppMetricsConfig());

					// The set is copied so the caller cannot change the worker's own
					// pending-install set.
					feedbackWrapper.onFinish(new Triplet<PublisherConfiguration, Set<String>, PromoConfiguration>(config, new HashSet<String>(pendingInstallAdvertiserIds), promoConfiguration));
				}
			}
		}, delay);
	}

	/**
	 * Saves only the raw configuration JSON. A configuration without it is skipped, and errors are
	 * only logged.
	 */
	public void postSaveState(final PublisherConfiguration conf) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Saving state...");

				try {
					if (conf.getConfigJOr() != null)
						stateStore.saveConfiguration(conf.getConfigJOr());
				} catch (Exception ex) {
					Logger.error(TAG, ex, "Error saving state");
				}
			}
		});
	}

	@Override
	protected PublisherConfiguration fetchNewConfig(PublisherConfiguration oldConfig) throws Exception {
		if (oldConfig != null) {
			checkAdvertisers(oldConfig);
		}

		PublisherConfiguration conf = super.fetchNewConfig(oldConfig);

		if (conf.isEnabled()) {
			// A disabled configuration skips the second check, so installedAdvertiserIds keeps the
			// set taken from the old configuration.
			boolean foundMismatch = checkAdvertisers(conf);
			if (foundMismatch) {
				conf = super.fetchNewConfig(conf);
			}
		}

		// Once a new configuration has been fetched, pending installs are dropped from memory and
		// from the store.
		if (!pendingInstallAdvertiserIds.isEmpty()) {
			pendingInstallAdvertiserIds.clear();
			stateStore.clearPendingInstallAppIds();
		}

		return conf;
	}

	@Override
	protected JSONObject fetchConfig(PublisherConfiguration oldConfig) throws Exception {
		// A timestamp of 0 is sent when there is no old configuration.
		long timestamp = ((oldConfig == null) ? 0 : oldConfig.getConfigurationTimestamp());

		Boolean hasPassedAgeGate = null;
		if (getContext().getSharedPreferences(PREF_AGE_GATE, 0).contains(PREF_AGE_GATE_KEY)) {
			hasPassedAgeGate = getContext().getSharedPreferences(PREF_AGE_GATE, 0).getBoolean(PREF_AGE_GATE_KEY, false);
		}

		Integer birthYear = null;
		if (getContext().getSharedPreferences(PREF_AGE_GATE, 0).contains(PREF_AGE_GATE_YEAR_KEY)) {
			birthYear = new Integer(getContext().getSharedPreferences(PREF_AGE_GATE, 0).getInt(PREF_AGE_GATE_YEAR_KEY, 0));
		}

		Integer gender = null;
		if (getContext().getSharedPreferences(PREF_AGE_GATE, 0).contains(PREF_AGE_GATE_GENDER_KEY)) {
			gender = getContext().getSharedPreferences(PREF_AGE_GATE, 0).getInt(PREF_AGE_GATE_GENDER_KEY, 0);
		}

		String variantId = null;
		if (getContext().getSharedPreferences(PREF_TEST_VAR, 0).contains(PREF_TEST_VAR_KEY)) {
			variantId = getContext().getSharedPreferences(PREF_TEST_VAR, 0).getString(PREF_TEST_VAR_KEY, "");
		}

		String currentStoreId = Utils.getStoreId(getContext());

		Publisher.AppOffersType offerType = null;
		if (getContext().getSharedPreferences(PREF_OFFERS_TYPE, 0).contains(PREF_OFFERS_TYPE_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name is not an AppOffersType
			// constant; that exception leaves fetchConfig.
			offerType = Publisher.AppOffersType.valueOf(getContext().getSharedPreferences(PREF_OFFERS_TYPE, 0).getString(PREF_OFFERS_TYPE_KEY, Publisher.AppOffersType.ANY.toString()));
		}

		return backendCommunication.fetchConfig(installedAdvertiserIds, timestamp, false, hasPassedAgeGate, birthYear, variantId, offerType, currentStoreId, gender);
	}

	@Override
	protected PublisherConfiguration createConfig(JSONObject configJ, long fetchTimestamp) throws Exception {
		return new PublisherConfiguration(getContext(), configJ, fetchTimestamp);
	}

	/**
	 * Runs checkAdvertisers() on the executor and reports a Pair of the mismatch flag and a copy
	 * of the pending-install IDs.
	 */
	public void postCheckAdvertisers(final PublisherConfiguration config, final TaskFeedback<Pair<Boolean, Set<String>>> feedback) {
		final HandlerTaskFeedbackWrapper<Pair<Boolean, Set<String>>> feedbackWrapper = new HandlerTaskFeedbackWrapper<Pair<Boolean, Set<String>>>(feedback);
		executor.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Checking advertisers...");

				feedbackWrapper.onStart();

				boolean mismatchFound;
				try {
					mismatchFound = checkAdvertisers(config);
				} catch (Exception ex) {
					Logger.error(TAG, ex, "Error checking advertisers");
					feedbackWrapper.onError(ex);
					return;
				}

				Logger.debug(TAG, "Checked advertisers. Found mismatch? {0}", mismatchFound);

				feedbackWrapper.onFinish(new Pair<Boolean, Set<String>>(mismatchFound, new HashSet<String>(pendingInstallAdvertiserIds)));
			}
		});

	}

	/**
	 * Rebuilds installedAdvertiserIds from three lists in the configuration and returns true when
	 * the configuration's view of installed apps differs from the device. An offered or expired
	 * advertiser that is installed counts as a mismatch, and so does a listed installed advertiser
	 * that is no longer installed. Example: offers [a, b] with b installed, and installed list [c]
	 * with c removed, give the set {b} and true.
	 */
	protected boolean checkAdvertisers(PublisherConfiguration config) {

		Logger.debug(TAG, "Updating advertisers from config: {0}...", config);

		List<PublisherConfiguration.Advertiser> allAdvertisers = new ArrayList<PublisherConfiguration.Advertiser>(15);
		// Collects the offers of every ad unit. Null or empty offer lists are skipped.
		for (String id : config.getAdUnitsConfig().keySet()) {
			List<PublisherConfiguration.Advertiser> offers = config.getAdUnitsConfig().get(id).getOffers();
			if (offers != null && !offers.isEmpty())
				allAdvertisers.addAll(offers);
		}
		List<PublisherConfiguration.Advertiser> expiredAdvertisers = config.getExpiredAdvertisers();
		List<PublisherConfiguration.Advertiser> oldInstalledAdvertisers = config.getInstalledAdvertisers();

		boolean mismatchFound = false;
		// The set is replaced as a whole at the end of the method, so IDs from an earlier check
		// that no longer show up are dropped.
		Set<String> installedAdvertisers = new HashSet<String>(allAdvertisers.size() + oldInstalledAdvertisers.size());

		for (Advertiser advertisers : allAdvertisers) {
			if (Utils.isAppInstalled(getContext(), advertisers.getId())) {
				if (!installedAdvertisers.contains(advertisers.getId())) {
					installedAdvertisers.add(advertisers.getId());
					mismatchFound = true;
				}
			}
		}

		for (Advertiser advertisers : expiredAdvertisers) {
			if (Utils.isAppInstalled(getContext(), advertisers.getId())) {
				installedAdvertisers.add(advertisers.getId());
				mismatchFound = true;
			}
		}

		// Advertisers already listed as installed do not count as a mismatch while they stay
		// installed.
		for (Advertiser advertisers : oldInstalledAdvertisers) {
			if (Utils.isAppInstalled(getContext(), advertisers.getId())) {
				installedAdvertisers.add(advertisers.getId());
			} else {
				mismatchFound = true;
			}
		}

		Logger.debug(TAG, "Updated advertisers old={0} to new={1}. Found config mismatch? {2}", installedAdvertiserIds, installedAdvertisers, mismatchFound);

		installedAdvertiserIds = installedAdvertisers;

		return mismatchFound;
	}

	/**
	 * Opens the promo app at once if it is installed and reports false. Otherwise it queues the
	 * click flow, and the feedback gets true once it has run. onStart, and the result on the
	 * installed path, are called on the caller's thread.
	 */
	public void postStartPromoOffer(final PromoAppOffer appOffer, final AppOfferWithResult appOfferWithResult, final PublisherConfiguration config, long timestamp, final TaskFeedback<Boolean> feedback) {
		Logger.debug(TAG, "Starting promo offer {0}...", appOffer.getId());

		stopAppOfferRunnable = false;
		feedback.onStart();

		if (Utils.isAppInstalled(getContext(), appOffer.getId())) {
			try {
				String customData = "";
				Utils.openApp(getContext(), appOffer.getId(), customData);
				feedback.onFinish(false);
				return;
			} catch (ActivityNotFoundException ignored) {
				Logger.warn(TAG, "Cannot open presumingly installed advertiser {0}", appOffer.getId());
			}
		}

		final HandlerTaskFeedbackWrapper<Boolean> feedbackWrapper = new HandlerTaskFeedbackWrapper<Boolean>(feedback);

		long delay = 0;
		if (config.getAdUnitsConfig().containsKey("GAMEWALL_AD")) {
			GameWallConfiguration conf = (GameWallConfiguration) config.getAdUnitsConfig().get("GAMEWALL_AD").getConfig();
			if (conf != null) {
				// The click waits until the redirecting timeout has passed since timestamp.
				// Example: timeout 3000 ms and 1200 ms elapsed give 1800 ms. A negative result, or
				// tutorial redirecting turned off, starts it at once.
				delay = conf.getRedirectingTimeout() - (System.currentTimeMillis() - timestamp);
				if (delay < 0 || !conf.isTutorialEnabledRedirecting()) {
					delay = 0;
				}
			}
		}

		startAppOfferRunnable = new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Starting server promo offer {0}...", appOffer.getId());

				try {
					// The click is recorded before any URL is opened, so a failure to open does
					// not lose it.
					PromoHelper.markOfferClick(getContext(), appOffer.getId(), appOffer.getLocalizedName(), config.getExchangeRate());

					boolean resolveClickEnabled = true;
					// When the offer has an action URL, that URL is opened directly and the click
					// URL is only sent to the backend, not resolved into a URL to open.
					if (Utils.hasText(appOffer.getActionUrl())) {
						resolveClickEnabled = false;
						try {
							Utils.openUrl(getContext(), appOffer.getActionUrl());
						} catch (Exception ex) {
							Logger.debug(TAG, ex, "Failed to open promo action url {0}", appOffer.getActionUrl());
						}
					}

					// Parameters are added with '&', so they extend a query string the click URL
					// already has. Enum values are sent by ordinal.
					StringBuilder clickUrl = new StringBuilder(appOffer.getClickUrl());
					if (appOfferWithResult != null) {
						if (appOfferWithResult.getClickOrigin() != null) {
							clickUrl.append("&cor=").append(appOfferWithResult.getClickOrigin().ordinal());
						}

						if (appOfferWithResult.isVideoOffered() != null) {
							clickUrl.append("&cvo=").append(appOfferWithResult.isVideoOffered().booleanValue());
						}

						if (appOfferWithResult.getGameWallPosition() != null) {
							clickUrl.append("&lx=").append(appOfferWithResult.getGameWallPosition().first);
							clickUrl.append("&ly=").append(appOfferWithResult.getGameWallPosition().second);
						}

						if (appOfferWithResult.getLayoutType() != null) {
							clickUrl.append("&lo=").append(appOfferWithResult.getLayoutType().ordinal());
						}

						if (appOfferWithResult.getUnitType() != null) {
							clickUrl.append("&lu=").append(appOfferWithResult.getUnitType().ordinal());
						}
					}

					// With resolving turned on, the resolved URL is opened when it is not empty.
					// Otherwise the call only reports the click.
					String finalClickUrl = backendCommunication.resolveDeepLink(clickUrl.toString(), true, resolveClickEnabled);
					if (resolveClickEnabled && Utils.hasText(finalClickUrl)) {
						Utils.openUrl(getContext(), finalClickUrl);
					}

				} catch (Exception ex) {
					Logger.error(TAG, ex, "Error starting promo offer {0}", appOffer.getId());
					feedbackWrapper.onError(ex);
					return;
				}

				feedbackWrapper.onFinish(true);
			}
		};
		executor.postDelayed(startAppOfferRunnable, delay);
	}

	/**
	 * Starts a configured app offer. If the app is installed it is opened directly and the result
	 * is false. Otherwise the click URL is resolved and opened after the tutorial delay, and the
	 * result tells whether the app was newly added to pending installs. Validation errors go
	 * straight to the feedback on the caller's thread.
	 */
	public void postStartAppOffer(String appId, PublisherConfiguration.Advertiser advertiser, final AppOfferWithResult appOfferWithResult, final PublisherConfiguration config, long timestamp, String gwAdUnitId,
			final TaskFeedback<Boolean> feedback) {
		Logger.debug(TAG, "Starting local app-offer {0}...", appId);

		stopAppOfferRunnable = false;
		feedback.onStart();

		boolean isGoodAppFromScf = false;

		try {
			// A null advertiser is looked up in the configuration. Disabled advertisers are
			// rejected first, then advertisers not found in any ad unit or installed list.
			if (advertiser == null) {
				if (config.getDisabledAdvertisers().contains(appId)) {
					throw new AppOfferStartException("App offer " + appId + " not allowed");
				}

				advertiser = getAdvertiserConfiguration(appId, config);
				if (advertiser == null) {
					throw new AppOfferStartException("App offer " + appId + " not active");
				}
			}
		} catch (AppOfferStartException ex) {
			Logger.error(TAG, ex, "Error starting local app-offer {0}", appId);
			feedback.onError(ex);
			return;
		}

		// The rewarding-service source is preferred. A plain rewarding click is recorded only when
		// both the configuration and the advertiser lack service support but support the common
		// strategy.
		if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC) && advertiser.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
			try {
				stateStore.saveRewardingClickApp(appId, PublisherStateStore.RewardingClickSource.SVC);
			} catch (Exception ex) {
				Logger.error(TAG, ex, "Failed to save rewarding click for {0}", appId);
			}
		} else if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK) && advertiser.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK)) {
			try {
				stateStore.saveRewardingClickApp(appId, PublisherStateStore.RewardingClickSource.COMMON);
			} catch (Exception ex) {
				Logger.error(TAG, ex, "Failed to save rewarding click for {0}", appId);
			}
		}

		if (isGoodAppFromScf || Utils.isAppInstalled(getContext(), appId)) {
			try {
				if (advertiser.getStartUri() == null) {
					Logger.debug(TAG, "Prepared advertiser start with package and data: {0}", advertiser.getCustomData());
					// Without a start URI the app is launched by package, with the custom data
					// passed as "customData=<value>".
					Utils.openApp(getContext(), appId, "customData=" + advertiser.getCustomData());
				} else {
					// The custom data goes in as a query string, so a start URI that already has
					// one gets a second '?'.
					String startUrl = advertiser.getStartUri() + "?customData=" + advertiser.getCustomData();
					Logger.debug(TAG, "Prepared advertiser start URL: {0}", startUrl);
					try {
						Utils.openUrl(getContext(), startUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The GW-open event fires even when opening the start URL failed, since that
				// failure is only printed.
				fireGwOpenEvent(appId, gwAdUnitId);

				feedback.onFinish(false);
				return;
			} catch (ActivityNotFoundException ignored) {
				Logger.warn(TAG, "Cannot open presumingly installed advertiser {0}", appId);
			}
		}

		final HandlerTaskFeedbackWrapper<Boolean> feedbackWrapper = new HandlerTaskFeedbackWrapper<Boolean>(feedback);

		final PublisherConfiguration.Advertiser finalAdvertiser = advertiser;
		long delay = 0;
		// Same delay rule as in postStartPromoOffer: what is left of the redirecting timeout since
		// timestamp, or 0.
		if (config.getAdUnitsConfig().containsKey("GAMEWALL_AD")) {
			GameWallConfiguration conf = (GameWallConfiguration) config.getAdUnitsConfig().get("GAMEWALL_AD").getConfig();
			if (conf != null) {
				delay = conf.getRedirectingTimeout() - (System.currentTimeMillis() - timestamp);
				if (delay < 0 || !conf.isTutorialEnabledRedirecting()) {
					delay = 0;
				}
			}
		}

		startAppOfferRunnable = new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Starting server app-offer {0}...", appId);

				boolean pendingInstall = false;

				try {
					pendingInstall = startAppOffer(finalAdvertiser, appId, appOfferWithResult, config, gwAdUnitId);
				} catch (AppOfferStartException ex) {
					trackingEventHelper.addPublisherClickUrlFail(finalAdvertiser.getId(), finalAdvertiser.getServingId(), finalAdvertiser.getCampaignId(), ex.reason, ex.errorCode, ex.getMessage(), ex.clickUrl,
							gwAdUnitId);
					postSendEventsToBackEnd(true);

					Logger.error(TAG, ex, "Error starting app-offer {0}", appId);
					feedbackWrapper.onError(ex);
					return;
				} catch (Exception ex) {

					trackingEventHelper.addPublisherClickUrlFail(finalAdvertiser.getId(), finalAdvertiser.getServingId(), finalAdvertiser.getCampaignId(), "Failed to start app offer", 500, ex.getMessage(),
							"", gwAdUnitId);
					postSendEventsToBackEnd(true);

					Logger.error(TAG, ex, "Error starting app-offer {0}", appId);
					feedbackWrapper.onError(ex);
					return;
				}

				Logger.debug(TAG, "Started app-offer: {0}, to pending install: {1}", appId, pendingInstall);

				feedbackWrapper.onFinish(pendingInstall);
			}
		};
		executor.postDelayed(startAppOfferRunnable, delay);
	}

	/**
	 * Variant used for HTML game-wall offers. It posts at once with no tutorial delay and does not
	 * store the runnable, so cancelAppOffer() cannot remove it from the queue.
	 */
	public void postStartAppOffer(final PublisherConfiguration.Advertiser app, final PublisherConfiguration config, final String gwAdUnitId, final TaskFeedback<Boolean> feedback) {
		Logger.debug(TAG, "Starting html app-offer {0}...", app.getId());

		stopAppOfferRunnable = false;
		feedback.onStart();

		boolean isGoodAppFromScf = false;

		// A negative priority makes the offer take the "open directly" path without checking
		// whether the app is installed.
		if (app.getPriority() < 0) {
			isGoodAppFromScf = true;
		}

		if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC) && app.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
			try {
				stateStore.saveRewardingClickApp(app.getId(), PublisherStateStore.RewardingClickSource.SVC);
			} catch (Exception ex) {
				Logger.error(TAG, ex, "Failed to save rewarding click for {0}", app.getId());
			}
		} else if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK) && app.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK)) {
			try {
				stateStore.saveRewardingClickApp(app.getId(), PublisherStateStore.RewardingClickSource.COMMON);
			} catch (Exception ex) {
				Logger.error(TAG, ex, "Failed to save rewarding click for {0}", app.getId());
			}
		}

		if (isGoodAppFromScf || Utils.isAppInstalled(getContext(), app.getId())) {
			try {
				if (app.getStartUri() == null) {
					Logger.debug(TAG, "Prepared advertiser start with package and data: {0}", app.getCustomData());
					Utils.openApp(getContext(), app.getId(), "customData=" + app.getCustomData());
				} else {
					String startUrl = app.getStartUri() + "?customData=" + app.getCustomData();
					Logger.debug(TAG, "Prepared advertiser start URL: {0}", startUrl);
					try {
						Utils.openUrl(getContext(), startUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Fires the HTML variant of the open event, not fireGwOpenEvent.
				fireGwOpenFromHtmlEvent(app.getId(), gwAdUnitId);
				feedback.onFinish(false);
				return;
			} catch (ActivityNotFoundException ignored) {
				Logger.warn(TAG, "Cannot open presumingly installed advertiser {0}", app.getId());
			}
		}

		final HandlerTaskFeedbackWrapper<Boolean> feedbackWrapper = new HandlerTaskFeedbackWrapper<Boolean>(feedback);

		final PublisherConfiguration.Advertiser finalAdvertiser = app;
		executor.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Starting server app-offer {0}...", app.getId());

				boolean pendingInstall = false;

				try {
					pendingInstall = startAppOffer(finalAdvertiser, app.getId(), config, gwAdUnitId);
				} catch (AppOfferStartException ex) {
					trackingEventHelper.addPublisherClickUrlFail(finalAdvertiser.getId(), finalAdvertiser.getServingId(), finalAdvertiser.getCampaignId(), ex.reason, ex.errorCode, ex.getMessage(), ex.clickUrl,
							gwAdUnitId);
					postSendEventsToBackEnd(true);

					Logger.error(TAG, ex, "Error starting app-offer {0}", app.getId());
					feedbackWrapper.onError(ex);
					return;
				} catch (Exception ex) {
					Logger.error(TAG, ex, "Error starting app-offer {0}", app.getId());
					feedbackWrapper.onError(ex);
					return;
				}

				Logger.debug(TAG, "Started app-offer: {0}, to pending install: {1}", app.getId(), pendingInstall);

				feedbackWrapper.onFinish(pendingInstall);
			}
		});
	}

	protected boolean startAppOffer(final PublisherConfiguration.Advertiser advertiser, final String appId, final PublisherConfiguration config, final String gwAdUnitId) throws AppOfferStartException, IOException {
		return startAppOffer(advertiser, appId, null, config, gwAdUnitId);
	}

	/**
	 * Resolves the advertiser's click URL with the analytics values of the offer, opens it unless
	 * the offer was cancelled meanwhile, and records the app as pending install. The returned flag
	 * is true only when appId was not pending before, so a second click on the same offer returns
	 * false.
	 */
	protected boolean startAppOffer(final PublisherConfiguration.Advertiser advertiser, final String appId, final AppOfferWithResult appOfferWithResults, final PublisherConfiguration config, final String gwAdUnitId)
			throws AppOfferStartException, IOException {
		// Parameters for click analytics.
		URL clickUrl = advertiser.getClickUrl();
		// The default origin is used when no offer context is given, or when the context has no
		// origin.
		Publisher.AppOfferStartOrigin clickOrigin = Publisher.AppOfferStartOrigin.DEFAULT_BTN;
		String finalUrl;

		Pair<Integer, Integer> position = null;
		Boolean isVideoAd = null;
		GameWallConfiguration.LayoutType lo = null;
		GameWallConfiguration.UnitType lu = null;

		String currentStoreId = Utils.getStoreId(getContext());

		if (appOfferWithResults != null) {
			if (appOfferWithResults.getClickOrigin() != null) {
				clickOrigin = appOfferWithResults.getClickOrigin();
			}
			position = appOfferWithResults.getGameWallPosition();
			isVideoAd = appOfferWithResults.isVideoOffered();
			lo = appOfferWithResults.getLayoutType();
			lu = appOfferWithResults.getUnitType();
		}

		try {
			finalUrl = backendCommunication.resolveClickUrl(clickUrl, clickOrigin.getValue(), config.isAllowApkMarketUri(), isVideoAd, position, lo, lu, config.isClickResolveEnabled(), false, currentStoreId,
					gwAdUnitId);
		} catch (AppOfferStartException ex) {
			Logger.debug(TAG, ex, "Failed to resolve click url");
			// Only error codes from 1 to 399 are retried, and only when click resolving is on. The
			// retry turns resolving off and sets the next flag, after logging the first failure.
			// Any other failure is thrown again to the caller.
			if (config.isClickResolveEnabled() && ex.errorCode > 0 && ex.errorCode < 400) {
				trackingEventHelper.addPublisherClickUrlFail(appId, advertiser.getServingId(), advertiser.getCampaignId(), ex.reason, ex.errorCode, ex.getMessage(), ex.clickUrl, gwAdUnitId);
				finalUrl = backendCommunication.resolveClickUrl(clickUrl, clickOrigin.getValue(), config.isAllowApkMarketUri(), isVideoAd, position, lo, lu, false, true, currentStoreId, gwAdUnitId);
			} else {
				throw ex;
			}
		}

		boolean pendingInstall = false;

		// A cancel that arrives after resolving is consumed here: the flag is cleared and nothing
		// is opened, so the method returns false.
		if (stopAppOfferRunnable) {
			stopAppOfferRunnable = false;
		} else {
			openResolvedUrl(finalUrl, appId, advertiser, gwAdUnitId);

			// The set is saved to the store only when it changed.
			pendingInstall = pendingInstallAdvertiserIds.add(appId);
			if (pendingInstall) {
				stateStore.savePendingInstallAppIds(pendingInstallAdvertiserIds);
			}

			try {

				boolean urlPointsToApp = false;
				try {
					// The store-URL checks below only add a tracking event when the package is
					// missing. Their failures are swallowed and never stop the offer, which has
					// already been opened.
					if (finalUrl.startsWith("market://") || "play.google.com".equals(new URL(finalUrl).getHost())) {
						urlPointsToApp = true;
					} else {
						urlPointsToApp = false;
					}
				} catch (Exception ignored) {
				}

				try {
					if (finalUrl.startsWith("amzn://") || "www.amazon.com".equals(new URL(finalUrl).getHost())) {
						urlPointsToApp = true;
					} else {
						urlPointsToApp = false;
					}
				} catch (Exception ignored) {
				}

				String query;
				try {
					// A final URL that cannot be parsed as a URI skips the package check.
					query = new URI(finalUrl).getQuery();
				} catch (Exception parseEx) {
					query = null;
					Logger.error(TAG, parseEx, "Failed to parse final click url: {0}", finalUrl);
					urlPointsToApp = false;
				}

				try {
					// The last contains check covers the other two, so the event is added exactly
					// when the query does not contain appId. Example: query "id=com.x.y&ref=1"
					// with appId "com.x.y" adds no event.
					if (urlPointsToApp && query != null && (!query.endsWith(appId) && !query.contains(appId + "&") && !query.contains(appId))) {
						Logger.error(TAG, "Missing package id in url {0} for {1}", finalUrl, appId);

						trackingEventHelper.addPublisherClickUrlFail(appId, advertiser.getServingId(), advertiser.getCampaignId(), "Missing package id in url", 500, "Error in final click url", finalUrl, gwAdUnitId);
						postSendEventsToBackEnd(true);
					}
				} catch (Exception ex) {
					Logger.error(TAG, ex, "Failed to verify final url {0}", finalUrl);
				}
			} catch (Exception ex) {
				Logger.error(TAG, ex, "Failed to verify final url {0}", finalUrl);
			}
		}

		return pendingInstall;
	}

	private void openResolvedUrl(String finalUrl, String appId, Advertiser advertiser, String adUnitId) {
		try {
			Logger.debug(TAG, "Opening resolved url " + finalUrl);
			Utils.openUrl(getContext(), finalUrl);
		} catch (Exception ex) {
			Logger.error(TAG, ex, "Failed to open url " + finalUrl);

			if (finalUrl.startsWith("market://")) {
				openResolvedUrl("http://play.google.com/store/apps/" + finalUrl.substring("market://".length(), finalUrl.length()), appId, advertiser, adUnitId);
			} else {
				trackingEventHelper.addPublisherClickUrlFail(appId, advertiser.getServingId(), advertiser.getCampaignId(), ex.getLocalizedMessage(), 0, ex.getMessage(), finalUrl, adUnitId);
			}
		}
	}

	/**
	 * Claims one reward from a URI on the caller's thread, for the local sync strategy only.
	 * Invalid claim data cancels the feedback; claim errors and unexpected errors report onError.
	 * Signatures claimed here are saved to the claimed-rewards preferences only after a successful
	 * claim.
	 */
	public void postClaimReward(final Uri claimData, final PublisherConfiguration config, final TaskFeedback<Reward> feedback) {
		Logger.debug(TAG, "Claiming reward from URI {0}...", claimData);

		feedback.onStart();

		// Cancel is signalled when local sync is not enabled, and the claim then stops.
		if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_SYNC)) {
			Logger.debug(TAG, "Local sync claiming reward not enabled ...");
			feedback.onCancel();
			return;
		}

		SharedPreferences claimedPref = getContext().getSharedPreferences(PREF_CLAIMED_REWARDS, Context.MODE_PRIVATE);
		// Snapshot of signatures claimed earlier. newClaimed collects the ones claimed during this
		// call until they are saved.
		Map<String, ?> claimed = claimedPref.getAll();
		Map<String, Long> newClaimed = new HashMap<String, Long>();

		Reward reward;
		try {
			// allowEmptyReward is false, so a URI without claim data throws ClaimRewardException
			// instead of returning null.
			reward = claimReward(claimData, config, false, claimed, newClaimed, RewardStrategy.LOCAL_SYNC);

			fireRewardClaimedEvent(reward, false);

			for (Map.Entry<String, Long> entry : newClaimed.entrySet()) {
				claimedPref.edit().putLong(entry.getKey(), entry.getValue()).commit();
			}
		} catch (ClaimRewardException ex) {
			Logger.debug(TAG, ex, "Error claiming reward");

			fireRewardClaimedFailEvent(ex);

			feedback.onError(ex);
			return;
		} catch (JSONException ex) {
			String msg = "Invalid claim data";
			Logger.debug(TAG, msg);

			fireRewardClaimedFailEvent(new ClaimRewardException(msg));

			feedback.onCancel();
			return;
		} catch (Exception ex) {
			String msg = "Unknown error for claim reward " + ex.getMessage();
			Logger.error(TAG, ex, msg);

			fireRewardClaimedFailEvent(new ClaimRewardException(msg));

			feedback.onError(ex);
			return;
		}

		Logger.debug(TAG, "Claimed reward: {0}", reward);

		feedback.onFinish(reward);
	}

	protected Reward claimReward(final Uri claimData, final PublisherConfiguration config, boolean allowEmptyReward, Map<String, ?> claimedMap, Map<String, Long> newClaimedMap, RewardStrategy strategy)
			throws SignatureException, JSONException, ClaimRewardException {
		List<RewardStrategy> strategies = new ArrayList<RewardStrategy>();
		strategies.add(strategy);
		return claimReward(claimData, config, allowEmptyReward, claimedMap, newClaimedMap, strategies);
	}

	/**
	 * Decodes the base64 "bee7claimdata" query parameter into ClaimData and claims it once per
	 * signature. A signature already saved throws "Already claimed data". A signature seen earlier
	 * in this pass returns null. A new one is claimed and added to newClaimedMap with its
	 * timestamp.
	 */
	protected Reward claimReward(final Uri claimData, final PublisherConfiguration config, boolean allowEmptyReward, Map<String, ?> claimedMap, Map<String, Long> newClaimedMap, List<RewardStrategy> rewardStrategy)
			throws SignatureException, JSONException, ClaimRewardException {
		Reward reward;

		String dataS = claimData.getQueryParameter("bee7claimdata");
		if (!Utils.hasText(dataS)) {
			// With allowEmptyReward the missing data is not an error: callers that scan several
			// sources get null instead of an exception.
			if (!allowEmptyReward) {
				throw new ClaimRewardException("No claim data", null);
			} else {
				// don't throw error
				reward = null;
			}
		} else {
			String dataD = Utils.decodeFromBase64(dataS);
			ClaimData data = parseClaimData(dataD);

			Logger.debug(TAG, "{0}", data);

			int points = data.getPoints();
			String appId = data.getAppId();
			boolean filterByMax = data.isFilterByMax();

			if (claimedMap.containsKey(data.getSignature())) {
				throw new ClaimRewardException("Already claimed data", new Reward(points, appId, 0));
			}

			if (newClaimedMap.containsKey(data.getSignature())) {
				Logger.debug(TAG, "Already claimed in this session");
				reward = null;
			} else {
				boolean hidden = data.isHidden();
				reward = claimReward(points, appId, config, rewardStrategy, 0, hidden, filterByMax);
				// The signature is recorded only after the claim succeeds, so a failed claim can
				// be retried with the same data.
				newClaimedMap.put(data.getSignature(), new Long(data.getTimestamp()));
			}
		}
		return reward;
	}

	protected Reward claimReward(int points, String appId, PublisherConfiguration config, RewardStrategy rewardStrategy, long timestamp) throws ClaimRewardException {
		List<RewardStrategy> strategies = new ArrayList<RewardStrategy>();
		strategies.add(rewardStrategy);
		return claimReward(points, appId, config, strategies, timestamp, false, false);
	}

	/**
	 * Validates a claim and builds the Reward. Points must be positive, the advertiser must not be
	 * disabled and must be installed (except the hidden dummy app). It is looked up among
	 * installed, offered and expired advertisers. A hidden claim with no advertiser gets a
	 * generated reward. Otherwise the strategy must match and the points are capped or taken from
	 * the rewarding-click schedule.
	 */
	protected Reward claimReward(int points, String appId, PublisherConfiguration config, List<RewardStrategy> rewardStrategies, long timestamp, boolean hidden, boolean filterByMax) throws ClaimRewardException {
		if (points <= 0) {
			throw new ClaimRewardException("Invalid claim data", new Reward(points, appId, 0));
		}

		if (config.getDisabledAdvertisers().contains(appId)) {
			throw new ClaimRewardException("Advertiser disabled", new Reward(points, appId, 0));
		}

		// The dummy app of the sessions tracker is accepted for hidden claims without an install
		// check.
		if (hidden && SessionsTracker.DUMMY_APP.equals(appId)) {
			Logger.debug(TAG, "received reward from dummy app");
		} else if (!Utils.isAppInstalled(getContext(), appId)) {
			throw new ClaimRewardNotInstalledException("Advertiser not installed", new Reward(points, appId, 0));
		}

		Advertiser advertiser = null;

		// Installed advertisers come first. An offered advertiser is accepted only if it is
		// flagged pending install, was started by this worker, or was seen installed by the last
		// advertiser check.
		for (Advertiser installedAdvertiser : config.getInstalledAdvertisers()) {
			if (installedAdvertiser.getId().equals(appId)) {
				advertiser = installedAdvertiser;
				break;
			}
		}

		if (advertiser == null) {
			Iterator<String> ids = config.getAdUnitsConfig().keySet().iterator();
			while (ids.hasNext()) {
				String id = ids.next();
				// Stops at the first offer with a matching ID in each ad unit, whether or not that
				// offer is accepted.
				Iterator<PublisherConfiguration.Advertiser> advertisers = config.getAdUnitsConfig().get(id).getOffers().iterator();
				while (advertisers.hasNext()) {
					PublisherConfiguration.Advertiser installedAdvertiser = advertisers.next();
					if (installedAdvertiser.getId().equals(appId)) {
						if (installedAdvertiser.isPendingInstall()) {
							advertiser = installedAdvertiser;
							break;
						}

						if (pendingInstallAdvertiserIds != null && pendingInstallAdvertiserIds.contains(appId)) {
							advertiser = installedAdvertiser;
							break;
						}

						if (installedAdvertiserIds != null && installedAdvertiserIds.contains(appId)) {
							advertiser = installedAdvertiser;
						}

						break;
					}
				}
			}
		}

		if (advertiser == null) {
			for (Advertiser expiredAdvertiser : config.getExpiredAdvertisers()) {
				if (expiredAdvertiser.getId().equals(appId)) {
					advertiser = expiredAdvertiser;
					break;
				}
			}
		}

		Reward reward;

		// An unknown advertiser is an error for visible claims. Hidden claims go on to a generated
		// reward.
		if (advertiser == null && !hidden) {
			Logger.warn(TAG, "Claiming advertiser not found");
			throw new ClaimRewardException("Advertiser not configured", new Reward(points, appId, 0));
		}

		if (advertiser == null && hidden) {
			Logger.debug(TAG, "Generated first reward for silent connect");
			int pointsMax = config.getMaxPointsPerReward();
			// Example: pointsMax 100 and 250 points give 100 when filterByMax is off. With
			// filterByMax on, the cap is skipped.
			if (!filterByMax && points > pointsMax) {
				Logger.debug(TAG, "Capping reward {0} to {1}", points, pointsMax);
				points = pointsMax;
			}
			int vcAmount = (int) (points * config.getExchangeRate());
			// Without filterByMax, points turn into currency at the exchange rate with at least 1
			// unit; for example rate 0.5 and 1 point give 0, raised to 1, and points become
			// ceil(1/0.5) = 2. With filterByMax, the points are taken as the currency amount and
			// turned back into points, for example 3 at rate 0.5 gives 6 points, at least 1.
			if (!filterByMax) {
				if (vcAmount < 1) {
					vcAmount = 1;
					points = (int) Math.ceil(vcAmount / config.getExchangeRate());
				}
			} else {
				vcAmount = points;
				points = (int) Math.ceil(vcAmount / config.getExchangeRate());
				if (points < 1) {
					points = 1;
				}
			}
			reward = new Reward(points, appId, 0);
			reward.setVirtualCurrencyAmount(vcAmount);
			reward.setHidden(hidden);
			reward.setFilterByMax(filterByMax);
		} else {

			// Throws the mismatch subtype, which the shared-storage and service scans catch so the
			// claim data is kept for the other path.
			if (!advertiser.isAnyRewardStrategySupported(rewardStrategies)) {
				Logger.warn(TAG, "Claiming advertiser reward strategy mismatch.");
				throw new ClaimRewardStrategyMismatchException("Advertiser reward strategy", new Reward(points, appId, advertiser.getCampaignId()));
			}

			boolean isCapped = false;

			// For rewarding clicks the incoming points are ignored and worked out from the click
			// time. A result of 0 returns null, not an exception, so callers skip it silently.
			if (rewardStrategies.contains(RewardStrategy.LOCAL_REWARDING_CLICK)) {
				points = calculateRewardingClickReward(advertiser, timestamp);

				if (points == 0) {
					Logger.debug("No rewarding click points returned for {0}", appId);
					return null;
				}
			} else {
				int pointsMax = config.getMaxPointsPerReward();

				// Example: pointsMax 100 and a claim for 250 gives 100 points, marked as capped.
				if (points > pointsMax) {
					isCapped = true;
					Logger.debug(TAG, "Capping reward {0} to {1}", points, pointsMax);
					points = pointsMax;
				}
			}

			int vcAmount = (int) (points * config.getExchangeRate());

			// Click-based strategies give at least 1 currency unit and scale points back to match.
			// Other strategies may round down to 0 currency.
			if ((rewardStrategies.contains(RewardStrategy.LOCAL_REWARDING_CLICK) || rewardStrategies.contains(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) && vcAmount < 1) {
				vcAmount = 1;
				points = (int) Math.ceil(vcAmount / config.getExchangeRate());
			}

			String advName = (advertiser == null ? null : advertiser.getName());
			Map<String, String> l10nNames = (advertiser == null ? null : advertiser.getAssets().getL10nNames());
			String advShortName = (advertiser == null ? null : advertiser.getShortName());
			Map<String, String> l10nShortNames = (advertiser == null ? null : advertiser.getAssets().getL10nShortNames());
			String advDescription = (advertiser == null ? null : advertiser.getDescription());
			Map<String, String> l10nDescriptions = (advertiser == null ? null : advertiser.getAssets().getL10nDescriptions());
			Map<String, URL> sizeIconUrls = (advertiser == null ? null : advertiser.getAssets().getSizeIconUrls());

			reward = new Reward(points, vcAmount, appId, advName, l10nNames, advShortName, l10nShortNames, advDescription, l10nDescriptions, sizeIconUrls, isCapped,
					advertiser.getCampaignId());

			// Caches the local copy of the large icon so the reward can show it without loading it
			// again.
			reward.setCachedIconUrl(AssetsManager.getInstance().getCachedBitmapUrl(getContext(), reward.getIconUrl(Reward.IconUrlSize.LARGE)));
		}

		return reward;
	}

	/**
	 * Points for a rewarding click, from the time since the click. It gives 0 when the click
	 * timestamp is missing or in the future, when no maximum time is set, or before the minimum
	 * time; the maximum value after the maximum time; otherwise a linear mix. Example: min 10000
	 * ms, max 60000 ms, values 2 to 10, elapsed 35000 ms: factor (35000-10000)/60000 is about
	 * 0.417, points (10-2)*0.417+2 = 5.33, cast to 5.
	 */
	private int calculateRewardingClickReward(Advertiser advertiser, long timestamp) {
		int points = 0;

		long ts = System.currentTimeMillis();
		if (timestamp > 0 && timestamp < ts) {
			if (advertiser.getClickRewardMaxTime() > 0) {

				long tsDiff = ts - timestamp;
				if (tsDiff < advertiser.getClickRewardMinTime()) {
					// do not reward
				} else if (tsDiff > advertiser.getClickRewardMaxTime()) {
					points = advertiser.getClickRewardMaxValue();
				} else {
					float factor = (1.0F * (tsDiff - advertiser.getClickRewardMinTime()) / advertiser.getClickRewardMaxTime());
					points = (int) ((advertiser.getClickRewardMaxValue() - advertiser.getClickRewardMinValue()) * factor + advertiser.getClickRewardMinValue());
					Logger.debug(TAG, "Returning {0} points for rewarding click for {1}", points, advertiser.getId());
				}
			}
		}

		return points;
	}

	/**
	 * The host app's package name is passed with the decoded data; ClaimData may throw
	 * SignatureException when it checks the data.
	 */
	protected ClaimData parseClaimData(String data) throws JSONException, SignatureException {
		String appId = getContext().getPackageName();

		return new ClaimData(data, appId);
	}

	/**
	 * Claims every pending reward on the caller's thread. The order is promo, local sync from the
	 * URI, rewarding service, shared storage, then rewarding clicks from the common source. Each
	 * source that yields rewards is reported with its own onResults. An error from any step stops
	 * the chain with onError. Otherwise new signatures are saved and postDelayedClaimAllRewards()
	 * continues the work later.
	 */
	public void postClaimAllRewards(final Uri claimData, final PublisherConfiguration config, final boolean useRewardingSvcOnly, final TaskFeedback<RewardCollection> feedback,
			PromoConfiguration promoConfiguration) {
		feedback.onStart();

		boolean onResultsSent = false;
		Reward reward;
		SharedPreferences claimedPref = getContext().getSharedPreferences(PREF_CLAIMED_REWARDS, Context.MODE_PRIVATE);
		Map<String, ?> claimed = claimedPref.getAll();
		Map<String, Long> newClaimed = new HashMap<String, Long>();
		ArrayList<Reward> rewardsByStrategy = new ArrayList<Reward>(3);
		ArrayList<Reward> rewardsAll = new ArrayList<Reward>(3);
		boolean rewardClaimed = false;
		// A promo reward takes priority: when one is claimed, the same URI is not claimed again as
		// a local sync reward below.
		if (config.isExtCrossPromoEnabled() && promoConfiguration != null && claimData != null && config.isRewardStrategySupported(RewardStrategy.LOCAL_SYNC)) {
			reward = claimPromoReward(claimData, promoConfiguration, config.getExchangeRate(), claimed, newClaimed);
			if (reward != null) {
				rewardClaimed = true;
				rewardsByStrategy.clear();
				rewardsByStrategy.add(reward);
				rewardsAll.addAll(rewardsByStrategy);
				feedback.onResults(new RewardCollection(rewardsByStrategy));
				onResultsSent = true;
				Logger.debug(TAG, "Claimed promo reward: {0}", reward);
			}
		}

		Exception exportedException = null;
		if (claimData != null && !rewardClaimed && config.isRewardStrategySupported(RewardStrategy.LOCAL_SYNC)) {
			Logger.debug(TAG, "Claiming reward from URI {0}...", claimData);
			try {
				reward = claimReward(claimData, config, true, claimed, newClaimed, RewardStrategy.LOCAL_SYNC);

				if (reward != null) {
					fireRewardClaimedEvent(reward, false);
					rewardsByStrategy.clear();
					rewardsByStrategy.add(reward);
					rewardsAll.addAll(rewardsByStrategy);
					feedback.onResults(new RewardCollection(rewardsByStrategy));
					onResultsSent = true;
					Logger.debug(TAG, "Claimed reward: {0}", reward);
				}
			} catch (ClaimRewardException ex) {
				Logger.debug(TAG, ex, "Error claiming reward");

				fireRewardClaimedFailEvent(ex);
			} catch (JSONException ex) {
				String msg = "Invalid claim data";
				Logger.debug(TAG, msg);

				fireRewardClaimedFailEvent(new ClaimRewardException(msg));
				exportedException = ex;
			} catch (Exception ex) {
				String msg = "Unknown error for claim reward " + ex.getMessage();
				Logger.error(TAG, ex, msg);

				fireRewardClaimedFailEvent(new ClaimRewardException(msg));
				exportedException = ex;
			}
		}

		if (exportedException != null) {
			feedback.onError(exportedException);
		} else {
			try {
				Collection<Reward> serviceRewards = parseClaimDataFromService(config, claimed, newClaimed);
				if (serviceRewards != null && !serviceRewards.isEmpty()) {
					rewardsByStrategy.clear();
					rewardsByStrategy.addAll(accumulateRewardsPerApp(serviceRewards));
					rewardsAll.addAll(rewardsByStrategy);
					feedback.onResults(new RewardCollection(rewardsByStrategy));
					onResultsSent = true;
				}
			} catch (ClaimRewardException ex) {
				exportedException = ex;
			}

			if (exportedException != null) {
				feedback.onError(exportedException);
			} else {

				try {
					Collection<Reward> sharedRewards = parseClaimDataFromSharedStorage(config, claimed, newClaimed);
					if (sharedRewards != null && !sharedRewards.isEmpty()) {
						rewardsByStrategy.clear();
						rewardsByStrategy.addAll(accumulateRewardsPerApp(sharedRewards));
						rewardsAll.addAll(rewardsByStrategy);
						feedback.onResults(new RewardCollection(rewardsByStrategy));
						onResultsSent = true;
					}
				} catch (ClaimRewardException ex) {
					exportedException = ex;
				}

				if (exportedException != null) {
					feedback.onError(exportedException);
				} else {

					try {
						// The common source covers clicks recorded without rewarding-service
						// support. Service clicks are handled in the delayed pass.
						Collection<Reward> rewardingClickRewards = prepareRewardingClickRewards(config, PublisherStateStore.RewardingClickSource.COMMON);
						if (rewardingClickRewards != null && !rewardingClickRewards.isEmpty()) {
							rewardsByStrategy.clear();
							rewardsByStrategy.addAll(accumulateRewardsPerApp(rewardingClickRewards));
							rewardsAll.addAll(rewardsByStrategy);
							feedback.onResults(new RewardCollection(rewardsByStrategy));
							onResultsSent = true;
						}
					} catch (ClaimRewardException ex) {
						exportedException = ex;
					}

					if (exportedException != null) {
						feedback.onError(exportedException);
					} else {

						if (!newClaimed.isEmpty()) {
							for (Map.Entry<String, Long> entry : newClaimed.entrySet()) {
								claimedPref.edit().putLong(entry.getKey(), entry.getValue()).commit();
							}
						}

						// The caller always gets at least one onResults, empty if nothing was
						// found, before the delayed pass starts.
						if (!onResultsSent) {
							feedback.onResults(new RewardCollection(new ArrayList<Reward>()));
						}

						// delayNext is true, so the delayed pass schedules one more pass when
						// anything was rewarded.
						postDelayedClaimAllRewards(config, claimedPref, claimed, newClaimed, rewardsAll, useRewardingSvcOnly, feedback, true);
					}
				}
			}
		}
	}

	/**
	 * Claims reward URIs left in the "pendingRewards" preferences, but only when both local async
	 * and local sync are on. Each key is a claim URI. Processed keys are removed whatever their
	 * outcome, except strategy mismatches, which are left for the rewarding-service scan.
	 */
	protected Collection<Reward> parseClaimDataFromSharedStorage(PublisherConfiguration config, Map<String, ?> claimed, Map<String, Long> newClaimed) throws ClaimRewardException {
		ArrayList<Reward> rewards = null;

		Reward reward = null;

		if (config.isRewardStrategySupported(RewardStrategy.LOCAL_ASYNC) && config.isRewardStrategySupported(RewardStrategy.LOCAL_SYNC)) {
			rewards = new ArrayList<Reward>(3);

			SharedPreferences pendingRewardsPref = getContext().getSharedPreferences("pendingRewards", Context.MODE_PRIVATE);

			Map<String, ?> pendingRewards = pendingRewardsPref.getAll();
			Set<String> signsToRemove = new HashSet<String>();

			int errorsCount = 0;
			ClaimRewardException mergedErrors = null;
			Logger.debug(TAG, "Parsing shared storage for pending rewards: {0}", pendingRewards);
			// Null is returned when the strategies are off. When on, the list is empty if nothing
			// was pending.
			if (pendingRewards != null && pendingRewards.size() > 0) {
				for (String uriStr : pendingRewards.keySet()) {
					signsToRemove.add(uriStr);

					Uri uri = Uri.parse(uriStr);

					try {
						List<RewardStrategy> acceptedStrategies = new ArrayList<RewardStrategy>();
						acceptedStrategies.add(RewardStrategy.LOCAL_ASYNC);
						acceptedStrategies.add(RewardStrategy.LOCAL_SYNC);
						reward = claimReward(uri, config, true, claimed, newClaimed, acceptedStrategies);
						if (reward != null) {
							fireRewardClaimedEvent(reward, false);
							rewards.add(reward);
							Logger.debug(TAG, "Claimed reward: {0}", reward);
						} else {
							Logger.debug(TAG, "Already claimed");
						}
					} catch (JSONException ex) {
						String msg = "Invalid claim data";
						Logger.debug(TAG, msg);

						fireRewardClaimedFailEvent(new ClaimRewardException(msg));
					} catch (ClaimRewardStrategyMismatchException ex) {
						Logger.debug(TAG, "Reverted from this list because it will be claimed for reward svc");
						signsToRemove.remove(uriStr);
					} catch (ClaimRewardException ex) {
						String msg = "Canceled claiming reward - claim error";
						Logger.debug(TAG, msg);

						fireRewardClaimedFailEvent(ex);
					} catch (Exception ex) {
						String msg = "Unknown error for claim reward " + ex.getMessage();
						Logger.error(TAG, ex, msg);

						fireRewardClaimedFailEvent(new ClaimRewardException(msg));
					}
				}

				SharedPreferences.Editor editor = pendingRewardsPref.edit();
				for (String sign : signsToRemove) {
					editor.remove(sign);
				}
				editor.commit();

				if (errorsCount != 0) {
					throw mergedErrors;
				}
			}
		}

		return rewards;
	}

	/**
	 * Fetches the map of app ID to points from the backend and claims each entry with the server
	 * async strategy. Entries that fail are only reported as events. Any fetch error returns null,
	 * as does a configuration without this strategy.
	 */
	protected Collection<Reward> getServerRewards(PublisherConfiguration config) throws ClaimRewardException {
		Collection<Reward> rewards = null;
		if (!config.isRewardStrategySupported(RewardStrategy.SERVER_ASYNC)) {
			return rewards;
		}
		try {
			String currentStoreId = Utils.getStoreId(getContext());
			Map<String, Integer> serverRewards = backendCommunication.fetchServerRewards(false, currentStoreId);
			if (serverRewards != null && !serverRewards.isEmpty()) {
				rewards = new ArrayList<Reward>();
				for (Map.Entry<String, Integer> entry : serverRewards.entrySet()) {
					try {
						Reward reward = claimReward(entry.getValue(), entry.getKey(), config, RewardStrategy.SERVER_ASYNC, 0);
						fireRewardClaimedEvent(reward, false);
						rewards.add(reward);
					} catch (ClaimRewardException ex) {
						Logger.error(TAG, ex, "Failed to claim server reward");
						fireRewardClaimedFailEvent(ex);
					}
				}
			}
		} catch (Exception ex) {
			Logger.debug(TAG, "Failed to fetch server rewards: {0}", ex.getMessage());
			rewards = null;
		}
		return rewards;
	}

	/**
	 * Turns the saved rewarding clicks of one source into rewards. The stored value is the click
	 * timestamp in milliseconds, and claimReward() works out the points from it. All loaded
	 * entries are removed afterwards, whether or not a reward was given.
	 */
	protected Collection<Reward> prepareRewardingClickRewards(PublisherConfiguration config, PublisherStateStore.RewardingClickSource source) throws ClaimRewardException {
		Collection<Reward> rewards = null;

		if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK)) {
			return rewards;
		}

		// Apps with a saved rewarding click for the given source.
		try {
			Map<String, String> installedApps = stateStore.loadRewardingClickApps(source);

			if (installedApps != null && !installedApps.isEmpty()) {
				rewards = new ArrayList<Reward>();
				for (Map.Entry<String, String> entry : installedApps.entrySet()) {
					// A timestamp that does not parse throws out of the loop. The outer catch then
					// returns null and the entries are not removed.
					long timestamp = Long.parseLong(entry.getValue());
					try {
						// The 1 only passes the points-must-be-positive check; the rewarding-click
						// calculation replaces it.
						Reward reward = claimReward(1, entry.getKey(), config, RewardStrategy.LOCAL_REWARDING_CLICK, timestamp);

						if (reward != null) {
							// Service clicks are flagged as service rewards in the claimed event.
							if (source == PublisherStateStore.RewardingClickSource.SVC) {
								fireRewardClaimedEvent(reward, true);
							} else {
								fireRewardClaimedEvent(reward, false);
							}

							rewards.add(reward);
						}
					} catch (ClaimRewardNotInstalledException ex) {
						Logger.debug(TAG, "Failed to claim click reward because advertiser is not installed.");
					} catch (ClaimRewardException ex) {

						Logger.debug(TAG, "Failed to claim click reward: " + ex.toString());

						fireRewardClaimedFailEvent(ex);
					}
				}

				stateStore.removeRewardingClickApps(installedApps.keySet(), source);
			}

		} catch (Exception ex) {
			Logger.error(TAG, "Failed to prepare rewarding click rewards: {0}", ex.getMessage());
			rewards = null;
		}

		return rewards;
	}

	/**
	 * Claims the "pendingRewards" URIs under the rewarding-service strategy. Mismatching entries
	 * are kept for the local async scan, and the others are removed once processed. The SVC
	 * rewarding-click entries of rewarded apps are removed so the click fallback does not reward
	 * them again. Of the rewards marked filterByMax, only the one with the most points is kept.
	 */
	protected Collection<Reward> parseClaimDataFromService(PublisherConfiguration config, Map<String, ?> claimed, Map<String, Long> newClaimed) throws ClaimRewardException {
		ArrayList<Reward> rewards = null;

		if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
			return rewards;
		}

		rewards = new ArrayList<Reward>(3);

		SharedPreferences pendingRewardsPref = getContext().getSharedPreferences("pendingRewards", Context.MODE_PRIVATE);

		Map<String, ?> pendingRewards = pendingRewardsPref.getAll();
		Set<String> signsToRemove = new HashSet<String>();
		Set<String> appsToRemove = new HashSet<String>();
		Reward reward = null;

		int errorsCount = 0;
		ClaimRewardException mergedErrors = null;
		Logger.debug(TAG, "Parsing shared storage for pending rewards: {0}", pendingRewards);
		if (pendingRewards != null && pendingRewards.size() > 0) {
			for (String uriStr : pendingRewards.keySet()) {
				Uri uri = Uri.parse(uriStr);
				signsToRemove.add(uriStr);
				try {
					reward = claimReward(uri, config, true, claimed, newClaimed, RewardStrategy.LOCAL_REWARDING_CLICK_SVC);

					if (reward != null) {
						fireRewardClaimedEvent(reward, false);
						rewards.add(reward);
						Logger.debug(TAG, "Claimed reward: {0}", reward);
						// The app ID is kept so its saved service click can be removed below.
						appsToRemove.add(reward.getAppId());
					} else {
						Logger.debug(TAG, "Already claimed");
					}
				} catch (JSONException ex) {
					String msg = "Invalid claim data";
					Logger.debug(TAG, msg);

					fireRewardClaimedFailEvent(new ClaimRewardException(msg));
				} catch (ClaimRewardNotInstalledException ex) {
					String msg = "Canceled claiming reward - app not installed";
					Logger.debug(TAG, msg);

					fireRewardClaimedFailEvent(ex);
				} catch (ClaimRewardStrategyMismatchException ex) {
					Logger.debug(TAG, "Reverted from this list because it will be claimed for local_async");
					signsToRemove.remove(uriStr);
				} catch (ClaimRewardException ex) {
					String msg = "Canceled claiming reward - claim error";
					Logger.debug(TAG, msg);

					fireRewardClaimedFailEvent(ex);
				} catch (Exception ex) {
					String msg = "Unknown error for claim reward " + ex.getMessage();
					Logger.error(TAG, ex, msg);

					fireRewardClaimedFailEvent(new ClaimRewardException(msg));
				}
			}

			SharedPreferences.Editor editor = pendingRewardsPref.edit();
			for (String sign : signsToRemove) {
				editor.remove(sign);
			}
			editor.commit();

			stateStore.removeRewardingClickApps(appsToRemove, PublisherStateStore.RewardingClickSource.SVC);

			if (errorsCount != 0) {
				throw mergedErrors;
			}
		}

		// Example: rewards A (filterByMax, 5), B (plain, 3) and C (filterByMax, 8) become [B, C].
		// When two have the same top points, the first one wins.
		if (rewards != null && !rewards.isEmpty()) {
			ArrayList<Reward> tmpRewards = new ArrayList<Reward>(3);
			Reward returnedByMaxReward = null;
			for (Reward candidate : rewards) {
				if (candidate.isFilterByMax()) {
					if (returnedByMaxReward != null) {
						if (returnedByMaxReward.getBee7Points() < candidate.getBee7Points()) {
							returnedByMaxReward = candidate;
						}
					} else {
						returnedByMaxReward = candidate;
					}
				} else {
					tmpRewards.add(candidate);
				}
			}
			if (returnedByMaxReward != null) {
				tmpRewards.add(returnedByMaxReward);
			}
			rewards = tmpRewards;
		}

		return rewards;
	}

	/**
	 * Merges rewards with the same app ID by adding their points and currency. All hidden rewards
	 * are merged into the first hidden reward, whatever their app IDs. Example: hidden x:2, hidden
	 * y:3 and visible z:1 give x:5 and z:1. The order of the result follows the HashMap.
	 */
	private Collection<Reward> accumulateRewardsPerApp(Collection<Reward> rewards) {
		HashMap<String, Reward> resultMap = new HashMap<String, Reward>(5);
		String hiddenRewardKey = null;
		for (Reward reward : rewards) {
			if (reward.isHidden()) {
				if (Utils.hasText(hiddenRewardKey)) {
					Reward oldReward = resultMap.get(hiddenRewardKey);
					oldReward.addRewardAmount(reward.getBee7Points(), reward.getVirtualCurrencyAmount());
					continue;
				}
				hiddenRewardKey = reward.getAppId();
				resultMap.put(reward.getAppId(), reward);
				continue;
			}

			if (resultMap.containsKey(reward.getAppId())) {
				Reward oldReward = resultMap.get(reward.getAppId());
				oldReward.addRewardAmount(reward.getBee7Points(), reward.getVirtualCurrencyAmount());
			} else {
				resultMap.put(reward.getAppId(), reward);
			}
		}
		return resultMap.values();
	}

	/**
	 * Sends the clear-state request on the executor and reports an empty string on success. Only
	 * IOException is reported as an error; onStart is called on the caller's thread.
	 */
	public void postClearDeviceState(final String onetimeToken, final String deviceId, final TaskFeedback<String> feedback) {
		final HandlerTaskFeedbackWrapper<String> feedbackWrapper = new HandlerTaskFeedbackWrapper<String>(feedback);
		feedback.onStart();
		executor.post(new Runnable() {
			@Override
			public void run() {
				try {
					String currentStoreId = Utils.getStoreId(getContext());
					backendCommunication.clearDeviceState(onetimeToken, deviceId, false, currentStoreId);
					feedbackWrapper.onFinish("");
				} catch (IOException ex) {
					feedbackWrapper.onError(ex);
				}
			}
		});
	}

	/**
	 * Second stage of claiming all rewards, run after a delay: it claims the rewarding service
	 * again, then either clears service clicks or rewards them, then claims server rewards. After
	 * that it saves and prunes signatures, and finishes or schedules one more pass. Callbacks go
	 * through a main-looper Handler.
	 */
	public void postDelayedClaimAllRewards(final PublisherConfiguration config, final SharedPreferences claimedPref, final Map<String, ?> claimed, final Map<String, Long> newClaimed, final ArrayList<Reward> rewardsAll,
			final boolean useRewardingSvcOnly, final TaskFeedback<RewardCollection> feedback, final boolean delayNext) {
		// With the rewarding service enabled, wait for its timeout plus 1s before the next rewarding steps.
		int delay = 100;
		// Example: a rewarding-service timeout of 5 s gives (5 + 1) * 1000 = 6000 ms; without the
		// service the pass runs after 100 ms.
		if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
			delay = (config.getRewardingSvcTimeout() + 1) * 1000;
			Logger.debug(TAG, "Delayed claim all rewards: " + delay);
		}
		final ArrayList<Reward> rewardsByStrategy = new ArrayList<Reward>(3);
		final HandlerTaskFeedbackWrapper<RewardCollection> feedbackWrapper = new HandlerTaskFeedbackWrapper<RewardCollection>(feedback, new Handler(Looper.getMainLooper()));
		executor.postDelayed(new Runnable() {
			@Override
			public void run() {
				Exception exportedException = null;
				// Rewarding service
				Collection<Reward> rewardsService = null;
				try {
					rewardsService = parseClaimDataFromService(config, claimed, newClaimed);
					if (rewardsService != null && !rewardsService.isEmpty()) {
						rewardsByStrategy.clear();
						rewardsByStrategy.addAll(accumulateRewardsPerApp(rewardsService));
						rewardsAll.addAll(rewardsByStrategy);
						feedbackWrapper.onResults(new RewardCollection(rewardsByStrategy));
					}
				} catch (ClaimRewardException ex) {
					exportedException = ex;
				}

				if (exportedException != null) {
					feedbackWrapper.onError(exportedException);
				} else {
					// Try fallback to LOCAL_REWARDING_CLICK
					if (useRewardingSvcOnly) {
						// Cleanup state
						Logger.debug(TAG, "No fallback for rewarding svc claim");
						// In service-only mode, service clicks that were not claimed are dropped
						// instead of turned into click rewards.
						try {
							Map<String, String> apps = stateStore.loadRewardingClickApps(PublisherStateStore.RewardingClickSource.SVC);
							stateStore.removeRewardingClickApps(apps.keySet(), PublisherStateStore.RewardingClickSource.SVC);
						} catch (Exception ex) {
							Logger.error(TAG, ex, "Failed to clean up rewarding click svc apps");
						}
					} else {
						// LOCAL_REWARDING_CLICK
						Logger.debug(TAG, "Fallback for rewarding svc claim");
						try {
							Collection<Reward> rewardsLrc = prepareRewardingClickRewards(config, PublisherStateStore.RewardingClickSource.SVC);
							if (rewardsLrc != null && !rewardsLrc.isEmpty()) {
								rewardsByStrategy.clear();
								rewardsByStrategy.addAll(accumulateRewardsPerApp(rewardsLrc));
								rewardsAll.addAll(rewardsByStrategy);
								feedbackWrapper.onResults(new RewardCollection(rewardsByStrategy));
							}
						} catch (ClaimRewardException ex) {
							exportedException = ex;
						}
						if (exportedException != null) {
							feedbackWrapper.onError(exportedException);
							// This is the only step that returns early; an error in the other
							// steps skips the rest through the else branches.
							return;
						}
					}

					// SERVER_ASYNC
					Collection<Reward> rewardsS = null;

					try {
						rewardsS = getServerRewards(config);
						if (rewardsS != null && !rewardsS.isEmpty()) {
							rewardsByStrategy.clear();
							rewardsByStrategy.addAll(rewardsS);
							rewardsAll.addAll(rewardsByStrategy);
							feedbackWrapper.onResults(new RewardCollection(rewardsByStrategy));
						}
					} catch (ClaimRewardException ex) {
						exportedException = ex;
					}

					if (exportedException != null) {
						feedbackWrapper.onError(exportedException);
					} else {
						// All listed - cleanup - move claimed to claimedPref
						if (!newClaimed.isEmpty()) {
							for (Map.Entry<String, Long> entry : newClaimed.entrySet()) {
								claimedPref.edit().putLong(entry.getKey(), entry.getValue()).commit();
							}
						}

						// Cleanup signatures older than 10 times refresh
						// interval
						long now = System.currentTimeMillis();
						// Example: a refresh interval of 3600 s gives a cutoff of 36,000,000 ms,
						// so signatures claimed more than 10 hours ago are removed.
						now -= config.getRefreshIntervalSeconds() * 1000 * 10;
						if (!claimed.isEmpty()) {
							for (Map.Entry<String, ?> entry : claimed.entrySet()) {
								// The claimed preferences are written only with putLong, so each
								// value is a Long.
								Long timestamp = (Long) entry.getValue();
								if (now > timestamp) {
									claimedPref.edit().remove(entry.getKey()).commit();
								}
							}
						}

						// With nothing rewarded in this session, the feedback is cancelled instead
						// of finished.
						if (rewardsAll == null || rewardsAll.isEmpty()) {
							feedbackWrapper.onCancel();
						} else {
							// The first delayed pass schedules exactly one more. The second
							// finishes with all rewards of the session, merged per app.
							if (delayNext) {
								postDelayedClaimAllRewards(config, claimedPref, claimed, newClaimed, rewardsAll, useRewardingSvcOnly, feedback, false);
							} else {
								RewardCollection rewardsCollection = new RewardCollection(accumulateRewardsPerApp(rewardsAll));
								feedbackWrapper.onFinish(rewardsCollection);
							}
						}
					}
				}
			}
		}, delay);
	}

	/**
	 * Reports which of the queried apps are installed, for a configuration that is enabled and has
	 * an enabled, non-empty query. Only the STATE detail is handled: installed apps map to
	 * "installed", and apps that are not installed are left out of the report.
	 */
	public void postQueryAdvertisers(final PublisherConfiguration config) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Query advertisers ...");

				if (config == null || !config.isEnabled()) {
					Logger.debug(TAG, "Query advertisers aborted");
					return;
				}

				if (config.getAdvertisersQuery() == null || !config.getAdvertisersQuery().isEnabled() || config.getAdvertisersQuery().getAdvertisers() == null
						|| config.getAdvertisersQuery().getAdvertisers().isEmpty()) {
					Logger.debug(TAG, "Query advertisers aborted, no entries");
					return;
				}

				HashMap<String, Map<AdvertisersQuery.QueryAdvertiserFields, String>> advertisers = new HashMap<String, Map<AdvertisersQuery.QueryAdvertiserFields, String>>();
				try {
					List<String> appIds = config.getAdvertisersQuery().getAdvertisers();
					List<AdvertisersQuery.QueryAdvertiserFields> details = config.getAdvertisersQuery().getDetails();

					for (String appId : appIds) {
						for (AdvertisersQuery.QueryAdvertiserFields detail : details) {
							switch (detail) {
							case STATE:
								if (Utils.isAppInstalled(getContext(), appId)) {
									Logger.debug(TAG, "Found installed advertiser " + appId);

									if (advertisers.containsKey(appId)) {
										Map<AdvertisersQuery.QueryAdvertiserFields, String> fieldM = advertisers.get(appId);
										fieldM.put(detail, "installed");
									} else {
										Map<AdvertisersQuery.QueryAdvertiserFields, String> fieldM = new HashMap<AdvertisersQuery.QueryAdvertiserFields, String>();
										fieldM.put(detail, "installed");
										advertisers.put(appId, fieldM);
									}
								}
								break;
							}
						}
					}

					String currentStoreId = Utils.getStoreId(getContext());
					backendCommunication.sendQueriedAdvertisers(advertisers, config.getConfigurationTimestamp(), false, currentStoreId);
				} catch (Exception ex) {
					Logger.debug(TAG, ex, "Error querying advertisers");
					return;
				}

				Logger.debug(TAG, "Query advertisers done");
			}
		});
	}

	/**
	 * Sends app-metrics data when the configuration is enabled and metrics are in the
	 * context-enabled state. lastSentTS defaults to 0, so the first run prepares data from no
	 * earlier point. It is moved to now only after a successful send.
	 */
	public void postAppMetrics(final PublisherConfiguration config) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "postAppMetrics");

				if (config == null || !config.isEnabled()) {
					Logger.debug(TAG, "postAppMetrics: publisher not enabled");
					return;
				}

				AppMetricsConfig metricsConfig = config.getAppMetricsConfig();

				if (metricsConfig == null || !metricsConfig.getMonitorState().equals(AppMetricsConfig.MonitorState.CONTEXT_ENABLED)) {
					Logger.debug(TAG, "postAppMetrics: disabled");
					return;
				}

				try {
					appMetricsHelper.setConfig(metricsConfig);

					appMetricsHelper.checkAppList(backendCommunication);

					long lastSentTS = 0;
					if (getContext().getSharedPreferences(PREF_SESSION_TRACKING_CONF, 0).contains("lastSentTS")) {
						lastSentTS = getContext().getSharedPreferences(PREF_SESSION_TRACKING_CONF, 0).getLong("lastSentTS", 0);
					}

					Map<String, AppMetricsHelper.Result> data = appMetricsHelper.prepareContextData(lastSentTS);

					if (data != null && !data.isEmpty()) {
						backendCommunication.sendAppMetricsResults(data, false, Utils.getStoreId(getContext()));
						getContext().getSharedPreferences(PREF_SESSION_TRACKING_CONF, 0).edit().putLong("lastSentTS", System.currentTimeMillis()).commit();
					}

				} catch (Exception ex) {
					Logger.debug(TAG, ex, "Failed to process postAppMetrics");

				}
			}
		});
	}

	/**
	 * Reports pending-install apps that are now installed and not yet reported. Each reported ID
	 * is saved as true in the tracking preferences after a successful send, so it is sent only
	 * once. A failed send is retried on the next call.
	 */
	public void postTrackConversions() {
		executor.post(new Runnable() {
			@Override
			public void run() {
				if (pendingInstallAdvertiserIds.isEmpty()) {
					return;
				}
				Set<String> installedAdvertisers = new HashSet<String>();
				Set<String> trackedAdvertisers = new HashSet<String>();
				// The key set of the preferences map is only read, never changed.
				final String TRACKED_KEY = "bee7TrackingServiceConf";
				Map<String, ?> trackedAdvertisersM = getContext().getSharedPreferences(TRACKED_KEY, Context.MODE_PRIVATE).getAll();
				if (trackedAdvertisersM != null && !trackedAdvertisersM.isEmpty()) {
					trackedAdvertisers = trackedAdvertisersM.keySet();
				}

				for (String id : pendingInstallAdvertiserIds) {
					if (!Utils.isAppInstalled(getContext(), id))
						continue;

					if (trackedAdvertisers.contains(id))
						continue;

					installedAdvertisers.add(id);
				}

				if (!installedAdvertisers.isEmpty()) {
					try {
						String currentStoreId = Utils.getStoreId(getContext());
						backendCommunication.sendConversionsInfo(installedAdvertisers, "", false, currentStoreId);
						for (String advertiserId : installedAdvertisers) {
							getContext().getSharedPreferences(TRACKED_KEY, Context.MODE_PRIVATE).edit().putBoolean(advertiserId, true).commit();
							Logger.debug(TAG, "Tracked conversion for: " + advertiserId);
						}
					} catch (Exception ioEx) {
						Logger.debug(TAG, ioEx, "Failed to send tracked conversions");
					}
				}
			}
		});
	}

	/**
	 * Sends impressions for the offers shown in an ad unit. Promo offers are handled only for the
	 * game wall: they are grouped into one JSON batch per impressions URL, and offers without one
	 * are sent singly to their impression URL with layout and position added. Other offers that
	 * are AppOfferImpl become tracking events.
	 */
	public void postAppOffersImpression(final List<AppOfferWithResult> offers, final String adUnitId, final PublisherConfiguration config, final String promoImpsUrl) {
		if (offers == null || offers.size() <= 0) {
			Logger.debug(TAG, "Impressions data not provided");
			return;
		}

		executor.post(new Runnable() {
			@Override
			public void run() {
				List<AppOfferWithResult> noImpsPromos = new ArrayList<AppOfferWithResult>(0);
				Map<String, List<AppOfferWithResult>> promosByImpsUrl = new HashMap<String, List<AppOfferWithResult>>(1);
				List<AppOfferWithResult> tmpPromos;
				for (AppOfferWithResult offerWithResult : offers) {
					// Null offers and offers without an app offer are skipped.
					if (offerWithResult == null || offerWithResult.getAppOffer() == null)
						continue;

					if (offerWithResult.getAppOffer() instanceof PromoAppOffer) {
						if ("GAMEWALL_AD".equals(adUnitId)) {
							String impsUrl = ((PromoAppOffer) offerWithResult.getAppOffer()).getImpressionsUrl();
							if (Utils.hasText(impsUrl)) {
								if (promosByImpsUrl.containsKey(impsUrl)) {
									tmpPromos = promosByImpsUrl.get(impsUrl);
									tmpPromos.add(offerWithResult);
								} else {
									tmpPromos = new ArrayList<AppOfferWithResult>(1);
									tmpPromos.add(offerWithResult);

									promosByImpsUrl.put(impsUrl, tmpPromos);
								}
							} else {
								noImpsPromos.add(offerWithResult);
							}
						}
						continue;
					}
					String appId = offerWithResult.getAppOffer().getId();

					int positionX = offerWithResult.getGameWallPosition().first;
					int positionY = offerWithResult.getGameWallPosition().second;
					String videoButtonImpression;
					if (offerWithResult.isVideoOffered()) {
						videoButtonImpression = "video";
					} else {
						videoButtonImpression = "";
					}

					// Time since the configuration timestamp, sent as time after last sync.
					long res = (System.currentTimeMillis() - config.getConfigurationTimestamp());

					if (offerWithResult.getAppOffer() instanceof AppOfferImpl) {
						AppOfferImpl appoffer = (AppOfferImpl) offerWithResult.getAppOffer();
						Advertiser advertiser = appoffer.getConfiguration();
						if (advertiser == null) {
							advertiser = getAdvertiserConfiguration(appId, config);
						}

						if (advertiser == null) {
							Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
						} else {
							fireImpressionEvent(appId, positionX, positionY, res, advertiser.getServingId(),
									advertiser.getCampaignId(), videoButtonImpression, offerWithResult.getLayoutType().ordinal(), offerWithResult.getUnitType().ordinal(), offerWithResult.getAppOffer().getScore(),
									offerWithResult.getAppOffer().getAdjScore(), offerWithResult.getAppOffer().getImpCnt(), offerWithResult.getAppOffer().getImpProb(), adUnitId);
						}
					}
				}

				// Promo impressions are sent only while the device is online and are not queued
				// otherwise.
				if (promosByImpsUrl.size() > 0 && Utils.isOnline(getContext())) {
					for (String impsUrl : promosByImpsUrl.keySet()) {
						tmpPromos = promosByImpsUrl.get(impsUrl);
						try {
							JSONObject params;
							JSONArray payload = new JSONArray();
							for (AppOfferWithResult offerWithResult : tmpPromos) {
								params = new JSONObject();
								// The signature is added only when present. Campaign, layout, unit
								// and position are always sent.
								if (Utils.hasText(((PromoAppOffer) offerWithResult.getAppOffer()).getSignature())) {
									params.put("s", ((PromoAppOffer) offerWithResult.getAppOffer()).getSignature());
								}
								params.put("id", offerWithResult.getAppOffer().getCampaignId());
								params.put("lo", offerWithResult.getLayoutType().ordinal());
								params.put("lu", offerWithResult.getUnitType().ordinal());
								params.put("lx", offerWithResult.getGameWallPosition().first);
								params.put("ly", offerWithResult.getGameWallPosition().second);
								payload.put(params);
							}

							backendCommunication.sendPromoImpressions(impsUrl, payload);
						} catch (JSONException ex) {
							Logger.debug(TAG, ex, "Failed to prepare impression params");
						}
					}
				}

				if (noImpsPromos.size() > 0 && Utils.isOnline(getContext())) {
					for (AppOfferWithResult offerWithResult : noImpsPromos) {
						String impUrl = ((PromoAppOffer) offerWithResult.getAppOffer()).getImpressionUrl();
						if (Utils.hasText(impUrl)) {
							StringBuilder url = new StringBuilder(impUrl);
							url.append("&lo=").append(offerWithResult.getLayoutType().ordinal());
							url.append("&lu=").append(offerWithResult.getUnitType().ordinal());
							url.append("&lx=").append(offerWithResult.getGameWallPosition().first);
							url.append("&ly=").append(offerWithResult.getGameWallPosition().second);
							backendCommunication.sendPromoImpressions(url.toString(), null);
						}
					}
				}
			}
		});
	}

	public void postVideoWatchedEvent(final String advertiserId, final int watchedProgress, final long rewardedPoints, final PublisherConfiguration config, final String adUnitId) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Advertiser advertiser = getAdvertiserConfiguration(advertiserId, config);
				if (advertiser == null) {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + advertiserId);
				} else {
					fireVideoWatchedEvent(advertiserId, watchedProgress, rewardedPoints, advertiser.getServingId(), advertiser.getCampaignId(), adUnitId);
				}
			}
		});
	}

	/**
	 * Finds an advertiser by ID among the offers of every ad unit, then among installed
	 * advertisers. The break only leaves the inner loop, so a match in a later ad unit replaces an
	 * earlier one. Returns null when nothing matches.
	 */
	public Advertiser getAdvertiserConfiguration(String advertiserId, PublisherConfiguration config) {
		Advertiser advertiser = null;
		Iterator<String> ids = config.getAdUnitsConfig().keySet().iterator();
		while (ids.hasNext()) {
			String id = ids.next();
			Iterator<PublisherConfiguration.Advertiser> advertisers = config.getAdUnitsConfig().get(id).getOffers().iterator();
			while (advertisers.hasNext()) {
				PublisherConfiguration.Advertiser confAdvertiser = advertisers.next();
				if (advertiserId.equals(confAdvertiser.getId())) {
					advertiser = confAdvertiser;
					break;
				}
			}
		}

		if (advertiser == null) {
			for (PublisherConfiguration.Advertiser installedAdvertiser : config.getInstalledAdvertisers()) {
				if (advertiserId.equals(installedAdvertiser.getId())) {
					advertiser = installedAdvertiser;
					break;
				}
			}
		}
		return advertiser;
	}

	public void fireVideoWatchedEvent(final String advertiserId, final int watchedProgress, final long rewardedPoints, final String servingId, final long campaignId, final String adUnitId) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addVideoWatchedEvent(advertiserId, watchedProgress, rewardedPoints, adUnitId, servingId, campaignId);
			}
		});
	}

	public void fireVideoStartEvent(final String advertiserId, final PublisherConfiguration config, final String adUnitId) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Advertiser advertiser = getAdvertiserConfiguration(advertiserId, config);
				if (advertiser == null) {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + advertiserId);
				} else {
					trackingEventHelper.addVideoStartEvent(advertiserId, adUnitId, advertiser.getServingId(), advertiser.getCampaignId());
				}
			}
		});
	}

	public void fireRewardClaimedEvent(final Reward reward, final boolean isServiceReward) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherRewardClaimed(reward, isServiceReward);
			}
		});
	}

	public void fireRewardClaimedFailEvent(final ClaimRewardException ex) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherRewardClaimedFail(ex.getReward(), ex.getMessage());
			}
		});
	}

	public void fireRewardingServiceFailEvent(final String errorMessage) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherServiceFail(errorMessage);
			}
		});
	}

	public void fireRewardingServiceCreateFailEvent(final String errorMessage) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherServiceCreateFail(errorMessage);
			}
		});
	}

	/**
	 * Variant that passes a single position instead of the x and y coordinates.
	 */
	public void fireImpressionEvent(final String advertiserId, final long pos, final long timeAfterLastSync, final String servingId, final long campaignId, final String videoButtonImpression) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherImpression(advertiserId, pos, timeAfterLastSync, servingId, campaignId, videoButtonImpression);
			}
		});
	}

	/**
	 * Adds an impression event with a detail string of the form {advertiserId: {"probabilities":
	 * [{"impression": impProb}], "counts": [{"impression": impCnt}]}}. JSON errors are logged and
	 * drop the event.
	 */
	public void fireImpressionEvent(final String advertiserId, final int positionX, final int positionY, final long timeAfterLastSync, final String servingId, final long campaignId, final String videoButtonImpression,
			final int lo, final int lu, final double score, final double adjScore, final int impCnt, final double impProb, final String adUnitId) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject data = new JSONObject(), deltaValue;
					JSONArray prob = new JSONArray(), probV;

					JSONObject dataDetails = new JSONObject();

					deltaValue = new JSONObject();
					deltaValue.put("impression", impProb);
					prob.put(deltaValue);
					dataDetails.put("probabilities", prob);

					deltaValue = new JSONObject();
					deltaValue.put("impression", impCnt);
					probV = new JSONArray();
					probV.put(deltaValue);
					dataDetails.put("counts", probV);

					data.put(advertiserId, dataDetails);

					String dataS = data.toString();

					trackingEventHelper.addPublisherImpression(advertiserId, positionX, positionY, timeAfterLastSync, servingId, campaignId, videoButtonImpression, lo, lu, score, adjScore, dataS, adUnitId);
				} catch (Exception ex) {
					Logger.debug(TAG, ex, "Failed to add publisher impression");
				}
			}
		});
	}

	public void fireGwButtonImpressionEvent(final String adUnitId) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherGWButtonImpression(adUnitId);
			}
		});
	}

	public void fireGwImpressionEvent(final String screen, final String adUnitId) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherGWImpression(screen, adUnitId);
			}
		});
	}

	public void fireGwCloseImpressionEvent(final String adUnitId) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherGWCloseImpression(adUnitId);
			}
		});
	}

	public void fireAppImpressionEvent() {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherAppImpression();
			}
		});
	}

	public void fireGwOpenEvent(final String advertiserId, final String adUnitId) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherGWOpen(advertiserId, adUnitId);
			}
		});
	}

	public void fireGwOpenFromHtmlEvent(final String offerId, final String adUnitId) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherGWOpenFromHtml(offerId, adUnitId);
			}
		});
	}

	/**
	 * A start time of 0 means the session start was never marked, so no event is queued.
	 */
	public void fireAppSessionEvent(final long startTime, final long endTime, final int count) {
		if (startTime == 0) {
			Logger.debug(TAG, "Failed to fire app session event because start was not marked.");
			return;
		}

		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherAppSession(startTime, endTime, count);
			}
		});
	}

	public void fireAdvertiserAppSessionEvent(final String appId, final long startTime, final long endTime) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherAdvertiserAppSession(appId, startTime, endTime);
			}
		});
	}

	@Override
	protected void reportGMSFailure(final int errorCode) {
		final long now = System.currentTimeMillis();
		boolean sendBackend = true;

		long gmsTS = getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE).getLong("LAST_EVENT_TS", 0);
		if (gmsTS > 0) {
			if (now - gmsTS < 5 * 24 * 60 * 60 * 1000) { // 5 days
				sendBackend = false;
			}
		}

		// Offline or failed sends do not save the timestamp, so the next failure tries again.
		if (sendBackend) {
			String advertisingId = "unknown";
			String appVersion = "";
			try {
				appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
			} catch (Exception ex) {
				Logger.debug(TAG, "Failed to get app version" + ex.getMessage());
			}
			if (Utils.isOnline(getContext())) {
				TrackingEvent event;
				int connectionType;
				// Connection type 2 marks broadband and 1 any other network.
				if (Utils.isBroadbandNetwork(getContext()))
					connectionType = 2;
				else
					connectionType = 1;
				event = new TrackingEvent(connectionType, Utils.isRooted(),
						now,
						AbstractConfiguration.EventsGroup.GMS.toString(),
						TrackingEventHelper.EventType.CLIENT_GMS_FAILED.toString(),
						Utils.getPlatform(),
						advertisingId,
						getContext().getPackageName(),
						"",
						"",
						"",
						"",
						getContext().getPackageName(),
						appVersion,
						"2.16.3",
						Build.VERSION.RELEASE,
						Build.MODEL,
						String.valueOf(errorCode),
						"",
						0L,
						0L,
						"",
						"",
						0L,
						-1,
						-1,
						-1,
						-1,
						"",
						""
				);
				event.setSequenceNumber(now);
				ArrayList<TrackingEvent> events = new ArrayList<TrackingEvent>(1);
				events.add(event);

				// A separate client with opt-out false is used so the report does not depend on
				// start() having created backendCommunication.
				PublisherBackendCommunication localBackendCom = new PublisherBackendCommunication(getContext(), getApiKey(), advertisingId, USER_AGENT, false);
				localBackendCom.setPlatform(platform);
				localBackendCom.setProxyEnabled(isProxyEnabled());
				localBackendCom.setTestVendorId(getTestVendorId());
				try {
					String currentStoreId = Utils.getStoreId(getContext());
					localBackendCom.sendTrackingEvents(events, advertisingId, TrackingEventHelper.AppType.PUBLISHER.toString(), false, currentStoreId);
					// The timestamp is saved only after the send succeeds.
					getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE).edit().putLong("LAST_EVENT_TS", now).commit();
				} catch (Exception ex) {
					Logger.debug(TAG, ex, "Failed to send gms failed event");
				}
			}
		}
	}

	@Override
	public String getUserAgent() {
		return USER_AGENT + " Bee7Publisher/2.16.3";
	}

	/**
	 * Removes the queued offer start if it has not run yet. If it is already running, the flag
	 * makes startAppOffer() skip opening the resolved URL. Without a stored runnable nothing is
	 * changed.
	 */
	public void cancelAppOffer() {
		if (startAppOfferRunnable != null) {
			stopAppOfferRunnable = true;
			executor.removeCallbacks(startAppOfferRunnable);
		}
	}

	public void fireVideoFailedEvent(final String advertiserId, final String video_url, final PublisherConfiguration config, final String adUnitId, final boolean hasVideo) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Advertiser advertiser = getAdvertiserConfiguration(advertiserId, config);
				if (advertiser == null) {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + advertiserId);
				} else {
					trackingEventHelper.addVideoFailedEvent(advertiserId, video_url, adUnitId, hasVideo, advertiser.getServingId(), advertiser.getCampaignId());
				}
			}
		});
	}

	public void fireVideoMuteEvent(final String advertiserId, final boolean isMute, final PublisherConfiguration config, final String adUnitId) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Advertiser advertiser = getAdvertiserConfiguration(advertiserId, config);
				if (advertiser == null) {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + advertiserId);
				} else {
					trackingEventHelper.addVideoMuteEvent(advertiserId, isMute, adUnitId, advertiser.getServingId(), advertiser.getCampaignId());
				}
			}
		});
	}

	public void fireVideoFullscreenEvent(final String advertiserId, final PublisherConfiguration config, final String adUnitId) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Advertiser advertiser = getAdvertiserConfiguration(advertiserId, config);
				if (advertiser == null) {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + advertiserId);
				} else {
					trackingEventHelper.addVideoFullscreenEvent(advertiserId, adUnitId, advertiser.getServingId(), advertiser.getCampaignId());
				}
			}
		});
	}

	public void fireVideoReplayEvent(final String advertiserId, final String adUnitId, final PublisherConfiguration config) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Advertiser advertiser = getAdvertiserConfiguration(advertiserId, config);
				if (advertiser == null) {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + advertiserId);
				} else {
					trackingEventHelper.addVideoReplayEvent(advertiserId, adUnitId, advertiser.getServingId(), advertiser.getCampaignId());
				}
			}
		});
	}

	public void fireBannerNotificationEvent(final int bannerType, final int layoutType, final int action) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addBannerNotificationEvent(bannerType, layoutType, action);
			}
		});
	}

	public void fireVideoClosedEvent(final String advertiserId, final String adUnitId, final PublisherConfiguration config) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Advertiser advertiser = getAdvertiserConfiguration(advertiserId, config);
				if (advertiser == null) {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + advertiserId);
				} else {
					trackingEventHelper.addVideoClosedEvent(advertiserId, adUnitId, advertiser.getServingId(), advertiser.getCampaignId());
				}
			}
		});
	}

	public void fireVideoPausedEvent(final String advertiserId, final String adUnitId, final PublisherConfiguration config, final int vPartViewCompleted) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Advertiser advertiser = getAdvertiserConfiguration(advertiserId, config);
				if (advertiser == null) {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + advertiserId);
				} else {
					trackingEventHelper.addVideoPausedEvent(advertiserId, adUnitId, advertiser.getServingId(), advertiser.getCampaignId(), vPartViewCompleted);
				}
			}
		});
	}

	public void fireVideoAdUnitLoadRequest(final String adUnitId) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addVideoAdUnitLoadRequest(adUnitId);
			}
		});
	}

	public void fireVideoAdViewCompleted(final String advertiserId, final String adUnitId, final PublisherConfiguration config) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Advertiser advertiser = getAdvertiserConfiguration(advertiserId, config);
				if (advertiser == null) {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + advertiserId);
				} else {
					trackingEventHelper.addVideoAdUnitViewCompleted(advertiserId, adUnitId, advertiser.getServingId(), advertiser.getCampaignId());
				}
			}
		});
	}

	public void fireVideoAdVPartViewCompleted(final String advertiserId, final String adUnitId, final int visiblePart, final PublisherConfiguration config) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Advertiser advertiser = getAdvertiserConfiguration(advertiserId, config);
				if (advertiser == null) {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + advertiserId);
				} else {
					trackingEventHelper.addVideoAdUnitPartViewCompleted(advertiserId, adUnitId, visiblePart, advertiser.getServingId(), advertiser.getCampaignId());
				}
			}
		});
	}

	/**
	 * The offer's position, layout type and unit type must be set, since they are read without
	 * null checks.
	 */
	public void postExternalOfferImpression(final AppOfferWithResult offerWithResults, final String adUnitId) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherExternalImpression(offerWithResults.getAppOffer().getId(), offerWithResults.getGameWallPosition().first, offerWithResults.getGameWallPosition().second,
						offerWithResults.getLayoutType().ordinal(), offerWithResults.getUnitType().ordinal(), adUnitId);
			}
		});
	}

	public void postExternalOfferClick(final AppOfferWithResult offerWithResults, final String adUnitId) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherExternalClick(offerWithResults.getAppOffer().getId(), offerWithResults.getGameWallPosition().first, offerWithResults.getGameWallPosition().second, offerWithResults
						.getLayoutType().ordinal(), offerWithResults.getUnitType().ordinal(), adUnitId);
			}
		});
	}

	public void forceRefresheUrls() {
		backendCommunication.forceRefresheUrls();
	}

	/**
	 * Parses the promo configuration JSON on the executor, saves it to the state store and reports
	 * the parsed object. Parse errors report onError and nothing is saved.
	 */
	public void postProcessPromoConfiguration(final String promoConfigurationJ, final TaskFeedback<PromoConfiguration> feedback) {
		final HandlerTaskFeedbackWrapper<PromoConfiguration> feedbackWrapper = new HandlerTaskFeedbackWrapper<PromoConfiguration>(feedback);
		feedbackWrapper.onStart();
		// An empty string is cancelled here, but the parse task below is still posted.
		if (!Utils.hasText(promoConfigurationJ)) {
			feedbackWrapper.onCancel();
		}

		executor.post(new Runnable() {
			@Override
			public void run() {
				try {
					Logger.debug(TAG, "Processing promo configuration");
					JSONObject configurationJ = new JSONObject(promoConfigurationJ);
					PromoConfiguration configuration = new PromoConfiguration(configurationJ);
					stateStore.savePromoConfiguration(configurationJ);
					feedbackWrapper.onFinish(configuration);
				} catch (JSONException e) {
					Logger.debug(TAG, e, "Failed to parse promo configuration");
					feedbackWrapper.onError(e);
				}

			}
		});
	}

	/**
	 * Claims a promo reward from the claim URI without throwing: any error, missing data, a
	 * signature already claimed, or points of 0 or less return null. The reward is given when the
	 * app is in the promo apps or offers, or is connected. Currency is the points times the rate,
	 * at least 1; for example 3 points at 0.5 give 1.
	 */
	private Reward claimPromoReward(final Uri claimData, PromoConfiguration promoConfiguration, float exchangeRate, Map<String, ?> claimed, Map<String, Long> newClaimed) {
		Reward reward;
		try {
			String dataS = claimData.getQueryParameter("bee7claimdata");
			if (!Utils.hasText(dataS)) {
				reward = null;
			} else {
				String dataD = Utils.decodeFromBase64(dataS);
				ClaimData data = parseClaimData(dataD);
				Logger.debug(TAG, "Promo reward {0}", data);
				int points = data.getPoints();
				String appId = data.getAppId();

				if (claimed.containsKey(data.getSignature())) {
					Logger.debug(TAG, "Already claimed");
					reward = null;
				} else if (newClaimed.containsKey(data.getSignature())) {
					Logger.debug(TAG, "Already claimed in this session");
					reward = null;
				} else if (points <= 0) {
					reward = null;
				} else {
					int vcAmount = (int) (points * exchangeRate);
					if (vcAmount < 1) {
						vcAmount = 1;
					}

					boolean shouldReward = false;
					if (promoConfiguration.containsApp(appId)) {
						shouldReward = true;
					} else if (promoConfiguration.containsOffer(appId)) {
						shouldReward = true;
					} else if (PromoHelper.isAppConnected(getContext(), appId, "", false, exchangeRate)) {
						shouldReward = true;
					}

					if (!shouldReward) {
						reward = null;
					} else {
						String appName = "";
						Map<String, String> l10nNames = null;
						String advShortName = "";
						Map<String, String> l10nShortNames = null;
						String advDescription = "";
						Map<String, String> l10nDescriptions = null;
						Map<String, URL> sizeIconUrls = new HashMap<String, URL>();
						// The same icon URL is used for both sizes.
						sizeIconUrls.put("small", new URL(PromoHelper.getIconUrl(appId)));
						sizeIconUrls.put("large", new URL(PromoHelper.getIconUrl(appId)));

						reward = new Reward(points, vcAmount, appId, appName, l10nNames, advShortName, l10nShortNames, advDescription, l10nDescriptions, sizeIconUrls, false, 0);
						// The signature is recorded with its claim timestamp so the local sync
						// step and later passes do not claim it again.
						newClaimed.put(data.getSignature(), new Long(data.getTimestamp()));
					}
				}
			}
		} catch (Exception ex) {
			// Errors are not propagated so the rest of the rewarding flow
			// continues.
			Logger.debug(TAG, ex, "Failed to claim promo reward");
			reward = null;
		}

		return reward;
	}
}
