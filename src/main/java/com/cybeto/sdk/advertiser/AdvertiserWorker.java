/*
 * Runs the advertiser side of the SDK on the executor inherited from AbstractWorker, so most
 * public post methods queue work there and report back through a HandlerTaskFeedbackWrapper. init
 * builds the database and state store, and start builds the backend client. postLoadState needs
 * the store from init and the client from start. A loaded configuration is pushed into
 * trackingEventHelper and the backend client before the caller gets the session and config.
 * Backend rejection is saved by fetchNewConfig and read back into the rejected flag by the next
 * postLoadState.
 */
package com.cybeto.sdk.advertiser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.AbstractWorker;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.event.TrackingEvent;
import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.ixtenix.talkingfriends.task.HandlerTaskFeedbackWrapper;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PromoHelper;

import java.util.ArrayList;

import org.json.JSONObject;

final class AdvertiserWorker extends AbstractWorker<AdvertiserConfiguration> {
    
	private AdvertiserStateStore stateStore;
	private AdvertiserBackendCommunication backendCommunication;
	/**
	 * Copied from the saved status on each postLoadState run. It stays false until a run reads it,
	 * and fetchNewConfig writes only the stored value, not this field.
	 */
	private boolean rejected;
	
	private static final String THREAD_NAME = "AdvertiserWorker";
	/**
	 * SharedPreferences file that holds LAST_EVENT_TS, which throttles reportGMSFailure.
	 */
	private static final String PREF_GMS_EVENT = "bee7gmsevent";

	public void init() {
        Logger.debug(TAG, "Init...");
		
        // init db/state store
        AdvertiserDatabase db = new AdvertiserDatabase(getContext(), getApiKey());
        // The store and the base worker share this one database instance.
        stateStore = new AdvertiserStateStore(db);
        setDatabase(db);
        setStateStore(stateStore);
        
        // init
        super.init(THREAD_NAME);
	}
	
	@Override
	public void start() {
        Logger.debug(TAG, "Starting...");
        
        // Built on each start from the current opt-out flag and user agent; postLoadState later
        // sets its event base URL from the loaded config.
        backendCommunication = new AdvertiserBackendCommunication(getContext(), getApiKey(), getUserAgent(), isAdvertisingOptOut());
        backendCommunication.setTestVendorId(getTestVendorId());
        backendCommunication.setPlatform(platform);
        backendCommunication.setProxyEnabled(isProxyEnabled());
        setBackendCommunication(backendCommunication);
        
        super.start();

        // Runs after super.start(); the advertiser id is this app's own package name.
        trackingEventHelper.setAdvertiserId(getContext().getPackageName());
        
        Logger.debug(TAG, "Started");
	}
	
	/*
	 * Public accessor and async methods
	 */
	
	public void postLoadState(final TaskFeedback<Pair<RewardedSession, AdvertiserConfiguration>> feedback) {
		final HandlerTaskFeedbackWrapper<Pair<RewardedSession, AdvertiserConfiguration>> feedbackWrapper =
				new HandlerTaskFeedbackWrapper<Pair<RewardedSession, AdvertiserConfiguration>>(feedback);
		
		// Wait longer when promo data has not been requested yet
		long delay = 1;
		boolean hasRequestedPromoData = PromoHelper.hasRequestedPromoData(getContext());
		if (!hasRequestedPromoData) {
			delay = 1500;
		}
		
		executor.postDelayed(new Runnable() {
            public void run() {

            	Logger.debug(TAG, "Loading state...");
            	feedbackWrapper.onStart();
            	
            	PromoHelper.setRequestedPromoData(getContext());
            	
            	try {
            		// Rejection is checked before the session and config are read; a rejected app
            		// gets onCancel and no state.
            		rejected = stateStore.loadRejectedStatus();
            	} catch (Exception e) {
            		Logger.debug(TAG, e, "Error loading rejected status");
                	feedbackWrapper.onError(e);
                	return;
            	}

            	if (rejected) {
            		Logger.warn(TAG, "Loading state canceled: rejected");
            		feedbackWrapper.onCancel();
            		return;
            	}

            	RewardedSession session;
            	AdvertiserConfiguration config;
            	
            	// load session and config
            	try {
            		session = stateStore.loadSession();
            		config = (AdvertiserConfiguration) loadConfig();
            	} catch (Exception e) {
                	Logger.debug(TAG, e, "Error loading state");
                	feedbackWrapper.onError(e);
                	return;
            	}

            	Logger.debug(TAG, "Loaded state: session={0}, config={1}", session, config);
            	AdvertiserConfiguration current = (AdvertiserConfiguration) config;

            	// With no config the caller gets onFinish(null) and the tracking settings keep
            	// their previous values.
            	if (current == null) {
                	feedbackWrapper.onFinish(null);
            	} else {
            		// Settings are applied before onFinish so the caller's callback sees tracking
            		// already configured.
            		trackingEventHelper.setActiveGroupIds(current.getActiveEventGroups());
            		trackingEventHelper.setEventsEnabled(current.isEventsEnabled());
            		trackingEventHelper.setEventsIntervalSeconds(current.getEventsIntervalSeconds());
            		trackingEventHelper.setReportingId(current.getReportingId());
            		trackingEventHelper.setEventsBatchSize(current.getEventsBatchSize());
            		backendCommunication.setEventBaseUrl(current.getEventsBaseUrl());
            		feedbackWrapper.onFinish(new Pair<RewardedSession, AdvertiserConfiguration>(session, current));
            	}            	
            }
        }, delay);
	}
	
