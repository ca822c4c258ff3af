/*
 * Turns a server-sent JSON configuration into a settings snapshot for the publisher side. Nested
 * static classes each parse one sub-object: advertisers and their assets, notification texts, an
 * advertisers query, banner notifications, app metrics, re-engagement and ad units with their
 * video settings. The main constructor lets the base class read the common fields first. Then,
 * only when isEnabled() is true, it reads every key with fallbacks; otherwise it keeps defaults
 * and builds just three sub-configs from null. The JSON object passed in is kept, and
 * addInstalledAdvertiserConfiguration appends to both it and the parsed list. Most durations given
 * in seconds are turned into milliseconds while parsing.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parsed publisher settings. Nearly every field is final and is set once at the end of
 * the constructor. The collections returned by the getters are the internal ones, so callers share
 * them with this object.
 */
public class PublisherConfiguration extends AbstractConfiguration implements NonObfuscatable {

	private static final String TAG = "PublisherConfiguration";

	/**
	 * The very JSON object handed to the constructor, not a copy;
	 * addInstalledAdvertiserConfiguration writes new entries into it, so getConfigJOr reflects
	 * those additions.
	 */
	private JSONObject configJOr;

	private static final String KEY_DISABLED_ADVERTISERS = "disabledAdvertisers";
	private final Set<String> disabledAdvertisers;
	private static final String KEY_CLICKED_ADVERTISERS = "clickedAdvertisers";
	/**
	 * Filled from the "clickedAdvertisers" array, one Advertiser per element.
	 */
	private final List<Advertiser> expiredAdvertisers;
	private static final String KEY_INSTALLED_ADVERTISERS = "installedAdvertisers";
	private final List<Advertiser> installedAdvertisers;
	private static final String KEY_MAX_POINTS_PER_REWARD = "maxCappedAmount";
	/**
	 * Read with getInt from "maxCappedAmount", so an enabled configuration without that key fails
	 * with JSONException.
	 */
	private final int maxPointsPerReward;
	private static final String KEY_EXCHANGE_RATE = "exchangeRate";
	private final float exchangeRate;
	private static final String KEY_SERVER_REWARDS_ENABLED = "serverRewardsEnabled";
	private static final String KEY_LOC_ASYNC_REWARDS_ENABLED = "localAsyncRewardsEnabled";
    private static final String KEY_EXT_PROMO_ENABLED = "extCrossPromoEnabled";
	private static final String KEY_REWARD_STRATEGIES = "rewardStrategies";
	private static final String KEY_START_URI = "startURI";
	private static final String KEY_SESSION_MIN_TIMEOUT_SECONDS = "sessionMinTimeoutSecs";
	private final boolean serverRewardsEnabled;
	private final boolean localAsyncRewardsEnabled;
	private final boolean extCrossPromoEnabled;
	private final List<RewardStrategy> rewardStrategies;
	private final Uri startUri;
	private static final String KEY_REWARDING_SVC_TIMEOUT = "rewardingSvcTimeout";
	private static final String KEY_REWARDING_SVC_NOTIFICATIONS = "rewardingSvcNotificationsEnabled";
	private final int rewardingSvcTimeout;
	private final boolean rewardingSvcNotificationsEnabled;
	private static final String KEY_REWARD_NOTIFICATION_ASSETS = "rewardNotificationAssets";
	private static final String KEY_REWARD_NOTIFICATION_TIMEOUT = "rewardNotificationTimeout";
	private final NotificationAssets notificationAssets;
	private final int notificationTimeout;
	private static final String KEY_QUERY_ADVERTISERS = "advertisersQuery";
	private final AdvertisersQuery advertisersQuery;
	private static final String KEY_CONVERSION_TRACKING = "conversionTrackingEnabled";
	private final boolean conversionTrackingEnabled;
	private static final String KEY_REWARDING_SVC_TASKS_ENABLED = "rewardingSvcTasksEnabled";
	private final boolean rewardingSvcTasksEnabled;
	/**
	 * Server configuration timestamp minus the local fetch timestamp, computed once in the
	 * constructor; zero when the configuration is disabled.
	 */
	private final long tsOffset;
	private static final String KEY_DISABLE_GAME_WALL = "gameWallDisabled";
	private final boolean disableGameWall;
	private static final String KEY_ALLOW_APK_MARKET_URI = "allowApkMarketUri";
	private final boolean allowApkMarketUri;
	private static final String KEY_SHOW_USER_RATINGS = "showUserRatings";
	private static final String KEY_REPORTING_ID = "reportingId";
	private static final String KEY_REPORTING_ID_TS = "reportingIdTs";
	private static final String KEY_REPORTING_ID_CHANGED = "reportingIdChanged";
	private static final String KEY_REWARDING_FAILED_EVENT_RETRY_INTERVAL = "rewardingFailedEventRetryIntervalSecs";
	private static final String KEY_CLICK_RESOLVE_ENABLED = "clickResolveEnabled";
	/**
	 * Not read from JSON; derived from the advertisers query in the constructor.
	 */
	private final boolean sessionTrackingEnabled;
	private final boolean showUserRatings;
	private final String reportingId;
	private final long reportingIdTs;
	private final boolean reportingIdChanged;
	/**
	 * Stored in milliseconds, although the JSON value is in seconds.
	 */
	private final long rewardingFailedEventRetryInterval;
	private final boolean clickResolveEnabled;
	private final BannerNotificationConfig bannerNotificationConfig;
	private static final String KEY_BANNER_NOTIFICATION = "bannerNotificationConfig";
	private static final String KEY_APP_METRICS_CONFIG = "appMetricsConfig";
	private final AppMetricsConfig appMetricsConfig;
	private static final String KEY_FREQUENCY_CAP_CONFIG = "frequencyCapConfig";
	private final FrequencyCappingConfiguration frequencyCappingConfiguration;
	private static final String KEY_PENDING_NBR_ENABLED = "pendingNBREnabled";
	private final boolean pendingNBREnabled;
	/**
	 * Keyed by the JSON key of each ad unit; when enabled it always holds a "VIDEO_AD_TEST" entry.
	 */
	private final Map<String, AdUnitConfig> adUnitsConfig;
	private static final String KEY_ADUNITS_CONFIG = "adUnits";
	private static final String KEY_VIDEO_PREQUAL_GLOBAL_CONFIG = "videoPrequalGlobalConfig";
	private final int sessionMinTimeoutSeconds;
	private static final String KEY_CUSTOM_NOTIFICATIONS_OFFSET = "customNotificationsOffset";
	/**
	 * Filled from the key "customNotificationsOffset"; defaults to 10.
	 */
	private final int customNotificationsMargin;

	private static final String KEY_REENGAGE_CONFIG = "reengagementConfig";
	private final ReengageConfig reengageConfig;

