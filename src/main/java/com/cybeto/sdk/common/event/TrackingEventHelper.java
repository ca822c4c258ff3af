/*
 * Records analytics events for an app in a publisher or advertiser role, stores each one in a
 * local SQLite table, and later uploads them in batches. Every public add method maps its
 * arguments onto the positional slots of one private addEvent. That method checks the enabled flag
 * and the active group set, samples the network state, and builds a TrackingEvent stamped with
 * device, app and SDK data. sendEventsToBackend decides from the batch size and a stored last-send
 * timestamp whether to upload; a successful upload deletes the sent rows and records the time.
 * Nothing is recorded until setEventsEnabled(true) and setActiveGroupIds have been called, because
 * eventsEnabled defaults to false and a null group set drops every event.
 */
package com.cybeto.sdk.common.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.AbstractConfiguration.EventsGroup;
import com.cybeto.sdk.common.AbstractDatabase;
import com.cybeto.sdk.common.AbstractStateStore;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.db.DatabaseExecuteCallback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingEventHelper {

	private static final String TAG = TrackingEventHelper.class.getName();
	
	/**
	 * The role suffix "_PUB" or "_ADV" is appended to this name, so the publisher and advertiser
	 * roles each keep their own stored PT string in separate preference files.
	 */
	private static final String PREF_EVENT_CONF = "bee7EventPref";
	private static final String PREF_EVENT_PT_KEY = "bee7EventPrefPtKey";
	
	private static final int EVENTS_MAX_SIZE = 100;
	
	private final Context context;
	private final AbstractDatabase database;
	private final AbstractBackendCommunication backendCommunication;
	/**
	 * Computed once in the constructor and attached to every event, so a change in root state
	 * during the object's life is not seen.
	 */
	private final boolean rooted;
	private final AbstractStateStore stateStore;
	private final String advertisingId;
	
	/**
	 * Serves two purposes: once this many events are stored an upload is due regardless of time,
	 * and no single request carries more than this many events.
	 */
	private int eventsBatchSize = 100;
	/**
	 * While null, addEvent skips every event, even when events are enabled.
	 */
	private Set<AbstractConfiguration.EventsGroup> activeGroupIds;
	/**
	 * Minimum gap between uploads when the batch is not full. At the default of 0, the time check
	 * passes on every call.
	 */
	private int eventsIntervalSeconds;
	private boolean eventsEnabled;
	private String reportingId;
	private String advertiserId;
	private String publisherId;
	private String appId;
	private String appVersion;
	private String sdkVersion;
	/**
	 * Stays NONE until setAdvertiserId or setPublisherId is called. After that, whichever of the
	 * two was called last decides the role sent with uploads and the PT preference file that is
	 * read.
	 */
	private AppType appType = AppType.NONE;
	
	public TrackingEventHelper(Context context, AbstractDatabase database, 
			AbstractBackendCommunication backendCommunication, AbstractStateStore stateStore, String advertisingId) {
		this.context = context;
		this.database = database;
		this.backendCommunication = backendCommunication;
		this.rooted = Utils.isRooted();
		this.stateStore = stateStore;
		this.advertisingId = advertisingId;
		
		// Set the app version
		try {
			// If the lookup fails, appVersion stays null and events carry a null version.
			this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Logger.debug(TAG, "Failed to get app version" + e.getMessage());
		}
		
		// sdkVersion
		this.sdkVersion = "2.16.3";
	}
	
	public void setActiveGroupIds(Set<AbstractConfiguration.EventsGroup> activeGroupIds) {
		this.activeGroupIds = activeGroupIds;
	}
	
	public void setEventsIntervalSeconds(int eventsIntervalSeconds) {
		this.eventsIntervalSeconds = eventsIntervalSeconds;
	}
	
	public void setEventsEnabled(boolean eventsEnabled) {
		this.eventsEnabled = eventsEnabled;
	}
	
	public void setEventsBatchSize(int eventsBatchSize) {
		this.eventsBatchSize = eventsBatchSize;
	}
	
	public void setReportingId(String reportingId) {
		this.reportingId = reportingId;
	}
	
	/**
	 * Besides storing the id, this switches the helper into the advertiser role and makes the id
	 * the appId sent with every event. A later setPublisherId call switches the role back.
	 */
	public void setAdvertiserId(String advertiserId) {
		this.advertiserId = advertiserId;
		
		this.appType = AppType.ADVERTISER;
		this.appId = advertiserId;
	}
	
	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
		
		this.appType = AppType.PUBLISHER;
		this.appId = publisherId;
	}
	
	/**
	 * For advertiser events, the rewarding app's id fills the publisher slot and this helper's own
	 * advertiserId fills the advertiser slot. The points go in the primary dimension.
	 */
	public void addAdvertiserRewardEarn(Reward reward, long campaignId) {
		addEvent(EventType.CLIENT_EARN.toString(), EventsGroup.REWARD, 
				reward.getAppId(), advertiserId, 0, reward.getBee7Points(),
				"", 0, "", campaignId, "", "", -1, -1, -1, -1, "", "");
	}
	
	public void addAdvertiserRewardEarnFail(Reward reward, String reason, long campaignId) {
		addEvent(EventType.CLIENT_EARN_FAILED.toString(), EventsGroup.REWARD, 
				reward.getAppId(), advertiserId, 0, reward.getBee7Points(),
				reason, 0, "", campaignId, "", "", -1, -1, -1, -1, "", "");
	}
	
	/**
	 * endTime goes into the second dimension and startTime into the third, which follows
	 * addEvent's parameter order.
	 */
	public void addAdvertiserAppSession(String pubAppId, long startTime, long endTime) {
		addEvent(EventType.CLIENT_ADVERTISER_SESSION.toString(), EventsGroup.ADVERTISER_SESSION, 
				pubAppId, advertiserId, endTime, 0,
				"", startTime, "", 0, "", "", -1, -1, -1, -1, "", "");
	}
	
	/**
	 * isFallback is stored as the text "true" or "false", and the hidden flag as 1 or 0 in the
	 * third dimension.
	 */
	public void addPublisherRewardClaimed(Reward reward, boolean isFallback) {
		addEvent(EventType.CLIENT_CLAIM.toString(), EventsGroup.REWARD, 
				publisherId, reward.getAppId(), 0, reward.getBee7Points(),
				String.valueOf(isFallback), reward.isHidden() ? 1 : 0, "", reward.getCampaignId(), 
				"", "", -1, -1, -1, -1, "", "");
	}
	
	/**
	 * reward may be null here. The app id, points and campaign then fall back to "", 0 and 0, so
	 * only the reason is informative.
	 */
	public void addPublisherRewardClaimedFail(Reward reward, String reason) {
		addEvent(EventType.CLIENT_CLAIM_FAILED.toString(), EventsGroup.REWARD,
				publisherId, reward != null ? reward.getAppId() : "" , 0, reward != null ? reward.getBee7Points() : 0, 
				reason, 0, "", reward != null ? reward.getCampaignId() : 0, "", "", -1, -1, -1, -1, "", "");
	}
	
	public void addPublisherImpression(String advertiserId, long pos, long actionTime, String servingId, long campaignId,
			String videoButtonImpression) {
		addEvent(EventType.IMPRESSION.toString(), EventsGroup.OFFERING, 
				publisherId, advertiserId, actionTime, 0, videoButtonImpression, pos, servingId, 
				campaignId, "", "", -1, -1, -1, -1, "", "");
	}

	
	/**
	 * This overload puts the two scores, as strings, into the redirectUrl and clickUrl slots.
	 * listOffset and listUnit go to pos and total, data goes to the clientUUId slot, and the third
	 * dimension is fixed at 0.
	 */
	public void addPublisherImpression(String advertiserId, int positionX, int positionY, long actionTime, String servingId,
			long campaignId, String videoButtonImpression, int listOffset, int listUnit, double score, double adjustedScore, String data, String adUnitId) {
		addEvent(EventType.IMPRESSION.toString(), EventsGroup.OFFERING,
				publisherId, advertiserId, actionTime, 0,
				videoButtonImpression,
				0, servingId, campaignId, String.valueOf(score), String.valueOf(adjustedScore),
				listOffset, listUnit, positionX, positionY, data, adUnitId);

	}
	
	/**
	 * The number of seconds watched travels in the third dimension.
	 */
	public void addVideoWatchedEvent(String advertiserId, int secs, long actionTime, String adUnitId, String servingId, long campaignId) {
		addEvent(EventType.VIDEO_PREQUALIFICATION_WATCHED.toString(), EventsGroup.VIDEO_PREQUALIFICATION, 
				publisherId, advertiserId, actionTime, 0, "", secs, servingId, campaignId, "", "", 
				-1, -1, -1, -1, "", adUnitId);
	}
	
	public void addVideoStartEvent(String appId, String adUnitId, String servingId, long campaignId) {
		addEvent(EventType.VIDEO_PREQUALIFICATION_START.toString(), EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, 
				publisherId, appId, 0, 0, "", 0, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId);
	}
	
	/**
	 * The complete flag is encoded as 1 or 0 in the primary dimension.
	 */
	public void addVideoFailedEvent(String appId, String reason, String adUnitId, boolean complete, String servingId, long campaignId) {
		addEvent(EventType.VIDEO_PREQUALIFICATION_FAILED.toString(), EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, 
				publisherId, appId, 0, complete ? 1 : 0, reason, 0, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId); 
	}
	
	public void addVideoMuteEvent(String appId, boolean mute, String adUnitId, String servingId, long campaignId) {
		addEvent(EventType.VIDEO_PREQUALIFICATION_MUTE.toString(), EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, 
				publisherId, appId, 0, 0, "", mute ? 1 : 0, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId);

	}
	
	public void addVideoFullscreenEvent(String appId, String adUnitId, String servingId, long campaignId) {
		addEvent(EventType.VIDEO_PREQUALIFICATION_FULLSCREEN.toString(), EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, 
				publisherId, appId, 0, 0, "", 0, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId);
		
	}
	
	public void addVideoReplayEvent(String appId, String adUnitId, String servingId, long campaignId) {
		addEvent(EventType.VIDEO_PREQUALIFICATION_REPLAY.toString(), EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, 
				publisherId, appId, 0, 0, "", 0, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId);
		
	}
	
	/**
	 * watchedProgress is carried in the third dimension.
	 */
	public void addVideoPausedEvent(String appId,  String adUnitId,  String servingId,  long campaignId, int watchedProgress) {
		addEvent(EventType.VIDEO_PREQUALIFICATION_PAUSED.toString(), EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, 
				publisherId, appId, 0, 0, "", watchedProgress, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId);
		
	}
	
	public void addVideoClosedEvent(String appId,  String adUnitId,  String servingId,  long campaignId) {
		addEvent(EventType.VIDEO_PREQUALIFICATION_CLOSED.toString(), EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, 
				publisherId, appId, 0, 0, "", 0, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId);
		
	}
	
	/**
	 * Unlike the methods above, the GW events take the advertiser id from the helper's field and
	 * not from a parameter.
	 */
	public void addPublisherGWImpression(String data, String adUnitId) {
		addEvent(EventType.IMPRESSION_GW.toString(), EventsGroup.OFFERING_EXTRAS_1, 
				publisherId, advertiserId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, data, adUnitId); 
	}
	
	public void addPublisherGWCloseImpression(String adUnitId) {
		addEvent(EventType.IMPRESSION_GW_CLOSE.toString(), EventsGroup.OFFERING_EXTRAS_2, 
				publisherId, advertiserId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", adUnitId);
	}
	
	public void addPublisherGWButtonImpression(String adUnitId) {
		addEvent(EventType.IMPRESSION_GW_BUTTON.toString(), EventsGroup.OFFERING_EXTRAS_2, 
				publisherId, advertiserId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1 , -1, "", adUnitId);
	}

	public void addPublisherAppImpression() {
		addEvent(EventType.IMPRESSION_APP.toString(), EventsGroup.OFFERING_EXTRAS_2, 
				publisherId, advertiserId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1 , -1, "", "");
	}
	
	/**
	 * The advertiserId parameter shadows the field, so the caller's value is the one recorded.
	 */
	public void addPublisherGWOpen(String advertiserId, String adUnitId) {
		addEvent(EventType.OPEN.toString(), EventsGroup.OFFERING_EXTRAS_2, 
				publisherId, advertiserId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", adUnitId);
	}
	
	/**
	 * Identical to addPublisherGWOpen except that the second dimension is 1, which marks an open
	 * that came from HTML.
	 */
	public void addPublisherGWOpenFromHtml(String advertiserId, String adUnitId) {
		addEvent(EventType.OPEN.toString(), EventsGroup.OFFERING_EXTRAS_2, 
				publisherId, advertiserId, 1, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", adUnitId);
	}
	
	public void addPublisherServiceCreateFail(String reason) {
		addEvent(EventType.CLIENT_SERVICE_CREATE_FAILED.toString(), EventsGroup.CLIENT_SERVICE, 
				publisherId, "", 0, 0, reason, 0, "", 0, "", "", -1, -1, -1 , -1, "", "");
	}
	
	public void addPublisherServiceFail(String reason) {
		addEvent(EventType.CLIENT_SERVICE_FAILED.toString(), EventsGroup.CLIENT_SERVICE, 
				publisherId, "", 0, 0, reason, 0, "", 0, "", "", -1, -1, -1, -1, "", ""); 
	}

	/**
	 * The HTTP status code fills the primary dimension and errorMsg goes into the redirectUrl
	 * slot.
	 */
	public void addPublisherClickUrlFail(String advertiserId, String servingId, long campaignId, String reason, int httpStatusCode, String errorMsg, String clickUrl, String adUnitId) {
		addEvent(EventType.CLICK_URL_FAILED.toString(), EventsGroup.CLICK_URL, publisherId, advertiserId, 0,
				httpStatusCode, reason, 0, servingId, campaignId, errorMsg, clickUrl, -1, -1, -1, -1, "", adUnitId);
	}
	
	/**
	 * The session length in seconds is recorded as text in dimensionText.
	 */
	public void addPublisherAppSession(long startTime, long endTime, int seconds) {
		addEvent(EventType.CLIENT_PUBLISHER_SESSION.toString(), EventsGroup.PUBLISHER_SESSION, 
				publisherId, "", endTime, 0,
				String.valueOf(seconds), startTime, "", 0, "", "", -1, -1, -1, -1, "", "");
	}
	
	/**
	 * This uses the same event type as addAdvertiserAppSession but the PUBLISHER_SESSION group,
	 * with this helper's publisherId in the publisher slot.
	 */
	public void addPublisherAdvertiserAppSession(String advAppId, long startTime, long endTime) {
		addEvent(EventType.CLIENT_ADVERTISER_SESSION.toString(), EventsGroup.PUBLISHER_SESSION, 
				publisherId, advAppId, endTime, 0,
				"", startTime, "", 0, "", "", -1, -1, -1, -1, "", "");
	}
	
	/**
	 * notificationType goes into the primary dimension, layoutType as text, and action into the
	 * third dimension.
	 */
	public void addBannerNotificationEvent(int notificationType, int layoutType, int action) {
		addEvent(EventType.BANNER_NOTIFICATION_ACTION.toString(),
				EventsGroup.BANNER_NOTIFICATION, publisherId, "", 0,
				notificationType, String.valueOf(layoutType), action, "", 0, "", "",
				-1, -1, -1, -1, "", "");

	}
	
	/**
	 * Video ad unit events pass 0 for pos, total, posX and posY, where the other events pass -1.
	 */
	public void addVideoAdUnitLoadRequest(String adUnitId) {
		addEvent(EventType.VIDEO_AD_LOAD_REQUESTED.toString(), EventsGroup.VIDEO_AD_UNIT, publisherId, "", 0, 0, "",
				0, "", 0, "", "", 0,  0, 0, 0, "", adUnitId);
	}
	
	public void addVideoAdUnitViewCompleted(String advertiserId, String adUnitId, String servingId, long campaignId) {
		addEvent(EventType.VIDEO_AD_VIEW_COMPLETED.toString(), EventsGroup.VIDEO_AD_UNIT, publisherId, advertiserId, 0, 0, "",
				0, servingId, campaignId, "", "", 0,  0, 0, 0, "", adUnitId);
	}
	
	public void addVideoAdUnitPartViewCompleted(String advertiserId, String adUnitId, int part, String servingId, long campaignId) {
		addEvent(EventType.VIDEO_AD_PART_VIEW_COMPLETED.toString(), EventsGroup.VIDEO_AD_UNIT, publisherId, advertiserId, 0, part, "",
				0, servingId, campaignId, "", "", 0,  0, 0, 0, "", adUnitId);
	}
	
	/**
	 * offerId travels in dimensionText, and no advertiser id is recorded.
	 */
	public void addPublisherExternalImpression(String offerId, int posX, int posY, int pos, int total, String adUnitId) {
		addEvent(EventType.IMPRESSION_EXTERNAL.toString(), EventsGroup.OFFERING, publisherId, "", 
				0, 0, offerId, 0, "", 0, "", "", pos, total, posX, posY, "", adUnitId); 
	}
	
	public void addPublisherExternalClick(String offerId, int posX, int posY, int pos, int total, String adUnitId) {
		addEvent(EventType.CLICK_EXTERNAL.toString(), EventsGroup.OFFERING, publisherId, "", 
				0, 0, offerId, 0, "", 0, "", "", pos, total, posX, posY, "", adUnitId); 
	}
	
	/**
	 * Note the slot order: secondDimension comes before primaryDimension. The publisherId and
	 * advertiserId parameters shadow the fields, so callers decide which value lands in each slot.
	 */
	private void addEvent(final String type, EventsGroup group, String publisherId, String advertiserId,
			final long secondDimension, int primaryDimension, String dimensionText,
			long thirdDimension, final String servingId, final long campaignId, final String redirectUrl, 
			final String clickUrl, int pos, int total, int posX, int posY, String clientUUId, String adUnitId) {
		if (eventsEnabled) {
			// Group filtering is applied before any work is done, so events in inactive groups
			// never reach the database.
			if (activeGroupIds == null || !activeGroupIds.contains(group)) {
				Logger.debug(TAG, "Skipping non active event: "+group+", "+type);
				return;
			}
			// Network class: 0 when offline, 1 when online on a non-broadband network, 2 when on
			// broadband.
			int hw = 0;
			if (Utils.isOnline(context)) {
				if (Utils.isBroadbandNetwork(context)) {
					hw = 2;
				} else {
					hw = 1;
				}
			}
			try {
				
				// PT is read from the publisher preference file unless the role is ADVERTISER, so
				// the NONE role also reads the publisher file. The primary dimension is converted
				// to a string here.
				final TrackingEvent te = new TrackingEvent(hw, rooted, 
						System.currentTimeMillis(), group.toString(), type, backendCommunication.getPlatform(), advertisingId, 
						publisherId, advertiserId, redirectUrl, clientUUId, reportingId, appId, appVersion, sdkVersion,
						Build.VERSION.RELEASE, Build.MODEL, String.valueOf(primaryDimension), dimensionText, thirdDimension, 
						secondDimension, clickUrl, servingId, campaignId, pos, total, posX, posY, adUnitId,
						getPT(context, appType != AppType.ADVERTISER, type));
				addEvent(te);
			} catch (Exception e) {
				// Any failure, including a failed database insert, is only logged, and the event
				// is lost.
				Logger.debug(TAG, "Failed to add event: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Each event is inserted in its own transaction.
	 */
	private void addEvent(final TrackingEvent te) {
		// add to database
		database.executeInTransaction(new DatabaseExecuteCallback<Void>() {

			@Override
			public Void doInDatabase(SQLiteDatabase db) {
				database.getTrackingEventTable().add(db, te);
				return null;
			}
		});
		Logger.debug(TAG, "Added event {0}", te);
	}
	
	/**
	 * Fetches events from database, trims the amount of events 
	 * to the batch size and sends events to backend. Upon successful request
	 * the sent events are deleted from the database.  
	 * 
	 * @return true if events were sent and more events remain, false otherwise.
	 */
	public boolean sendEventsToBackend(boolean force) {
		boolean sentEvents = false;
		// Every stored event is loaded, not only one batch. Trimming to the batch size happens
		// later in sendEvents.
		List<TrackingEvent> events = database.executeInTransaction(new DatabaseExecuteCallback<List<TrackingEvent>>() {

			@Override
			public List<TrackingEvent> doInDatabase(SQLiteDatabase db) {
				return database.getTrackingEventTable().loadAll(db);	
			}
		});
		// A null result from the transaction means no upload happens and the method returns false.
		if (events != null) {
			// Converts seconds to milliseconds; for example, 300 gives 300000.
			int sendFrequency = eventsIntervalSeconds * 1000;
			if (Utils.isDevBackendEnabled(this.context)) {
				// When the dev backend is enabled, the configured interval is replaced by a fixed
				// 60 seconds.
				sendFrequency = 60000;
			}
				
			long sendTimestamp = stateStore.loadTrackingEventsSendTimestamp();
			
			// Example: with a batch size of 100, 40 stored events, an interval of 300 s and the
			// last send at T, an upload happens only once the clock reaches T+300000. With 100 or
			// more stored events it happens at once.
			boolean sendEvents = (events.size() >= eventsBatchSize) || 
					(sendTimestamp + sendFrequency <= System.currentTimeMillis());
			// force skips both conditions, but sendEvents still returns false when nothing is
			// stored.
			if (sendEvents || force) {
				sentEvents = sendEvents(events);
			}
		}
		return sentEvents;
	}
	
	private boolean sendEvents(final List<TrackingEvent> events) {
		Logger.debug(TAG, "Sending events to backend...");
		
		boolean sentEvents;
		// With no stored events, nothing is sent and the timestamp is not touched, so the next
		// call checks time again.
		if (events.size() == 0) {
			Logger.debug(TAG, "Not sending events; no new events");
			sentEvents = false;
		} else {
			
			List<TrackingEvent> eventsRequest;
			// subList is a view over the loaded list. Example: with 250 loaded and a batch size of
			// 100, the first 100 are sent.
			if (events.size() > eventsBatchSize) {
				eventsRequest = events.subList(0, eventsBatchSize);
			} else {
				eventsRequest = events;
			}
			
			if (Logger.isDebugLevel()) {
				Logger.debug(TAG, "* Got {0} new events", eventsRequest.size());
				for (TrackingEvent event : eventsRequest) {
					Logger.debug(TAG, "* {0}", event);
				}
			}
			
			try {
				// If this call throws, the database and timestamp stay unchanged, so the same
				// events are offered again on the next call.
				backendCommunication.sendTrackingEvents(eventsRequest, advertisingId, appType.toString(), false, Utils.getStoreId(context));
				final List<TrackingEvent> list = eventsRequest;
				// Deleting the sent rows and saving the send time share one transaction callback,
				// so both happen together after a successful upload.
				sentEvents = database.executeInTransaction(new DatabaseExecuteCallback<Boolean>() {

					@Override
					public Boolean doInDatabase(SQLiteDatabase db) {
						database.getTrackingEventTable().deleteEvents(db, list);
						stateStore.saveTrackingEventsSendTimestamp(System.currentTimeMillis());
						// True when loaded events remain beyond this batch. In the 250 / 100
						// example it returns true, which tells the caller that another send is
						// worthwhile.
						return events.size() > list.size();
					}
				});
				Logger.debug(TAG, "* New events deleted");
				Logger.debug(TAG, "Events sent successfully");
			} catch (Exception e) {
				Logger.warn(TAG, e, "Did not send events to backend");
				sentEvents = false;
			}
		}
		
		return sentEvents;
	}
	
	/**
	 * The constant's string is sent with each upload as the app type.
	 */
	public enum AppType {
		NONE,
		ADVERTISER,
		PUBLISHER
	}
	
	/**
	 * The constant's toString value is what gets stored as the event type and used as the key for
	 * the PT lookup.
	 */
	public enum EventType {
		CLIENT_EARN,
		CLIENT_EARN_FAILED,
		CLIENT_CLAIM,
		CLIENT_CLAIM_FAILED,
		CLIENT_SERVICE_CREATE_FAILED,
		CLIENT_SERVICE_FAILED,
		IMPRESSION,
		IMPRESSION_GW,
		IMPRESSION_GW_CLOSE,
		IMPRESSION_GW_BUTTON,
		IMPRESSION_APP,
		OPEN,
		CLICK_URL_FAILED,
		CLIENT_GMS_FAILED,
		CLIENT_ADVERTISER_SESSION,
		CLIENT_PUBLISHER_SESSION,
		VIDEO_PREQUALIFICATION_WATCHED,
		VIDEO_PREQUALIFICATION_START,
		VIDEO_PREQUALIFICATION_FAILED, 
		VIDEO_PREQUALIFICATION_MUTE,
		VIDEO_PREQUALIFICATION_FULLSCREEN,
		VIDEO_PREQUALIFICATION_REPLAY,
		BANNER_NOTIFICATION_ACTION,
		CLIENT_SERVICE_EARN,
		REENGAGEMENT_CONNECT_FAILED,
		CLIENT_SERVICE_NOTIFICATION,
		REENGAGEMENT_CONNECT_TRY,
		REENGAGEMENT_CONNECT_SUCCEEDED,
		REENGAGEMENT_CONNECT_SWITCH,
		CLIENT_SERVICE_PROC_FAILED,
		REENGAGEMENT_ENABLED,
		REENGAGEMENT_DISABLED,
		REENGAGEMENT_WHITELIST_FILE,
		VIDEO_PREQUALIFICATION_CLOSED,
		VIDEO_PREQUALIFICATION_PAUSED,
		VIDEO_AD_LOAD_REQUESTED,
		VIDEO_AD_VIEW_COMPLETED,
		VIDEO_AD_PART_VIEW_COMPLETED,
		IMPRESSION_EXTERNAL,
		CLICK_EXTERNAL
	}

	/**
	 * A null pt is stored as an empty string, which getPT then treats as having no data. commit
	 * writes synchronously.
	 */
	public static void storePT(Context ctx, String pt, boolean publisher) {
		ctx.getSharedPreferences(PREF_EVENT_CONF + (publisher ? "_PUB" : "_ADV"), Utils.getMultiProcessPrefMode())
				.edit()
				.putString(PREF_EVENT_PT_KEY, (pt == null ? "" : pt))
				.commit();
	}
	
	/**
	 * Defaults to the publisher preference file.
	 */
	public static String getPT(Context ctx, String eventType) {
		return getPT(ctx, true, eventType);
	}
	
	/**
	 * The stored value is expected to be a JSON object keyed by event type. A blank value,
	 * unparseable JSON or a missing key all give "".
	 */
	public static String getPT(Context ctx, boolean publisher, String eventType) {
		String ptS = ctx.getSharedPreferences(PREF_EVENT_CONF + (publisher ? "_PUB" : "_ADV"), Utils.getMultiProcessPrefMode()).getString(PREF_EVENT_PT_KEY, "");
		if (Utils.hasText(ptS)) {
			try {
				JSONObject json = new JSONObject(ptS);
				return json.optString(eventType, "");
			} catch (JSONException e) {
				// Ignore
			}
		}
		return "";
	}
}