	public void postSaveSession(RewardedSession rewardedSession) {
		postSaveSession(rewardedSession, null, 0);
	}
    
	public void postSaveSession(RewardedSession rewardedSession, final Reward reward, long campaignId) {
		
        // Saves a copy, so later changes to the caller's session do not reach the store; the copy
        // keeps points and time but resets firstRun and state.
        final RewardedSession session = new RewardedSession(rewardedSession);
        final long campId = campaignId;
        // The reward is rebuilt so it carries this campaign id for the failure event.
        final Reward sessionReward = reward != null ? new Reward(reward.getBee7Points(), reward.getAppId(), campId) : null;
        executor.post(new Runnable() {
            public void run() {
            	Logger.debug(TAG, "Saving session {0}...", session);
            	try {
            		stateStore.saveSession(session);
            	} catch (Exception e) {
            		String msg = "Failed to save session: ";
            		// A failed save sends a reward-earn-fail event only when a reward was given;
            		// the caller is never told either way.
            		if (reward != null) {
            			postRewardEarnFailEvent(sessionReward, msg, campId);
            		}
            		Logger.error(TAG, e, "{0}", msg);
        			return;
            	}

            	Logger.debug(TAG, "Saved session");
            }
        });
	}
	
	/**
	 * A RejectedException is swallowed: the rejection is saved in the store and null is returned
	 * in place of a config.
	 */
	@Override
	protected AdvertiserConfiguration fetchNewConfig(AdvertiserConfiguration oldConfig) throws Exception {
		AdvertiserConfiguration config;
		try {
			config = super.fetchNewConfig(oldConfig);
		}
		catch (AdvertiserBackendCommunication.RejectedException e) {
			// Remember that the backend rejected this app
			Logger.debug(TAG, "Rejected by backend");
        	stateStore.saveRejectedStatus(true);
        	config = null;
		}
		return config;
	}

	@Override
	protected JSONObject fetchConfig(AdvertiserConfiguration oldConfig) throws Exception {
		// Sends 0 when there is no earlier config, otherwise that config's timestamp.
		long ts = (oldConfig == null) ? 0 : oldConfig.getConfigurationTimestamp();
		String storeId = Utils.getStoreId(getContext());
		JSONObject configJson = backendCommunication.fetchConfig(getAdvertisingId(), ts, false, storeId);
		return configJson;
	}
	
	@Override
	protected AdvertiserConfiguration createConfig(JSONObject configJson, long configTimestamp) throws Exception {
		return new AdvertiserConfiguration(getContext(), configJson, configTimestamp);
	}
	
	@Override
	public String getAdvertisingId() {
		return super.getAdvertisingId();
	}

	public void postClaimReward(final int points, final String publisherId, final String publisherStartUrl,
			TaskFeedback<Void> feedback) {

    	// onStart, then exactly one of onError or onFinish(null), depending on whether claimReward
    	// throws.
    	final HandlerTaskFeedbackWrapper<Void> feedbackWrapper =
    			new HandlerTaskFeedbackWrapper<Void>(feedback);

        executor.post(new Runnable() {
            public void run() {

            	Logger.debug(TAG, "Claiming reward in publisher {0} with points {1}...", publisherId, points);
            	feedbackWrapper.onStart();

            	try {
            		claimReward(points, publisherId, publisherStartUrl);
            	} catch (Exception e) {
                	Logger.debug(TAG, e, "Error claiming reward");
                	feedbackWrapper.onError(e);
                	return;
            	}

            	Logger.debug(TAG, "Claimed reward");
            	feedbackWrapper.onFinish(null);
            }
        });
	}
	
	/**
	 * Opens the publisher app at publisherStartUrl with the claim data as JSON then Base64 in the
	 * bee7claimdata query parameter. A failure to open is logged and rethrown, so postClaimReward
	 * reports an error.
	 */
	protected void claimReward(int points, String publisherId, String publisherStartUrl) throws ActivityNotFoundException {
		ClaimData claimData = prepareClaimData(points, publisherId);
		String claimDataS = claimData.toJson().toString();
    	String claimDataE = Utils.encodeToBase64(claimDataS);
    	String url = publisherStartUrl + "?bee7claimdata=" + claimDataE;
    	try {
    		Utils.openApp(getContext(), publisherId, url);
    	} catch (Exception e) {
    		Logger.debug(TAG, e, "Failed to open url.");
    		ActivityNotFoundException openFailure = new ActivityNotFoundException("Failed to open url.");
    		openFailure.initCause(e);
    		throw openFailure;
    	}
	}
	