	/**
	 * Can throw JSONException when an enabled configuration lacks a required key, or an advertiser
	 * entry lacks its id, name or assets. It can throw MalformedURLException for a bad click URL.
	 * An array element that is not an object causes a ClassCastException. A click URL with a
	 * scheme other than http or https causes IllegalArgumentException. None of these are caught
	 * here, so one bad advertiser aborts the whole configuration.
	 */
	public PublisherConfiguration(Context context, JSONObject configJ, long fetchTimestamp) throws
			JSONException, MalformedURLException {
		// The base class gets the same JSON and fetch timestamp; isEnabled(), getDisabledReason()
		// and getConfigurationTimestamp(), used below, are its methods.
		super(configJ, fetchTimestamp);
		this.configJOr = configJ;

		// Values are collected in locals and copied to the final fields at the end, so each final
		// field is assigned exactly once whichever branch runs. The initial values are what a
		// disabled configuration exposes.
		Set<String> disabledAdvertisers = new HashSet<String>();
		List<Advertiser> expiredAdvertisers = new ArrayList<Advertiser>();
		List<Advertiser> installedAdvertisers = new ArrayList<Advertiser>();
		int maxPointsPerReward = 0;
		float exchangeRate = 1f;
		boolean serverRewardsEnabled = false;
		boolean localAsyncRewardsEnabled = false;
        boolean extCrossPromoEnabled = false;
		List<RewardStrategy> rewardStrategies = new ArrayList<RewardStrategy>(3);
		Uri startUri = null;
		int rewardingSvcTimeout = 0;
		boolean rewardingSvcNotificationsEnabled = false;
		NotificationAssets notificationAssets = null;
		int notificationTimeout = 0;
		AdvertisersQuery advertisersQuery = null;
		boolean conversionTracking = false;
		// This true default only survives in the disabled branch; when enabled, an absent
		// "rewardingSvcTasksEnabled" key yields false.
		boolean rewardingSvcTasksEnabled = true;
		long tsOffset = 0;
		boolean disableGW = false;
		boolean allowApkMarketUri = false;
		boolean sessionTracking = false;
		boolean showUserRatings = false;
		String reportingId = "";
		long reportingIdTs = 0;
		boolean reportingIdChanged = false;
		long rewardingFailedEventRetryInterval = 0;
		boolean clickResolveEnabled = true;
		BannerNotificationConfig bannerNotificationConfig = null;
		// These three locals have no initializer because both branches assign them, which keeps
		// their getters from returning null.
		AppMetricsConfig appMetricsConfig;
		FrequencyCappingConfiguration frequencyCappingConfiguration;
		boolean pendingNBR = true;
		Map<String, AdUnitConfig> adUnitsConfig = new HashMap<String, AdUnitConfig>(2);
		// Disabled configurations use 30 seconds; the enabled branch uses 30 too when the key is
		// missing.
		int sessionMinTimeoutSeconds = 30;
		int customNotificationsMargin = 10;
		ReengageConfig reengageConfig;

		if (isEnabled()) {
			// optDouble returns the 1.0 fallback for a missing or non-numeric value, and the
			// result is narrowed to float.
			exchangeRate = (float) configJ.optDouble(KEY_EXCHANGE_RATE, 1d);

			// The result can be null (it is checked below), and then the disabled set stays empty.
			List<String> disabledAdvIds = Utils.convertToStrings(configJ,
					KEY_DISABLED_ADVERTISERS);

			if (disabledAdvIds != null) {
				disabledAdvertisers = new HashSet<String>(disabledAdvIds);
			}

			// Read once from shared preferences and passed to every Advertiser and AdUnitConfig,
			// so all icon URLs in this configuration are handled with the same flag.
			boolean isHttpFallbackUrlEnabled = SharedPreferencesHelper.isHttpFallbackUrlEnabled(context);

			// The JSON key is "clickedAdvertisers", but the parsed entries go into
			// expiredAdvertisers. The cast below assumes every element is an object.
			JSONArray expiredAdvertisersJ = configJ.optJSONArray(KEY_CLICKED_ADVERTISERS);
			if (expiredAdvertisersJ != null) {
				expiredAdvertisers = new ArrayList<Advertiser>(expiredAdvertisersJ.length());
				for (int i = 0; i < expiredAdvertisersJ.length(); i++) {
					JSONObject expiredAdvertiserJ = (JSONObject) expiredAdvertisersJ.get(i);
					Advertiser advertiser = new Advertiser(expiredAdvertiserJ, isHttpFallbackUrlEnabled);
					expiredAdvertisers.add(advertiser);
				}
			}

			// Parsed the same way as the clicked list; any Advertiser constructor failure
			// propagates out of this constructor.
			JSONArray installedAdvertisersJ = configJ.optJSONArray(KEY_INSTALLED_ADVERTISERS);
			if (installedAdvertisersJ != null) {
				installedAdvertisers = new ArrayList<Advertiser>(installedAdvertisersJ.length());
				for (int i = 0; i < installedAdvertisersJ.length(); i++) {
					JSONObject advertiserJ = (JSONObject) installedAdvertisersJ.get(i);
					Advertiser advertiser = new Advertiser(advertiserJ, isHttpFallbackUrlEnabled);
					installedAdvertisers.add(advertiser);
				}
			}

			// These three use get* accessors, so they are required: a missing key throws
			// JSONException and no configuration is built.
			maxPointsPerReward = configJ.getInt(KEY_MAX_POINTS_PER_REWARD);
			serverRewardsEnabled = configJ.getBoolean(KEY_SERVER_REWARDS_ENABLED);
			localAsyncRewardsEnabled = configJ.getBoolean(KEY_LOC_ASYNC_REWARDS_ENABLED);
			//reward strategies
			JSONArray strategiesJ = null;
			// A missing or non-array value is logged, and then the list is replaced by an empty
			// one below. In the loop, each element is matched to an enum constant by name and
			// unknown names are skipped; for example, ["LOCAL_SYNC","FOO"] gives [LOCAL_SYNC].
			try {
				strategiesJ = configJ.getJSONArray(KEY_REWARD_STRATEGIES);
			} catch (Exception ex) {
				Logger.debug(TAG, "Failed to parse reward strategies");
			}
			if (strategiesJ != null) {
				for (int i = 0; i < strategiesJ.length(); i++) {
					try {
						rewardStrategies.add(RewardStrategy.valueOf(strategiesJ.get(i).toString()));
					} catch (Exception ex) {
						Logger.debug(TAG, "Failed to parse reward strategy:{0}", strategiesJ.get(i).toString());
					}
				}
			} else {
				rewardStrategies = new ArrayList<RewardStrategy>(0);
			}
			// optString returns an empty string for a missing key, so the empty check is what
			// leaves startUri null when the key is absent.
			String s = configJ.optString(KEY_START_URI);
			if (s != null && !s.isEmpty()) {
				startUri = Uri.parse(configJ.getString(KEY_START_URI));
			}
			// optInt and optBoolean do not throw; missing values become 0 and false.
			try {
				rewardingSvcTimeout = configJ.optInt(KEY_REWARDING_SVC_TIMEOUT);
				rewardingSvcNotificationsEnabled = configJ
						.optBoolean(KEY_REWARDING_SVC_NOTIFICATIONS);
			} catch (Exception ex) {
				Logger.debug("Publisher configuration", "Failed to parse service parameters");
			}
			// optJSONObject returns null when the key is absent. NotificationAssets then fails on
			// that null, the exception is caught, and notificationAssets stays null.
			try {
				notificationAssets = new NotificationAssets(configJ
						.optJSONObject(KEY_REWARD_NOTIFICATION_ASSETS));
			} catch (Exception ex) {
				Logger.debug("Publisher configuration", "Failed to parse notification assets");
			}
			// Unlike the notification assets, any failure here falls back to an empty object, so
			// when enabled bannerNotificationConfig is never null and all its defaults apply.
			try {
				bannerNotificationConfig = new BannerNotificationConfig(configJ
						.optJSONObject(KEY_BANNER_NOTIFICATION));
			} catch (Exception ex) {
				Logger.debug("Banner notif. config.", "Failed to parse banner notification config");
				bannerNotificationConfig = new BannerNotificationConfig(new JSONObject());
			}
			// In seconds; 30 when the key is missing.
			notificationTimeout = configJ.optInt(KEY_REWARD_NOTIFICATION_TIMEOUT, 30); //seconds, 30 by default
			// AdvertisersQuery accepts null and then reports itself disabled with null lists.
			advertisersQuery = new AdvertisersQuery(configJ.optJSONObject(KEY_QUERY_ADVERTISERS));
			conversionTracking = configJ.optBoolean(KEY_CONVERSION_TRACKING, false);
			rewardingSvcTasksEnabled = configJ.optBoolean(KEY_REWARDING_SVC_TASKS_ENABLED, false);
			// For example, a configuration timestamp of 1,000,500 and a fetch timestamp of
			// 1,000,000 give an offset of 500, in whatever unit the two timestamps share.
			tsOffset = getConfigurationTimestamp() - fetchTimestamp;
			disableGW = configJ.optBoolean(KEY_DISABLE_GAME_WALL, false);
			allowApkMarketUri = configJ.optBoolean(KEY_ALLOW_APK_MARKET_URI, false);
			// Needs both an enabled query and SESSIONS among its details. An enabled query always
			// has a non-null details list, so contains is only reached on a real list.
			sessionTracking = advertisersQuery.isEnabled() && advertisersQuery.getDetails()
					.contains(AdvertisersQuery.QueryAdvertiserFields.SESSIONS);
			showUserRatings = configJ.optBoolean(KEY_SHOW_USER_RATINGS, false);
			reportingId = configJ.optString(KEY_REPORTING_ID, "");
			reportingIdTs = configJ.optLong(KEY_REPORTING_ID_TS, 0);
			reportingIdChanged = configJ.optBoolean(KEY_REPORTING_ID_CHANGED, false);
			// The default is 60*60*24 = 86,400 seconds, stored as 86,400,000 ms. A value of 120
			// gives 120,000 ms.
			rewardingFailedEventRetryInterval =
					configJ.optLong(KEY_REWARDING_FAILED_EVENT_RETRY_INTERVAL, 60*60*24)*1000;
			clickResolveEnabled = configJ.optBoolean(KEY_CLICK_RESOLVE_ENABLED, true);
			appMetricsConfig = new AppMetricsConfig(configJ.optJSONObject(KEY_APP_METRICS_CONFIG));
			frequencyCappingConfiguration = new FrequencyCappingConfiguration(configJ
					.optJSONObject(KEY_FREQUENCY_CAP_CONFIG));
			// Falls back to the banner's enabled flag, so this line must stay after the banner
			// config is built; thanks to the fallback above, that config is never null here.
			pendingNBR = configJ.optBoolean(KEY_PENDING_NBR_ENABLED, bannerNotificationConfig.isEnabled());
			// Only values that are JSON objects become ad units; others are skipped silently.
			// Every unit receives the same global video prequal object, which may be null.
			JSONObject adUnitsJ = configJ.optJSONObject(KEY_ADUNITS_CONFIG);
			if (adUnitsJ != null && adUnitsJ.length() > 0) {
				Iterator<String> keys = adUnitsJ.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					JSONObject val = adUnitsJ.optJSONObject(key);
					if (val != null) {
						adUnitsConfig
								.put(key, new AdUnitConfig(val, isHttpFallbackUrlEnabled,
								configJ.optJSONObject(KEY_VIDEO_PREQUAL_GLOBAL_CONFIG)));
					}
				}
			}
			// Adds a default video unit with no offers under "VIDEO_AD_TEST" unless the server
			// already sent a unit with that key, in which case the server's entry is kept.
			if (!adUnitsConfig.containsKey("VIDEO_AD_TEST")) {
				adUnitsConfig.put("VIDEO_AD_TEST", new AdUnitConfig(AdUnit.AdUnitType.VIDEO));
			}
			sessionMinTimeoutSeconds = configJ.optInt(KEY_SESSION_MIN_TIMEOUT_SECONDS, 30);
			reengageConfig = new ReengageConfig(configJ.optJSONObject(KEY_REENGAGE_CONFIG));
			customNotificationsMargin = configJ.optInt(KEY_CUSTOM_NOTIFICATIONS_OFFSET, 10);
		    extCrossPromoEnabled = configJ.optBoolean(KEY_EXT_PROMO_ENABLED, false);

		} else {
			// Only the three sub-configs without initializers are built here, from null.
			// notificationAssets, bannerNotificationConfig and advertisersQuery stay null, so
			// callers of their getters must handle null on a disabled configuration.
			Logger.debug(TAG, "Publisher is disabled: {0}", getDisabledReason());
			appMetricsConfig = new AppMetricsConfig(null);
			frequencyCappingConfiguration = new FrequencyCappingConfiguration(null);
			reengageConfig = new ReengageConfig(null);
		}

		// fill the final/immutable fields