	/**
	 * The claim names this app by its package name as the source of the points.
	 */
	protected ClaimData prepareClaimData(int points, String publisherId) {
		String appId = getContext().getPackageName();
		return new ClaimData(appId, publisherId, points);
	}

	public void postRewardEarnFailEvent(final Reward reward, final String reason, final long campaignId) {
        // Tracking events are added on the executor, the same thread that the other worker tasks
        // run on.
        executor.post(new Runnable() {
            public void run() {
            	trackingEventHelper.addAdvertiserRewardEarnFail(reward, reason, campaignId);
            }
        });		
	}
	
	public void postRewardEarnEvent(final Reward reward, final long campaignId) {
        executor.post(new Runnable() {
            public void run() {
            	trackingEventHelper.addAdvertiserRewardEarn(reward, campaignId);
            }
        });		
	}

	public void postAppSessionEvent(final String pubAppId, final long startTime, final long endTime) {

		// A startTime of 0 means the session start was never marked; the event is logged and
		// dropped, not queued.
		if (startTime == 0) {
			Logger.debug(TAG, "Failed to fire app session event because start was not marked.");
		}
		else {
	        executor.post(new Runnable() {
	            public void run() {
	            	trackingEventHelper.addAdvertiserAppSession(pubAppId, startTime, endTime);
	            }
	        });		
		}
	}

    public boolean isRejected() {
		return rejected;
	}

	@Override
	protected void reportGMSFailure(int errorCode) {
		
    	final SharedPreferences prefs = getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE);
    	long lastTs = prefs.getLong("LAST_EVENT_TS", 0);
		long delta = System.currentTimeMillis() - lastTs;
		// Reports when nothing was ever sent (lastTs 0) or the last send was at least 5 days
		// (432,000,000 ms) ago. Example: a send 2 days ago gives delta 172,800,000, which is under
		// the limit, so the report is skipped.
		boolean doReport = (lastTs > 0) && (delta < (5*24*60*60*1000));
		if (!doReport) {

			// The event always carries "unknown" as its advertising id.
			String advertisingId = "unknown";
			String appV = "";
			try {
				appV = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
			}
			catch (Exception e) {
				Logger.debug(TAG, "Failed to get app version" + e.getMessage());
			}

			// Offline, nothing is sent and the timestamp is unchanged, so the next failure tries
			// again.
			if (Utils.isOnline(getContext())) {
				// Network type 1 for any online connection, 2 for broadband.
				int networkType = 1;
				if (Utils.isBroadbandNetwork(getContext())) {
					networkType = 2;
				}
				TrackingEvent te = new TrackingEvent(
						networkType, 
						Utils.isRooted(), 
						System.currentTimeMillis(), 
						AbstractConfiguration.EventsGroup.GMS.toString(), 
						TrackingEventHelper.EventType.CLIENT_GMS_FAILED.toString(), 
						Utils.getPlatform(), 
						advertisingId, 
						"",
						getContext().getPackageName(), 
						"", 
						"", 
						"", 
						getContext().getPackageName(), 
						appV, 
						"2.16.3", 
						Build.VERSION.RELEASE,
						Build.MODEL, 
						String.valueOf(errorCode),
						"", 
						0, 
						0, 
						"", 
						"", 
						0, 
						-1, 
						-1, 
						-1, 
						-1, 
						"", 
						"");
				te.setSequenceNumber(System.currentTimeMillis());
				ArrayList<TrackingEvent> tes = new ArrayList<TrackingEvent>(1);
				tes.add(te);
				
				// A separate client with opt-out false is used, not the one built in start, and
				// the send runs on the calling thread rather than the executor.
				AdvertiserBackendCommunication abc = new AdvertiserBackendCommunication(getContext(), getApiKey(), getUserAgent(), false);
				try {
					abc.sendTrackingEvents(tes, advertisingId, TrackingEventHelper.AppType.ADVERTISER.toString(), false, Utils.getStoreId(getContext()));
					// The throttle timestamp is written only after a successful send.
					getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE).edit().putLong("LAST_EVENT_TS", System.currentTimeMillis()).commit();
				}
				catch(Exception e) {
					Logger.debug(TAG, e, "Failed to send gms failed event");
				}
			}
		}
	}

	@Override
	public String getUserAgent() {
		// Adds the advertiser SDK token to the shared base user agent.
		return USER_AGENT + " Bee7Advertiser/2.16.3";
	}
}