		this.disabledAdvertisers = disabledAdvertisers;
		this.expiredAdvertisers = expiredAdvertisers;
		this.installedAdvertisers = installedAdvertisers;
		this.maxPointsPerReward = maxPointsPerReward;
		this.exchangeRate = exchangeRate;
		this.serverRewardsEnabled = serverRewardsEnabled;
		this.localAsyncRewardsEnabled = localAsyncRewardsEnabled;
		this.rewardStrategies = rewardStrategies;
		this.startUri = startUri;
		this.rewardingSvcTimeout = rewardingSvcTimeout;
		this.rewardingSvcNotificationsEnabled = rewardingSvcNotificationsEnabled;
		this.notificationAssets = notificationAssets;
		this.notificationTimeout = notificationTimeout;
		this.advertisersQuery = advertisersQuery;
		this.conversionTrackingEnabled = conversionTracking;
		this.rewardingSvcTasksEnabled = rewardingSvcTasksEnabled;
		this.tsOffset = tsOffset;
		this.disableGameWall = disableGW;
		this.allowApkMarketUri = allowApkMarketUri;
		this.sessionTrackingEnabled = sessionTracking;
		this.showUserRatings = showUserRatings;
		this.reportingId = reportingId;
		this.reportingIdTs = reportingIdTs;
		this.reportingIdChanged = reportingIdChanged;
		this.rewardingFailedEventRetryInterval = rewardingFailedEventRetryInterval;
		this.clickResolveEnabled = clickResolveEnabled;
		this.bannerNotificationConfig = bannerNotificationConfig;
		this.appMetricsConfig = appMetricsConfig;
		this.frequencyCappingConfiguration = frequencyCappingConfiguration;
		this.pendingNBREnabled = pendingNBR;
		this.adUnitsConfig = adUnitsConfig;
		this.sessionMinTimeoutSeconds = sessionMinTimeoutSeconds;
		this.reengageConfig = reengageConfig;
		this.customNotificationsMargin = customNotificationsMargin;
        this.extCrossPromoEnabled = extCrossPromoEnabled;
	}


	public boolean isAllowApkMarketUri() {
		return allowApkMarketUri;
	}

	public boolean isDisableGameWall() {
		return disableGameWall;
	}

	/**
	 * Returns the live JSON object, including any advertisers appended by
	 * addInstalledAdvertiserConfiguration.
	 */
	public JSONObject getConfigJOr() {
		return configJOr;
	}

	/**
	 * The internal HashSet; it is empty when the key is missing or the configuration is disabled.
	 */
	public Set<String> getDisabledAdvertisers() {
		return disabledAdvertisers;
	}

	public List<Advertiser> getExpiredAdvertisers() {
		return expiredAdvertisers;
	}

	public List<Advertiser> getInstalledAdvertisers() {
		return installedAdvertisers;
	}

	public int getMaxPointsPerReward() {
		return maxPointsPerReward;
	}

	public float getExchangeRate() {
		return exchangeRate;
	}

	public boolean isServerRewardsEnabled() {
		return serverRewardsEnabled;
	}

	public boolean isLocalAsyncRewardsEnabled() {
		return localAsyncRewardsEnabled;
	}

	/**
	 * Checks the list parsed from "rewardStrategies"; always false when that key was missing or
	 * unparsable, or when disabled.
	 */
	public boolean isRewardStrategySupported(RewardStrategy rs) {
		return rewardStrategies.contains(rs);
	}

	public Uri getStartUri() {
		return startUri;
	}

	public int getRewardingSvcTimeout() {
		return rewardingSvcTimeout;
	}

	public boolean isRewardingSvcNotificationsEnabled() {
		return rewardingSvcNotificationsEnabled;
	}

	public NotificationAssets getNotificationAssets() {
		return notificationAssets;
	}

	public int getNotificationTimeout() {
		return notificationTimeout;
	}

	public AdvertisersQuery getAdvertisersQuery() {
		return advertisersQuery;
	}

	public boolean isConversionTrackingEnabled() {
		return conversionTrackingEnabled;
	}

	public boolean isRewardingSvcTasksEnabled() {
		return rewardingSvcTasksEnabled;
	}

	/**
	 * Configuration timestamp minus fetch timestamp as computed in the constructor.
	 */
	public long getTsOffset() {
		return tsOffset;
	}

	public boolean isSessionTrackingEnabled() {
		return sessionTrackingEnabled;
	}

	public boolean isShowUserRatings() {
		return showUserRatings;
	}

	@Override
	public String getReportingId() {
		return reportingId;
	}

	public long getReportingIdTs() {
		return reportingIdTs;
	}

	public boolean isReportingIdChanged() {
		return reportingIdChanged;
	}

	/**
	 * In milliseconds; zero when the configuration is disabled.
	 */
	public long getRewardingFailedEventRetryInterval() {
		return rewardingFailedEventRetryInterval;
	}

	public boolean isClickResolveEnabled() {
		return clickResolveEnabled;
	}

	public BannerNotificationConfig getBannerNotificationConfig() {
		return bannerNotificationConfig;
	}

	public AppMetricsConfig getAppMetricsConfig() {
		return appMetricsConfig;
	}

	public FrequencyCappingConfiguration getFrequencyCappingConfiguration() {
		return frequencyCappingConfiguration;
	}

	/**
	 * Keeps the parsed list and the stored JSON in step: the Advertiser goes into
	 * installedAdvertisers and its raw JSON into the "installedAdvertisers" array. The array is
	 * created and attached on first use. There is no duplicate check, so adding the same
	 * advertiser twice stores it twice in both places.
	 */
	public void addInstalledAdvertiserConfiguration(Advertiser advertiser, JSONObject advConfigJ) {
		installedAdvertisers.add(advertiser);
		JSONArray advertisersJ = configJOr.optJSONArray(KEY_INSTALLED_ADVERTISERS);
		if (advertisersJ == null) {
			advertisersJ = new JSONArray();
			try {
				configJOr.put(KEY_INSTALLED_ADVERTISERS, advertisersJ);
			} catch (Exception ex) {
				Logger.debug(TAG, ex, "Failed to add advertiser configuration");
			}
		}
		advertisersJ.put(advConfigJ);
	}

	public boolean isPendingNBREnabled() {
		return pendingNBREnabled;
	}

	/**
	 * The internal map; changes made by callers are visible to every holder of this configuration.
	 */
	public Map<String, AdUnitConfig> getAdUnitsConfig() {
		return adUnitsConfig;
	}

	public int getSessionMinTimeoutSeconds() {
		return sessionMinTimeoutSeconds;
	}

	public ReengageConfig getReengageConfig() {
		return reengageConfig;
	}

	public int getCustomNotificationsMargin() {
		return customNotificationsMargin;
	}

	public boolean isExtCrossPromoEnabled() {
		return extCrossPromoEnabled;
	}

	@Override
	public String toString() {
		return "PublisherConfiguration [disabledAdvertisers=" + disabledAdvertisers +
				", expiredAdvertisers=" + expiredAdvertisers +
				", installedAdvertisers=" + installedAdvertisers + ", maxPointsPerReward=" +
				maxPointsPerReward + ", exchangeRate=" + exchangeRate + ", getFetchTimestamp()=" +
				getFetchTimestamp() + ", isEnabled()=" + isEnabled() +
				", getConfigurationTimestamp()=" + getConfigurationTimestamp() +
				", getRefreshIntervalSeconds()=" + getRefreshIntervalSeconds() +
				", getActiveEventGroups()=" + getActiveEventGroups() +
				", isServerRewardsEnabled()=" + isServerRewardsEnabled() +
				", isLocalAsyncRewardsEnabled()=" + isLocalAsyncRewardsEnabled() +
				", rewardStrategies=" + rewardStrategies + ", startUri=" + startUri +
				", rewardingSvcTimeout=" + rewardingSvcTimeout +
				", rewardingSvcNotificationsEnabled=" + rewardingSvcNotificationsEnabled +
				", notificationAssets=" + notificationAssets + ", notificationTimeout=" +
				notificationTimeout + ", advertisersQuery" + advertisersQuery +
				", conversionTrackingEnabled" + conversionTrackingEnabled +
				", rewardingSvcTasksEnabled" + rewardingSvcTasksEnabled + ", tsOffset" + tsOffset +
				", disableGameWall" + disableGameWall + ", allowApkMarketUri" + allowApkMarketUri +
				", sessionTrackingEnabled" + sessionTrackingEnabled + ", showUserRatings" +
				showUserRatings + ", reportingId" + reportingId + ", reportingIdTs" + reportingIdTs +
				", reportingIdChanged" + reportingIdChanged + ", rewardingFailedEventRetryInterval" +
				rewardingFailedEventRetryInterval + ", clickResolveEnabled" + clickResolveEnabled +
				", bannerNotificationConfig=" + bannerNotificationConfig + ", appMetricsConfig=" +
                appMetricsConfig +", frequencyCappingConfiguration=" +
                frequencyCappingConfiguration + ", adUnitsConfig=" + adUnitsConfig +
				", reengageConfig=" + reengageConfig + ", extCrossPromoEnabled=" +
                extCrossPromoEnabled +"]";
	}



	/**
	 * Localized texts and display assets for reward notifications. Titles, short titles and texts
	 * are each a map from language code to string.
	 */
	public static class NotificationAssets {
		private final static String KEY_TITLE = "title";
		private final static String KEY_SHORT_TITLE = "shortTitle";
		private final static String KEY_TEXT = "text";
		private final static String KEY_SOUND = "sound";
		private final static String KEY_ICON = "icon";
		private final static String KEY_SMALL_ICON = "smallIcon";
		private final static String KEY_COLOR = "color";

		private final Map<String, String> l10nTitles;
		private final Map<String, String> l10nShortTitles;
		private final Map<String, String> l10nTexts;
		private final String sound;
		private final String icon;
		private final String smallIcon;
		private final String color;

		/**
		 * The argument must not be null; the first optJSONObject call would fail on it, which the
		 * outer constructor catches.
		 */
		public NotificationAssets(JSONObject assetsJ) throws JSONException {
			JSONObject l10nTitlesJ = assetsJ.optJSONObject(KEY_TITLE);
			l10nTitles = Utils.convertToStringMap(l10nTitlesJ);

			JSONObject l10nShortTitlesJ = assetsJ.optJSONObject(KEY_SHORT_TITLE);
			l10nShortTitles = Utils.convertToStringMap(l10nShortTitlesJ);

			JSONObject l10nTextsJ = assetsJ.optJSONObject(KEY_TEXT);
			l10nTexts = Utils.convertToStringMap(l10nTextsJ);

			// Missing scalar assets become empty strings, not null.
			sound = assetsJ.optString(KEY_SOUND, "");
			icon = assetsJ.optString(KEY_ICON, "");
			smallIcon = assetsJ.optString(KEY_SMALL_ICON, "");
			color = assetsJ.optString(KEY_COLOR, "");
		}

		public Map<String, String> getL10nTitles() {
			return l10nTitles;
		}

		public Map<String, String> getL10nShortTitles() {
			return l10nShortTitles;
		}

		public Map<String, String> getL10nTexts() {
			return l10nTexts;
		}

		public String getSound() {
			return sound;
		}

		public String getIcon() {
			return icon;
		}

		public String getSmallIcon() {
			return smallIcon;
		}

		public String getColor() {
			return color;
		}

		@Override
		public String toString() {
			return "NotificationAssets [l10nTitles=" + l10nTitles + ", l10nShortTitles=" +
					l10nShortTitles + ", l10nTexts=" + l10nTexts + ", sound=" + sound + ", icon=" +
					icon + ", smallIcon=" + smallIcon + ", color=" + color + "]";
		}

		/**
		 * Looks up the current language from Utils.getLanguageCode(), then "en", then falls back
		 * to "". For example, with {"en":"Hi","de":"Hallo"} and current language "fr", it returns
		 * "Hi"; a null map gives "".
		 */
		public String getLocalizedAsset(Map<String, String> assets) {
			String asset;
			if (assets == null) {
				asset = "";
			} else {
				//get current language asset value
				asset = assets.get(Utils.getLanguageCode());
				if (asset == null) {
					//get from english translation
					asset = assets.get("en");
					if (asset == null) {
						asset = "";
					}
				}
			}
			return asset;
		}
	}

	/**
	 * Describes which installed advertisers to query and which details to collect. A null input,
	 * or a details list that is missing or empty, leaves the query disabled.
	 */
	public static class AdvertisersQuery {
		public enum QueryAdvertiserFields {STATE, SESSIONS};
		private final List<String> advertisers;
		private final List<String> blackList;
		private final List<QueryAdvertiserFields> details;
		private final boolean enabled;
		private final long refreshIntervalSeconds;
		private final int minSessionLength;

		public AdvertisersQuery(JSONObject queryJ) throws JSONException {
			// With no JSON, all lists are null and the numbers are zero.
			if (queryJ == null) {
				advertisers = null;
				details = null;
				enabled = false;
				refreshIntervalSeconds = 0;
				minSessionLength = 0;
				blackList = null;
			} else {
				advertisers = Utils.convertToStrings(queryJ, "advertisers");
				// When "blackList" is absent, a default list of three package names is used
				// instead; an empty list sent by the server is kept as empty.
				List<String> _blackList = Utils.convertToStrings(queryJ, "blackList");
				if(_blackList == null) {
					_blackList = new ArrayList<String>();
					_blackList.add("com.android");
					_blackList.add("com.google.android.googlequicksearchbox");
					_blackList.add("com.google.android.gms");
				}
				// The default is 21,600 seconds; unlike the session length below, it stays in
				// seconds.
				refreshIntervalSeconds =
						queryJ.optLong("refreshIntervalSeconds", 21600L);
				blackList = _blackList;
				// Seconds to milliseconds: the default 15 becomes 15,000.
				minSessionLength = queryJ.optInt("minSessionLengthSeconds", 15) * 1000;

				// The query is enabled whenever the details list is non-empty, even if every entry
				// is unknown. For example, ["FOO"] gives an empty details list with enabled true,
				// which makes session tracking false.
				List<String> detailsStr = Utils.convertToStrings(queryJ, "details");
				if (detailsStr != null && !detailsStr.isEmpty()) {
					details = new ArrayList<QueryAdvertiserFields>();
					for (int i = 0; i < detailsStr.size(); i++) {
						try {
							details.add(QueryAdvertiserFields.valueOf(detailsStr.get(i).toString()));
						} catch (Exception ex) {
							Logger.debug(TAG, "Failed to parse query field:{0}", detailsStr.get(i).toString());
						}
					}
					enabled = true;
				} else {
					details = null;
					enabled = false;
				}
			}
		}

		@Override
		public String toString() {
			return "AdvertisersQuery =" +
					", enabled=" + enabled + ", advertisers=" + advertisers + ", details=" +
					details + "]";
		}

		public List<String> getAdvertisers() {
			return advertisers;
		}

		public List<QueryAdvertiserFields> getDetails() {
			return details;
		}

		public boolean isEnabled() {
			return enabled;
		}
		public long getRefreshIntervalSeconds() {
			return refreshIntervalSeconds;
		}

		public int getMinSessionLength() {
			return minSessionLength;
		}

		public List<String> getBlackList() {
			return blackList;
		}
	}

	/**
	 * One offer as sent by the server. Parsing throws for a missing id, name or assets object, a
	 * missing or malformed click URL on a visible offer, a click URL that is not http or https, or
	 * an unknown offer type.
	 */
	public static class Advertiser {
		private final static String KEY_ID = "applicationId";
		private final static String KEY_NAME = "name";
		private final static String KEY_SHORT_NAME = "shortName";
		private final static String KEY_DESCRIPTION = "description";
		private final static String KEY_PRIORITY = "priority";
		private final static String KEY_ASSETS = "assets";
		private final static String KEY_CLICK_URL = "clickUrl";
		private final static String KEY_START_URI = "startURI";
		private final static String KEY_PENDING_INSTALL = "clickOccurred";
		private final static String KEY_CUSTOM_DATA = "customData";
		private final static String KEY_REWARD_STRATEGY = "rewardStrategy";
		private final static String KEY_REWARD_STRATEGIES = "rewardStrategies";
		private final static String KEY_CLICK_REWARD_MAX_VAL = "clickRewardMaxValue";
		private final static String KEY_CLICK_REWARD_MIN_VAL = "clickRewardMinValue";
		private final static String KEY_CLICK_REWARD_MAX_TIME = "clickRewardMaxTimeSecs";
		private final static String KEY_CLICK_REWARD_MIN_TIME = "clickRewardMinTimeSecs";
		private final static String KEY_SHOW_GW_TITLE = "showGameWallTitle";
		private final static String KEY_SVC_REWARD_MAX_VAL = "svcRewardMaxValue";
		private final static String KEY_SVC_REWARD_MIN_VAL = "svcRewardMinValue";
		private final static String KEY_SVC_REWARD_MAX_TIME = "svcRewardMaxTimeSecs";
		private final static String KEY_SVC_REWARD_MIN_TIME = "svcRewardMinTimeSecs";
		private final static String KEY_CAMPAIGN_ID = "campaignId";
		private final static String KEY_SERVING_ID = "servingId";
		private static final String KEY_CLICK_EXPIRATION_TIME = "clickExpirationTime";
		private static final String KEY_VIDEO_PREQUAL_CONFIG = "videoPrequalConfig";
        private static final String KEY_SHOW_VIDEO_BUTTON = "showVideoButton";
        private static final String KEY_VIDEO_URL = "videoUrl";
        private static final String KEY_CREATIVE_URL = "creativeUrl";
        private static final String KEY_VIDEO_REWARD = "videoReward";
		private final static String KEY_USER_RATINGS = "userRatings";
		private final static String KEY_HIDDEN = "hidden";
		private final static String KEY_TEST_MODE = "testMode";
		private final static String KEY_SCORE = "score";
		private static final String KEY_FREQ_CAP_PROB_IMP = "freqCapProbImp";
		private static final String KEY_OFFER_TYPE = "offerType";
		private static final String KEY_FLAG = "flag";
		private static final String KEY_ICON_EFFECT = "iconEffect";

		private final String id;
		private final String name;
		private final String shortName;
		private final String description;
		private final int priority;
		private final AdvertiserAssets assets;
		private final boolean hidden;
		private final URL clickUrl;
		private final Uri startUri;
		private final boolean pendingInstall;
		private final String customData;
		private final RewardStrategy rewardStrategy;
		private final List<RewardStrategy> rewardStrategies;
		private final int clickRewardMaxValue;
		private final int clickRewardMinValue;
		private final int clickRewardMaxTime;
		private final int clickRewardMinTime;
		private final boolean showGWTitle;
		private final int svcRewardMaxValue;
		private final int svcRewardMinValue;
		private final int svcRewardMaxTime;
		private final int svcRewardMinTime;
		private final long campaignId;
		private final String servingId;
		private final long clickExpirationTime;
        private final boolean showVideoButton;
        private final String videoUrl;
        private final String creativeUrl;
        private final int videoReward;
		private final double userRatings;
		private final double score;
		private final List<Double> freqCapProbImp;
		private final FrequencyCappingConfiguration.OfferType offerType;
		private final String flag;
		private final String iconEffect;

		public Advertiser(JSONObject advertiserJ,
				boolean isHttpFallbackUrlEnabled) throws
				JSONException,
				MalformedURLException {
			// Required keys: getString and getJSONObject throw JSONException when they are absent.
			id = advertiserJ.getString(KEY_ID);
			name = advertiserJ.getString(KEY_NAME);
			shortName = advertiserJ.optString(KEY_SHORT_NAME);
			description = advertiserJ.optString(KEY_DESCRIPTION);
			priority = advertiserJ.optInt(KEY_PRIORITY);
			assets = new AdvertiserAssets(advertiserJ.getJSONObject(KEY_ASSETS),
					isHttpFallbackUrlEnabled);
			hidden = advertiserJ.optBoolean(KEY_HIDDEN, false);
			// Hidden offers need no click URL, and the scheme check below is skipped for them. For
			// visible offers a missing key yields an empty string, and new URL("") throws
			// MalformedURLException.
			if (hidden) {
				clickUrl = null;
			} else {
				clickUrl = new URL(advertiserJ.optString(KEY_CLICK_URL));
			}
			String s = advertiserJ.optString(KEY_START_URI);
			if (s != null && !s.isEmpty()) {
				startUri = Uri.parse(s);
			} else {
				startUri = null;
			}
			pendingInstall = advertiserJ.optBoolean(KEY_PENDING_INSTALL);
			customData = advertiserJ.optString(KEY_CUSTOM_DATA);
			// Defaults to LOCAL_SYNC when the key is absent or its value is not an enum name; only
			// the failure case is logged.
			RewardStrategy tmpRS = RewardStrategy.LOCAL_SYNC;
			try {
				if (advertiserJ.has(KEY_REWARD_STRATEGY)) {
					tmpRS = RewardStrategy
							.valueOf(advertiserJ.optString(KEY_REWARD_STRATEGY));
				}
			} catch (Exception ex) {
				Logger.debug(TAG, "Failed to parse reward strategy:{0}", advertiserJ.getString(KEY_REWARD_STRATEGY));
			}
			rewardStrategy = tmpRS;
			// Separate from the single rewardStrategy above. It is filled from the
			// "rewardStrategies" array, skipping unknown names, and stays empty when the array is
			// missing.
			rewardStrategies = new ArrayList<RewardStrategy>(4);
			JSONArray strategiesJ = null;
			try {
				strategiesJ = advertiserJ.getJSONArray(KEY_REWARD_STRATEGIES);
			} catch (Exception ex) {
				Logger.debug(TAG, "Failed to parse reward strategies");
			}
			if (strategiesJ != null) {
				for (int i = 0; i < strategiesJ.length(); i++) {
					try {
						rewardStrategies.add(RewardStrategy
								.valueOf(strategiesJ.get(i).toString()));
					} catch (Exception ex) {
						Logger.debug(TAG, "Failed to parse reward strategy:{0}", strategiesJ.get(i).toString());
					}
				}
			}
			int cRewardMaxValue = 0;
			int cRewardMinValue = 0;
			int cRewardMaxTime = 0;
			int cRewardMinTime = 0;
			try {
				cRewardMaxValue = advertiserJ.optInt(KEY_CLICK_REWARD_MAX_VAL);
				cRewardMinValue = advertiserJ.optInt(KEY_CLICK_REWARD_MIN_VAL);
				// Times are sent in seconds and stored in milliseconds: 5 becomes 5,000. Missing
				// values stay 0.
				cRewardMaxTime = advertiserJ.optInt(KEY_CLICK_REWARD_MAX_TIME) * 1000;
				cRewardMinTime = advertiserJ.optInt(KEY_CLICK_REWARD_MIN_TIME) * 1000;
			} catch (Exception ex) {
				Logger.debug(TAG, "Failed to parse click reward parameters");
			}
			clickRewardMaxValue = cRewardMaxValue;
			clickRewardMinValue = cRewardMinValue;
			clickRewardMaxTime = cRewardMaxTime;
			clickRewardMinTime = cRewardMinTime;

			showGWTitle = advertiserJ.optBoolean(KEY_SHOW_GW_TITLE, true);
			int sRewardMaxValue = 0;
			int sRewardMinValue = 0;
			int sRewardMaxTime = 0;
			int sRewardMinTime = 0;
			try {
				sRewardMaxValue = advertiserJ.optInt(KEY_SVC_REWARD_MAX_VAL);
				sRewardMinValue = advertiserJ.optInt(KEY_SVC_REWARD_MIN_VAL);
				// Same seconds-to-milliseconds conversion as the click reward times.
				sRewardMaxTime = advertiserJ.optInt(KEY_SVC_REWARD_MAX_TIME) * 1000;
				sRewardMinTime = advertiserJ.optInt(KEY_SVC_REWARD_MIN_TIME) * 1000;
			} catch (Exception ex) {
				Logger.debug(TAG, "Failed to parse service reward parameters");
			}
			svcRewardMaxValue = sRewardMaxValue;
			svcRewardMinValue = sRewardMinValue;
			svcRewardMaxTime = sRewardMaxTime;
			svcRewardMinTime = sRewardMinTime;
			campaignId = advertiserJ.optLong(KEY_CAMPAIGN_ID, 0);
			// only http and https click URLs are accepted
			if (clickUrl != null) {
				String scheme = clickUrl.getProtocol();
				if (!"http".equals(scheme) && !"https".equals(scheme)) {
					throw new IllegalArgumentException("Unknown scheme '" + scheme
							+ "' in clickUrl=" + clickUrl);
				}
			}
			servingId = advertiserJ.optString(KEY_SERVING_ID, "");
			clickExpirationTime = advertiserJ.optLong(KEY_CLICK_EXPIRATION_TIME, 0);
			// When this object is absent, the button is hidden, both URLs are null and the reward
			// is 0. When it is present but a URL key is missing, that URL is an empty string.
			JSONObject VideoPrequalConfig = advertiserJ.optJSONObject(KEY_VIDEO_PREQUAL_CONFIG);
			if (VideoPrequalConfig != null) {
                showVideoButton = VideoPrequalConfig.optBoolean(KEY_SHOW_VIDEO_BUTTON, false);
                videoUrl = VideoPrequalConfig.optString(KEY_VIDEO_URL);
                creativeUrl = VideoPrequalConfig.optString(KEY_CREATIVE_URL);
				videoReward = VideoPrequalConfig.optInt(KEY_VIDEO_REWARD);
			} else {
				showVideoButton = false;
				videoUrl = null;
                creativeUrl = null;
				videoReward = 0;
			}
			// Positive ratings are rounded to half steps using the gap to the next whole number.
			// For 3.1 the gap to 4 is 0.9, so the result is 3.0; for 3.4 the gap is 0.6, giving
			// 3.5; for 3.8 the gap is 0.2, giving 4.0. A missing rating stays -1.
			double ratingsVal = advertiserJ.optDouble(KEY_USER_RATINGS, -1);
			if (ratingsVal > 0) {
				// round to half steps
				double tmpVal = Math.ceil(ratingsVal);
				if ((tmpVal - ratingsVal) > 0.8) {
					ratingsVal = tmpVal - 1;
				} else if (tmpVal - ratingsVal > 0.3) {
					ratingsVal = tmpVal - 0.5;
				} else {
					ratingsVal = tmpVal;
				}
			}

			userRatings = ratingsVal;
			score = advertiserJ.optDouble(KEY_SCORE, 0d);
			// An unreadable element stops the loop, so the values before it are kept and the rest
			// are dropped.
			freqCapProbImp = new ArrayList<Double>(10);
			if (advertiserJ.has(KEY_FREQ_CAP_PROB_IMP)) {
				try {
					JSONArray probImps = advertiserJ.getJSONArray(KEY_FREQ_CAP_PROB_IMP);
					for (int i = 0; i < probImps.length(); i++) {
						freqCapProbImp.add(probImps.getDouble(i));
					}
				} catch (Exception ex) {
					Logger.debug(TAG, ex, "Failed to parse freqCapProbImp");
				}
			}
			// valueOf throws IllegalArgumentException for a name that is not an OfferType
			// constant; "REGULAR" is used only when the key is missing.
			offerType = FrequencyCappingConfiguration.OfferType
					.valueOf(advertiserJ.optString(KEY_OFFER_TYPE, "REGULAR"));
			flag = advertiserJ.optString(KEY_FLAG);
			iconEffect = advertiserJ.optString(KEY_ICON_EFFECT);
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getShortName() {
			return shortName;
		}

		public String getDescription() {
			return description;
		}

		public int getPriority() {
			return priority;
		}

		public AdvertiserAssets getAssets() {
			return assets;
		}

		public URL getClickUrl() {
			return clickUrl;
		}

		public Uri getStartUri() {
			return startUri;
		}

		public boolean isPendingInstall() {
			return pendingInstall;
		}

		public String getCustomData() {
			return customData;
		}

		public RewardStrategy getRewardStrategy() {
			return rewardStrategy;
		}

		public boolean isRewardStrategySupported(RewardStrategy rs) {
			return rewardStrategies.contains(rs);
		}

		/**
		 * True as soon as one requested strategy is in this offer's list; an empty argument gives
		 * false.
		 */
		public boolean isAnyRewardStrategySupported(List<RewardStrategy> rs) {
			boolean found = false;
			for (RewardStrategy rewardStrategy : rs) {
				if (rewardStrategies.contains(rewardStrategy)) {
					found = true;
					break;
				}
			}
			return found;
		}

		public int getClickRewardMaxValue() {
			return clickRewardMaxValue;
		}

		public int getClickRewardMinValue() {
			return clickRewardMinValue;
		}

		public int getClickRewardMaxTime() {
			return clickRewardMaxTime;
		}

		public int getClickRewardMinTime() {
			return clickRewardMinTime;
		}

		public boolean isShowGWTitle() {
			return showGWTitle;
		}

		public int getSvcRewardMaxValue() {
			return svcRewardMaxValue;
		}

		public int getSvcRewardMinValue() {
			return svcRewardMinValue;
		}

		public int getSvcRewardMaxTime() {
			return svcRewardMaxTime;
		}

		public int getSvcRewardMinTime() {
			return svcRewardMinTime;
		}

		public String getServingId() {
			return servingId;
		}

		public long getCampaignId() {
			return campaignId;
		}

		public long getClickExpirationTime() {
			return clickExpirationTime;
		}

		public int getVideoReward() {
			return videoReward;
		}

        public String getCreativeUrl() {
            return creativeUrl;
        }

		public String getVideoUrl() {
            return videoUrl;
        }

        public boolean showVideoButton() {
            return showVideoButton;
        }

		/**
		 * Half-step rounded rating, or -1 when none was sent.
		 */
		public double getUserRatings() {
			return userRatings;
		}

		public boolean isHidden() {
			return hidden;
		}

		public double getScore() {
			return score;
		}

		public List<Double> getFreqCapProbImp() {
			return freqCapProbImp;
		}

		public FrequencyCappingConfiguration.OfferType getOfferType() {
			return offerType;
		}

		public String getFlag() {
			return flag;
		}

		public String getIconEffect() {
			return iconEffect;
		}

		@Override
		public String toString() {
			return "Advertiser [id=" + id + ", name=" + name + ", shortName=" + shortName +
					", description=" + description + ", priority=" + priority + ", assets=" +
					assets + ", clickUrl=" + clickUrl + ", startUri=" + startUri +
					", pendingInstall=" + pendingInstall + ", customData=" + customData +
					", rewardStrategy=" + rewardStrategy + ", rewardStrategies=" + rewardStrategies
					+
					", getClickRewardMaxValue=" + getClickRewardMaxValue() +
					", getClickRewardMinValue=" + getClickRewardMinValue() +
					", getClickRewardMaxTime=" + getClickRewardMaxTime() +
					", getClickRewardMinTime=" + getClickRewardMinTime() + ", isShowGWTitle=" +
					isShowGWTitle() + ", getSvcRewardMaxValue=" + getSvcRewardMaxValue() +
					", getClickRewardMinValue=" + getSvcRewardMinValue() +
					", getClickRewardMaxTime=" + getSvcRewardMaxTime() +
					", getSvcRewardMinTime=" + getSvcRewardMinTime() + ", servingId=" +
					getServingId() + ", campaignId=" + getCampaignId() + ", servingId=" +
					getServingId() + ", clickExpirationTime=" + getClickExpirationTime() +
					", showVideoButton=" + showVideoButton + ", videoUrl=" + videoUrl +
					", creativeUrl=" + creativeUrl + ", videoReward=" + videoReward +
					", userRatings=" + userRatings + ", hidden=" + hidden +
					", score=" + score + ", freqCapProbImp=" + freqCapProbImp +
					", offerType=" + offerType + "]";
		}
	}

	/**
	 * Localized names, short names and descriptions keyed by language code, plus icon URLs keyed
	 * as in the "iconUrl" object.
	 */
	public static class AdvertiserAssets {
		private final static String KEY_NAMES = "name";
		private final static String KEY_SHORT_NAMES = "shortName";
		private final static String KEY_ICON_URLS = "iconUrl";
		private final static String KEY_DESCRIPTIONS = "description";

		private final Map<String, String> l10nNames;
		private final Map<String, String> l10nShortNames;
		private final Map<String, String> l10nDescriptions;
		private final Map<String, URL> sizeIconUrls;

		public AdvertiserAssets(JSONObject assetsJ,
				boolean isHttpFallbackUrlEnabled) throws JSONException, MalformedURLException {
			JSONObject l10nNamesJ = assetsJ.optJSONObject(KEY_NAMES);
			l10nNames = Utils.convertToStringMap(l10nNamesJ);

			JSONObject l10nShortNamesJ = assetsJ.optJSONObject(KEY_SHORT_NAMES);
			l10nShortNames = Utils.convertToStringMap(l10nShortNamesJ);

			JSONObject l10nDescsJ = assetsJ.optJSONObject(KEY_DESCRIPTIONS);
			l10nDescriptions = Utils.convertToStringMap(l10nDescsJ);

			JSONObject sizeIconUrlsJ = assetsJ.optJSONObject(KEY_ICON_URLS);
			// The map is parsed first and then passed with the fallback flag to
			// correctIconsHostUrl; the same map object is what sizeIconUrls holds.
			sizeIconUrls = Utils.convertToUrlMap(sizeIconUrlsJ);
			correctIconsHostUrl(sizeIconUrls, isHttpFallbackUrlEnabled);
		}

		public Map<String, String> getL10nNames() {
			return l10nNames;
		}

		public Map<String, String> getL10nShortNames() {
			return l10nShortNames;
		}

		public Map<String, String> getL10nDescriptions() {
			return l10nDescriptions;
		}

		public Map<String, URL> getSizeIconUrls() {
			return sizeIconUrls;
		}

		@Override
		public String toString() {
			return "AdvertiserAssets [l10nNames=" + l10nNames + ", l10nShortNames=" +
					l10nShortNames + ", l10nDescriptions=" + l10nDescriptions + ", sizeIconUrls=" +
					sizeIconUrls + "]";
		}
	}

	/**
	 * Timing and count settings for banner notifications. Every duration read in seconds is stored
	 * in milliseconds.
	 */
	public static class BannerNotificationConfig implements NonObfuscatable {
		private final static String KEY_ENABLED = "enabled";
		private final static String KEY_DISPLAY_TIME = "displayTimeSecs";
		private final static String KEY_GW_SESSION_TIMEOUT = "gwSessionReminderTimeoutSecs";
		private static final String KEY_BANNERS_PER_SESSION = "bannersPerSession";
		private final static String KEY_NOTIFICATION_REAPEAT_INTERVAL = "notificationRepeatIntervalSecs";
		private static final String KEY_SESSION_TIMEOUT = "sessionTimeoutSecs";
		private static final String KEY_SESSION_REMINDER_COUNT = "gwSessionReminderCount";
		private static final String KEY_SESSION_REMINDER_FIRST_COUNT = "gwSessionReminderCountFirst";
		private static final String KEY_DISPLAY_TIME_MULTIPLE = "displayTimeSecsMultiple";
		private static final String KEY_NOTIFICATION_SHOW_AGAIN = "notificationShowAgain";
		/**
		 * 60*60*24*3*1000 = 259,200,000 fits in an int before widening to long.
		 */
		private final static long defBannerTimeout = 60 * 60 * 24 * 3 * 1000; //3 days in ms

		private final boolean enabled;
		private final long displayTime;
		private final long gwSessionTimeout;
		@Deprecated
		private final int bannersPerSession;
		private final long notificationRepeatInterval;
		private final long sessionTimeout;
		private final long gwSessionReminderCount;
		private final long gwSessionReminderCountFirst;
		private final long displayTimeSecsMultiple;
		private final boolean notificationShowAgain;

		/**
		 * The argument must be non-null; the outer constructor passes an empty object when parsing
		 * fails, which yields all the defaults below.
		 */
		public BannerNotificationConfig(JSONObject assetsJ) throws JSONException {
			enabled = assetsJ.optBoolean(KEY_ENABLED, false);
			displayTime = assetsJ.optLong(KEY_DISPLAY_TIME, 8) * 1000;
			// The default is turned back to seconds (259,200) so it can share the multiply-by-1000
			// step with a server value.
			gwSessionTimeout = assetsJ.optLong(KEY_GW_SESSION_TIMEOUT, defBannerTimeout / 1000) * 1000;
			bannersPerSession = assetsJ.optInt(KEY_BANNERS_PER_SESSION, 1);
			notificationRepeatInterval =
					assetsJ.optLong(KEY_NOTIFICATION_REAPEAT_INTERVAL, 60 * 60 * 24) * 1000;
			sessionTimeout = assetsJ.optLong(KEY_SESSION_TIMEOUT, 30) * 1000;
			// Both reminder counts are plain numbers and are not scaled.
			gwSessionReminderCount = assetsJ.optLong(KEY_SESSION_REMINDER_COUNT, 5);
			gwSessionReminderCountFirst= assetsJ.optLong(KEY_SESSION_REMINDER_FIRST_COUNT, 2);
			// Scaled to milliseconds like the other times: the default 3 becomes 3,000.
			displayTimeSecsMultiple = assetsJ.optLong(KEY_DISPLAY_TIME_MULTIPLE, 3) * 1000;
			notificationShowAgain = assetsJ.optBoolean(KEY_NOTIFICATION_SHOW_AGAIN, true);
		}

		public boolean isEnabled() {
			return enabled;
		}

		public long getDisplayTime() {
			return displayTime;
		}

		public long getGwSessionTimeout() {
			return gwSessionTimeout;
		}

		@Deprecated
		public int getBannersPerSession() {
			return bannersPerSession;
		}


		public long getNotificationRepeatInterval() {
			return notificationRepeatInterval;
		}

		public long getSessionTimeout() {
			return sessionTimeout;
		}

		public long getDisplayTimeSecsMultiple() {
			return displayTimeSecsMultiple;
		}

		public long getGwSessionReminderCount() {
			return gwSessionReminderCount;
		}

		public long getGwSessionReminderCountFirst() {
			return gwSessionReminderCountFirst;
		}

		public boolean getNotificationShowAgain() {
			return notificationShowAgain;
		}

		@Override
		public String toString() {
			return "BannerNotification [enabled=" + enabled + ", displayTime=" + displayTime +
					", gwSessionTimeout=" + gwSessionTimeout + ", bannersPerSession=" +
					bannersPerSession + ", notificationRepeatInterval=" +
					notificationRepeatInterval + ", sessionTimeout=" + sessionTimeout +
					", gwSessionReminderCount=" + gwSessionReminderCount +
					", gwSessionReminderCountFirst=" + gwSessionReminderCountFirst +
					", displayTimeSecsMultiple=" + displayTimeSecsMultiple +
					", notificationShowAgain=" + notificationShowAgain + "]";
		}
	}

	/**
	 * Settings for monitoring app usage and reporting. A null input gives a fixed set of defaults;
	 * an object gives per-key defaults.
	 */
	public static class AppMetricsConfig {
		private final static String KEY_MONITOR_STATE = "monitorState";
		private final static String KEY_MONITOR_DAY_DELTA = "monitorDaysDelta";
		private final static String KEY_MONITOR_DAY_DELTA_MAX = "monitorDaysDeltaMax";
		private final static String KEY_MONITOR_FREQUENCY = "monitorReportFrequency";
		private final static String KEY_MONITOR_LIMIT = "monitorReportLimit";
		private static final String KEY_MONITOR_SESSION_MAX = "maxSessionLength";
		private static final String KEY_MONITOR_LIST = "monitorListUrl";
		private static final String KEY_MONITOR_LIST_MD5 = "monitorListUrlMD5";
		private static final String KEY_MONITOR_LIST_TS = "monitorListUrlTimestamp";
		private static final String KEY_MONITOR_SESSION_MIN = "minSessionLength";
		private static final String KEY_MONITOR_REENGAGE = "reengageEnabled";
		private static final String KEY_MONITOR_REENGAGE_TH = "reengageThresholdDays";
		public enum MonitorState {DISABLED, ENABLED, CONTEXT_ENABLED};

		private MonitorState monitorState;
		private int monitorDaysDelta;
		private int monitorDaysDeltaMax;
		private int monitorReportFrequency;
		private int monitorReportLimit;
		private long maxSessionLength;
		private String monitorListUrl;
		private String monitorListUrlMD5;
		private long monitorListUrlTimestamp;
		private long minSessionLength;
		private boolean reengageEnabled;
		private int reengageThresholdDays;

		public AppMetricsConfig(JSONObject assetsJ) throws JSONException {
			// The two branches differ slightly: a null input sets the report frequency to 2 and
			// the list timestamp to 1, while an object missing those keys gives 1 and 0.
			if (assetsJ == null) {
				monitorState = MonitorState.DISABLED;
				monitorDaysDelta = 7;
				monitorDaysDeltaMax = 14;
				monitorReportFrequency = 2;
				monitorReportLimit = 40;
				maxSessionLength = 20*1000;
				monitorListUrl = "";
				monitorListUrlMD5 = "";
				monitorListUrlTimestamp = 1;
				minSessionLength = 0;
				reengageEnabled = false;
				reengageThresholdDays = 14;
			} else {
				// An unknown state name makes valueOf throw IllegalArgumentException, which is not
				// caught here.
				monitorState =
						MonitorState.valueOf(assetsJ.optString(KEY_MONITOR_STATE, "DISABLED"));
				monitorDaysDelta = assetsJ.optInt(KEY_MONITOR_DAY_DELTA, 7);
				monitorDaysDeltaMax = assetsJ.optInt(KEY_MONITOR_DAY_DELTA_MAX, 14);
				monitorReportFrequency =
						assetsJ.optInt(KEY_MONITOR_FREQUENCY, 1);
				monitorReportLimit = assetsJ.optInt(KEY_MONITOR_LIMIT, 40);
				// Taken as sent (default 20,000), while minSessionLength below is converted from
				// seconds; for example, 5 becomes 5,000.
				maxSessionLength = assetsJ.optLong(KEY_MONITOR_SESSION_MAX, 20*1000);
				monitorListUrl = assetsJ.optString(KEY_MONITOR_LIST, "");
				// Normalized to lower case, so "AB12" is stored as "ab12".
				monitorListUrlMD5 = assetsJ.optString(KEY_MONITOR_LIST_MD5, "").toLowerCase();
				monitorListUrlTimestamp = assetsJ.optLong(KEY_MONITOR_LIST_TS, 0);
				minSessionLength = assetsJ.optLong(KEY_MONITOR_SESSION_MIN, 0) * 1000;
				reengageEnabled = assetsJ.optBoolean(KEY_MONITOR_REENGAGE, false);
				reengageThresholdDays = assetsJ.optInt(KEY_MONITOR_REENGAGE_TH, 14);
			}
		}

		public MonitorState getMonitorState() {
			return monitorState;
		}

		public int getMonitorDaysDelta() {
			return monitorDaysDelta;
		}

		public int getMonitorDaysDeltaMax() {
			return monitorDaysDeltaMax;
		}

		public int getMonitorReportFrequency() {
			return monitorReportFrequency;
		}

		public int getMonitorReportLimit() {
			return monitorReportLimit;
		}

		public long getMaxSessionLength() {
			return maxSessionLength;
		}

		public String getMonitorListUrl() {
			return monitorListUrl;
		}

		public String getMonitorListUrlMD5() {
			return monitorListUrlMD5;
		}

		public long getMonitorListUrlTimestamp() {
			return monitorListUrlTimestamp;
		}

		public long getMinSessionLength() {
			return minSessionLength;
		}

		public boolean isReengageEnabled() {
			return reengageEnabled;
		}

		public int getReengageThresholdDays() {
			return reengageThresholdDays;
		}

		@Override
		public String toString() {
			String monitorStateStr = "monitorState=" + monitorState;
			String monitorDaysDeltaStr = "monitorDaysDelta=" + monitorDaysDelta;
			String monitorDaysDeltaMaxStr = "monitorDaysDeltaMax=" + monitorDaysDeltaMax;
			String monitorReportFrequencyStr = "monitorReportFrequency=" + monitorReportFrequency;
			String monitorReportLimitStr = "monitorReportLimit=" + monitorReportLimit;
			String maxSessionLengthStr = "maxSessionLength=" + maxSessionLength;
			String monitorListUrlStr = "monitorListUrl=" + monitorListUrl;
			String monitorListUrlMD5Str = "monitorListUrlMD5=" + monitorListUrlMD5;
			String monitorListUrlTsStr = "monitorListUrlTimestamp=" + monitorListUrlTimestamp;
			String minSessionLengthStr = "minSessionLength=" + minSessionLength;
			String reenageEnStr = "reengageEnabled=" + reengageEnabled;
			String reengageThStr = "reengageThresholdDays=" + reengageThresholdDays;

			// The parts are joined without separators.
			return "AppMetricsConfig [" + monitorStateStr + monitorDaysDeltaStr +
					monitorDaysDeltaMaxStr + monitorReportFrequencyStr + monitorReportLimitStr +
					maxSessionLengthStr + monitorListUrlStr + monitorListUrlMD5Str +
					monitorListUrlTsStr + minSessionLengthStr + reenageEnStr + reengageThStr + "]";
		}
	}

	/**
	 * Timing, night-window and amount settings for random re-engagement notifications, plus
	 * localized message texts grouped by an outer key.
	 */
	public static class ReengageConfig {
		private final static String KEY_RE_ENABLED = "randomNotificationsEnabled";
		private final static String KEY_RE_FIRST = "firstNotificationIntervalHours";
		private final static String KEY_RE_LIMIT = "notificationsLimitDays";
		private final static String KEY_RE_NIGHT_START = "nightStartHour";
		private final static String KEY_RE_NIGHT_END = "nightEndHour";
		private final static String KEY_RE_PEEK_HOUR = "peekHour";
		private final static String KEY_RE_PEEK_INTERVAL = "peekHourInterval";
		private final static String KEY_RE_ADJ = "adjustmentFactor";
		private final static String KEY_RE_BASE = "baseAmount";
		private final static String KEY_REENGAGE_NOTIFICATION_ASSETS = "reengageNotificationAssets";

		private boolean enabled;
		private int firstNotificationIntervalHours;
		private int notificationsLimitDays;
		private int nightStartHour;
		private int nightEndHour;
		private int peekHour;
		private int peekHourInterval;
		private double adjustmentFactor;
		private double baseAmount;
		private Map<String, Map<String, String>> l10Messages;

		public ReengageConfig(JSONObject configJ) {
			// With no JSON, the feature is disabled and the messages map is empty, never null.
			if (configJ == null) {
				enabled = false;
				firstNotificationIntervalHours = 24;
				notificationsLimitDays = 30;
				nightStartHour = 23;
				nightEndHour = 9;
				peekHour = 19;
				peekHourInterval = 18;
				adjustmentFactor = .5;
				baseAmount = 33.34;
				l10Messages = new HashMap<String, Map<String, String>>();
			} else {
				enabled = configJ.optBoolean(KEY_RE_ENABLED, false);
				firstNotificationIntervalHours = configJ.optInt(KEY_RE_FIRST, 24);
				notificationsLimitDays = configJ.optInt(KEY_RE_LIMIT, 30);
				nightStartHour = configJ.optInt(KEY_RE_NIGHT_START, 23);
				nightEndHour =configJ.optInt(KEY_RE_NIGHT_END, 9);
				peekHour = configJ.optInt(KEY_RE_PEEK_HOUR, 19);
				peekHourInterval = configJ.optInt(KEY_RE_PEEK_INTERVAL, 18);
				adjustmentFactor = configJ.optDouble(KEY_RE_ADJ, 0.5);
				baseAmount = configJ.optDouble(KEY_RE_BASE, 33.34);

				// Reads reengageNotificationAssets.rewardTextsWithAmount, where each key maps to
				// an object of strings. A JSONException ends parsing silently; entries read before
				// it remain, and the map itself always exists because it is created first.
				try {
					l10Messages = new HashMap<String, Map<String, String>>();
					if (configJ.has(KEY_REENGAGE_NOTIFICATION_ASSETS)) {
						JSONObject assetsJ =
								configJ.getJSONObject(KEY_REENGAGE_NOTIFICATION_ASSETS);
						if (assetsJ.has("rewardTextsWithAmount")) {
							JSONObject textsJ = assetsJ.getJSONObject("rewardTextsWithAmount");
							Iterator<String> i = textsJ.keys();
							while (i.hasNext()) {
								String key = i.next();
								JSONObject notificationJ = textsJ.getJSONObject(key);
								l10Messages.put(key, Utils.convertToStringMap(notificationJ));
							}
						}
					}
				} catch (JSONException jsex) {
				}
			}
		}

		public boolean isEnabled() {
			return enabled;
		}

		public int getFirstNotificationIntervalHours() {
			return firstNotificationIntervalHours;
		}

		public int getNotificationsLimitDays() {
			return notificationsLimitDays;
		}

		public int getNightStartHour() {
			return nightStartHour;
		}

		public int getNightEndHour() {
			return nightEndHour;
		}

		public int getPeekHour() {
			return peekHour;
		}

		public int getPeekHourInterval() {
			return peekHourInterval;
		}

		public double getAdjustmentFactor() {
			return adjustmentFactor;
		}

		public double getBaseAmount() {
			return baseAmount;
		}

		public Map<String, Map<String, String>> getL10Messages() {
			return l10Messages;
		}

		@Override
		public String toString() {
			String enabledStr = "enabled" + enabled;
			String firstNotificationIntervalHoursStr =
					", firstNotificationIntervalHours" + firstNotificationIntervalHours;
			String notificationsLimitDaysStr = ", notificationsLimitDays" + notificationsLimitDays;
			String nightStartHourStr = ", nightStartHour" + nightStartHour;
			String nightEndHourStr = ", nightEndHour" + nightEndHour;
			String peekHourStr = ", peekHour" + peekHour;
			String peekHourIntervalStr = ", peekHourInterval" + peekHourInterval;
			String adjustmentFactorStr = ", adjustmentFactor" + adjustmentFactor;
			String baseAmountStr = ", baseAmount" + baseAmount;

			return "ReengageConfig [" + enabledStr + firstNotificationIntervalHoursStr +
					notificationsLimitDaysStr + nightStartHourStr + nightEndHourStr + peekHourStr +
					peekHourIntervalStr + adjustmentFactorStr + baseAmountStr + "]";
		}
	}

	/**
	 * One ad unit: its type, its offers and a type-specific settings object, which is a
	 * GameWallConfiguration for GW, a VideoAdUnitConfig for VIDEO and null otherwise.
	 */
	public static class AdUnitConfig {
		private final static String KEY_TYPE = "type";
		private static final String KEY_CONFIG = "config";
		private static final String KEY_OFFERS = "offerings";
		private AdUnit.AdUnitType type;
		private List<Advertiser> offers;
		private Object config;

		/**
		 * A JSONException is caught, so fields can be left partly set. Without a "type" key, type,
		 * offers and config all stay null. A JSONException from one offer abandons the remaining
		 * offers and leaves config null. A malformed click URL only skips that offer.
		 */
		public AdUnitConfig(JSONObject configJ,
				boolean isHttpFallbackUrlEnabled, JSONObject videoConfigJ) {
			try {
				type = AdUnit.AdUnitType.valueOf(configJ.getString(KEY_TYPE));
				offers = new ArrayList<Advertiser>(15);
				JSONArray offersJ = configJ.optJSONArray(KEY_OFFERS);
				if (offersJ != null) {
					for (int i = 0; i < offersJ.length(); i++) {
						JSONObject advertiserJ = (JSONObject) offersJ.get(i);
						try {
							Advertiser advertiser =
									new Advertiser(advertiserJ, isHttpFallbackUrlEnabled);
							offers.add(advertiser);
						} catch (MalformedURLException ex) {
							Logger.debug("AdUnitConfig", ex, "Offer parse fail");
						}
					}
				}

				switch (type) {
					case GW: {
						config = new GameWallConfiguration(configJ.optJSONObject(KEY_CONFIG));
						//set prequal params
						((GameWallConfiguration) config).setVideoPrequalConfig(videoConfigJ);
						break;
					}
					case VIDEO: {
						config = new VideoAdUnitConfig(configJ.optJSONObject(KEY_CONFIG));
						break;
					}
					default: {
						break;
					}
				}
			} catch (JSONException ex) {
				Logger.debug("AdUnitConfig", ex, "Failed parse");
			}
		}

		/**
		 * Builds a unit from its type alone, with default settings and an empty offer list; used
		 * for the "VIDEO_AD_TEST" fallback.
		 */
		public AdUnitConfig(AdUnit.AdUnitType type) {
			this.type = type;
			switch (type) {
				case GW: {
					config = new GameWallConfiguration(null);
					break;
				}
				case VIDEO: {
					config = new VideoAdUnitConfig(null);
					break;
				}
				default: {
					break;
				}
			}
			offers = new ArrayList<Advertiser>();
		}

		public AdUnit.AdUnitType getType() {
			return type;
		}

		public List<Advertiser> getOffers() {
			return offers;
		}

		/**
		 * Typed as Object; callers have to cast it according to getType().
		 */
		public Object getConfig() {
			return config;
		}

		@Override
		public String toString() {
			String typeStr = "type" + type;
			String offersStr = ", offers" + offers;
			String configStr = ", config" + config;
			return "AdUnitConfig [" + typeStr + offersStr + configStr + "]";
		}
	}

	/**
	 * Display and capping settings for video ad units.
	 */
	public static class VideoAdUnitConfig {
		private static final String KEY_OFFERS_TYPE = "offersType";
		private static final String KEY_CLOSE_BTN_SECS = "closeBtnSecs";
		private static final String KEY_DOWN_BTN_SECS = "downloadBtnSecs";
		private static final String KEY_MUTE_ON = "muteOn";
		private static final String KEY_RATINGS_MIN = "showRatingsMinValue";
		private static final String KEY_TOTAL_CAP = "totalDailyCap";
		private static final String KEY_OFFER_CAP = "offerDailyCap";
		private static final String KEY_CLOSE_BUTTON_AFTER_SECS = "closeButtonAfterSecs";
		private static final String KEY_CLOSE_BUTTON_AFTER_SECS_FACTOR = "closeButtonAfterSecsFactor";
		private static final String KEY_DOWNLOAD_BUTTON_VALUES = "downloadButtonUiParameters";

		private OffersType offersType;
		private int closeBtnSecs;
		private int downloadBtnSecs;
		private boolean muteOn;
		private double ratingsMin;
		private int totalDailyCap;
		private int offerDailyCap;
		private int closeButtonAfterSecs;
		private float closeButtonAfterSecsFactor;
		private DownloadButtonUiParameters downloadButtonUiParameters;

		public VideoAdUnitConfig(JSONObject configJ) {
			if (configJ == null) {
				// With no JSON the offers type is GW_ALL, but an object without "offersType" gives
				// GW_REGULAR.
				offersType = OffersType.GW_ALL;
				closeBtnSecs = 0;
				downloadBtnSecs = 3;
				muteOn = false;
				ratingsMin = 3.5;
				totalDailyCap = 2;
				offerDailyCap = 1;
				closeButtonAfterSecs = 8;
				closeButtonAfterSecsFactor = 2f;
				downloadButtonUiParameters = new DownloadButtonUiParameters(null);
			} else {
				// An unknown name makes valueOf throw IllegalArgumentException, which is not
				// caught in this class.
				offersType =
						OffersType.valueOf(configJ.optString(KEY_OFFERS_TYPE, "GW_REGULAR"));
				closeBtnSecs = configJ.optInt(KEY_CLOSE_BTN_SECS, 0);
				downloadBtnSecs = configJ.optInt(KEY_DOWN_BTN_SECS, 3);
				muteOn = configJ.optBoolean(KEY_MUTE_ON, false);
				ratingsMin = configJ.optDouble(KEY_RATINGS_MIN, 3.5);
				totalDailyCap = configJ.optInt(KEY_TOTAL_CAP, 2);
				offerDailyCap = configJ.optInt(KEY_OFFER_CAP, 1);
				closeButtonAfterSecs = configJ.optInt(KEY_CLOSE_BUTTON_AFTER_SECS, 8);
				closeButtonAfterSecsFactor = (float)configJ.optDouble(KEY_CLOSE_BUTTON_AFTER_SECS_FACTOR, 2d);
				downloadButtonUiParameters =
						new DownloadButtonUiParameters(configJ.optJSONObject(KEY_DOWNLOAD_BUTTON_VALUES));
			}
		}

		public OffersType getOffersType() {
			return offersType;
		}

		public int getCloseBtnSecs() {
			return closeBtnSecs;
		}

		public int getDownloadBtnSecs() {
			return downloadBtnSecs;
		}

		public boolean isMuteOn() {
			return muteOn;
		}

		public double getRatingsMin() {
			return ratingsMin;
		}

		public int getTotalDailyCap() {
			return totalDailyCap;
		}

		public int getOfferDailyCap() {
			return offerDailyCap;
		}

		public int getCloseButtonAfterSecs() {
			return closeButtonAfterSecs;
		}

		public float getCloseButtonAfterSecsFactor() {
			return closeButtonAfterSecsFactor;
		}

		public DownloadButtonUiParameters getDownloadButtonUiParameters() {
			return downloadButtonUiParameters;
		}

		@Override
		public String toString() {
			String offersTypeStr = "offersType" + offersType;
			String closeBtnSecsStr = ", closeBtnSecs" + closeBtnSecs;
			String downloadBtnSecsStr = ", downloadBtnSecs" + downloadBtnSecs;
			String muteOnStr = ", muteOn" + muteOn;
			String ratingsMinStr = ", ratingsMin" + ratingsMin;
			String totalDailyCapStr = ", totalDailyCap" + totalDailyCap;
			String offerDailyCapStr = ", offerDailyCap" + offerDailyCap;

			return "VideoAdUnitConfig [" + offersTypeStr + closeBtnSecsStr + downloadBtnSecsStr +
					muteOnStr + ratingsMinStr + totalDailyCapStr + offerDailyCapStr + "]";
		}

		/**
		 * An inner (non-static) class, so each instance belongs to the VideoAdUnitConfig that
		 * creates it. Colors are stored as parsed int values.
		 */
		public class DownloadButtonUiParameters {
			private static final String KEY_CORNER_RADIUS = "cornerRadius";
			private static final String KEY_START_COLOR = "startColor";
			private static final String KEY_END_COLOR = "endColor";
			private static final String KEY_STROKE_WIDTH = "strokeWidth";
			private static final String KEY_STROKE_COLOR = "strokeColor";
			private static final String KEY_OVERLAY_COLOR = "overlayColor";
			float cornerRadius;
			int startColor;
			int endColor;
			float strokeWidth;
			int strokeColor;
			int overlayColor;

			public DownloadButtonUiParameters(JSONObject configJ) {
				if (configJ == null) {
					cornerRadius = 12.5f;
					startColor = Color.parseColor("#6cc422");
					endColor = Color.parseColor("#448618");
					strokeWidth = 1.3f;
					strokeColor = Color.parseColor("#90e514");
					overlayColor = Color.parseColor("#ffffff");
				} else {
					cornerRadius = (float) configJ.optDouble(KEY_CORNER_RADIUS, 12.5);
					// Color.parseColor throws IllegalArgumentException for a malformed color
					// string, and nothing here catches it.
					startColor = Color.parseColor(configJ.optString(KEY_START_COLOR, "#6cc422"));
					endColor = Color.parseColor(configJ.optString(KEY_END_COLOR, "#448618"));
					// The float default is widened to double for optDouble and narrowed back to
					// float.
					strokeWidth = (float) configJ.optDouble(KEY_STROKE_WIDTH, 1.3f);
					strokeColor = Color.parseColor(configJ.optString(KEY_STROKE_COLOR, "#90e514"));
					// When the object exists but lacks "overlayColor", the fallback string is the
					// stroke color's default, not the one used for a null object.
					overlayColor = Color.parseColor(configJ.optString(KEY_OVERLAY_COLOR, "#90e514"));
				}
			}

			public float getCornerRadius() {
				return cornerRadius;
			}

			public int getStartColor() {
				return startColor;
			}

			public int getEndColor() {
				return endColor;
			}

			public float getStrokeWidth() {
				return strokeWidth;
			}

			public int getStrokeColor() {
				return strokeColor;
			}

			public int getOverlayColor() {
				return overlayColor;
			}
		}

		/**
		 * Values for the "offersType" key; valueOf needs an exact match with one of these names.
		 */
		public enum OffersType {
			OWN, GW_REGULAR, GW_ALL
		}
	}
}
