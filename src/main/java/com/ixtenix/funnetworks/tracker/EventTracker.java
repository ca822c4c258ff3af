/*
 * Records analytics events into a BigQueryTracker, deciding per group whether each is forced, and
 * tracks app sessions in SharedPreferences. The logEvent overloads funnel string pairs or prebuilt
 * events into logEvent(BigQueryEvent, boolean), which consults isGroupIdEnabled and publishes at
 * once for the session and purchase groups. Two separate session schemes keep start and end
 * timestamps in different preference files: startSession and endSession use one file, while
 * startSessionDevel, newSession, endSessionDevel and sessionEndFailSafe use another, plus an
 * ended-properly flag. Billing results arrive through the EventBus and are logged as purchase
 * events until the activity is destroyed.
 */
package com.ixtenix.funnetworks.tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Pair;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventTracker implements NonObfuscatable, EventListener {

	public static final String PREFS_EVENT_TRACKER_KEY = "prefsEventTrackerKey";
	public static final String SHARED_PREF_NEW_SESSION_DEVEL = "prefsEventTrackerDevel";
	public static final String PREFS_SESSION_ID_KEY = "prefsSessionIdKey";
	private static final String PREFS_SESSION_START_KEY = "prefsSessionStartKey";
	private static final String PREFS_SESSION_END_KEY = "prefsSessionEndKey";
	private static final String PREFS_SESSION_END_CALLED_KEY = "prefsSessionEndCallKey";
	/**
	 * Gap after a recorded session end beyond which the next start counts as a new session: 3 × 60
	 * × 1000 = 180,000 ms.
	 */
	private static final long SESSION_TIMEOUT = 3 * 60 * 1000; // 3 minutes

	private final Activity activity;
	private final BigQueryTracker tracker;
	
	private static final String TAG = EventTracker.class.getSimpleName();
	/*
	 * Group IDs that are always enabled, regardless of remote configuration
	 */
	private static final String [] permanentEvents = new String [] {
		"session",
		"gc",
		"bee7",
		"game-features",
		"button-click",
		"purchase",
		"minigame-start"
	};
    
	/**
	 * Gates logging of BILLING_RECEIPT_DATA in onEvent; verification results are logged regardless
	 * of this flag.
	 */
	private boolean logPurchaseReceipt = true;

	/*
	 * Use this constructor to specify your own backend
	 */
	public EventTracker(Activity activity, BigQueryTracker tracker) {
		this.activity = activity;
		this.tracker = tracker;
		EventBus.getInstance().addListener(CommonEvents.BILLING_VERIFY_IAP_RESULT, this);
		EventBus.getInstance().addListener(CommonEvents.BILLING_RECEIPT_DATA, this);
		EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_DESTROY, this);
		// A NullPointerException from init is rethrown as a RuntimeException with a reinstall
		// message; other exceptions pass through unchanged.
		try {
			tracker.init();
		} catch (NullPointerException e) {
			throw new RuntimeException("Bad install, user asked to reinstall. Possible missing native libs.");
		}
	}
    
	/*
	 * Use this constructor for default BQ backend
	 */
	public EventTracker(Activity activity) {
		this(activity, new BigQueryTracker(activity));
	}

	public void logEvent(String[] events, String... params) {
		// Expects events as {name, group}, as laid out in EventTrackerCommonEvents; an array
		// shorter than two throws ArrayIndexOutOfBoundsException.
		logEvent(events[0], events[1], params);
	}
    
	public void logEvent(String event, String group, String... params) {
		logEvent(event,group,false,params);
	}
    
	public void logEvent(String event, String group, boolean noRemoteConfig,String... params) {
		BigQueryEvent.Builder eventBuilder = new BigQueryEvent.Builder(group,event);
	       
		// params are read as key/value pairs, so an odd-length array is ignored entirely; a
		// non-numeric value for res throws NumberFormatException.
		if (params != null && params.length % 2 == 0)
			for (int i = 0; i < params.length / 2; i++) {
				if (params[i * 2].equals("res")) {
					eventBuilder.setElapsedTime(Long.valueOf(params[i * 2 + 1]));
				}
			}
       
		// Keys other than p1 to p5 and data are skipped. For example ("p1","a","p3","7") sets P1
		// to "a" and P3 to 7; a repeated key calls its setter again.
		if (params != null && params.length % 2 == 0)
			for (int i = 0; i < params.length / 2; i++) {
				if (params[i * 2].equals("p1")) {
					eventBuilder.setP1(params[i * 2 + 1]);
					continue;
				}
				if (params[i * 2].equals("p2")) {
					eventBuilder.setP2(params[i * 2 + 1]);
					continue;
				}
				if (params[i * 2].equals("p3")) {
					eventBuilder.setP3(Long.parseLong(params[i * 2 + 1]));
					continue;
				}
				if (params[i * 2].equals("p4")) {
					eventBuilder.setP4(Long.parseLong(params[i * 2 + 1]));
					continue;
				}
				if (params[i * 2].equals("p5")) {
					eventBuilder.setP5(params[i * 2 + 1]);
					continue;
				}
				if (params[i * 2].equals("data")) {
					eventBuilder.setCustomData(params[i * 2 + 1]);
					continue;
				}
			}
       
		logEvent(eventBuilder.build(activity), noRemoteConfig);	    
    
	}
    
	public void logEvent(BigQueryEvent event) {
		logEvent(event, false);
	}
    
	public void logEvent(BigQueryEvent event, boolean noRemoteConfig) {
		String groupId = event.getGroupID();
		// noRemoteConfig forces the event outright; otherwise the group decides through
		// isGroupIdEnabled.
		boolean forceEvent = noRemoteConfig || isGroupIdEnabled(groupId);
		this.tracker.addEvent(event, forceEvent);
		// Session and purchase events are sent immediately with both force flags set.
		if(groupId.equals("session") || groupId.equals("purchase")){
			publishEvents(true, true);
		}
	}
    
	public void startSession() {
		SharedPreferences prefs =
				this.activity.getSharedPreferences(
						PREFS_EVENT_TRACKER_KEY, Activity.MODE_PRIVATE);
		// getLong throws ClassCastException when a non-long value sits under the key; removing it
		// lets the reads below fall back to -1.
		try {
			prefs.getLong(PREFS_SESSION_START_KEY, -1);
		} catch (ClassCastException cce) {
			prefs.edit().remove(PREFS_SESSION_START_KEY).commit();
		}
		try {
			prefs.getLong(PREFS_SESSION_END_KEY, -1);
		} catch (ClassCastException cce) {
			prefs.edit().remove(PREFS_SESSION_END_KEY).commit();
		}
		long startTime = prefs.getLong(PREFS_SESSION_START_KEY, -1);
		long endTime = prefs.getLong(PREFS_SESSION_END_KEY, -1);
		long currentTime = System.currentTimeMillis();
       
		//if now is after session_timeout of the last time play was called
		//send new_session event
		if (startTime != -1 && endTime != -1) {
			if (currentTime > endTime + SESSION_TIMEOUT && endTime > startTime) {
				long duration = endTime - startTime;
				logEvent(EventTrackerCommonEvents.eventNewSession[0], EventTrackerCommonEvents.eventNewSession[1],
						new String[]{"res", String.valueOf(duration)});
               
				// In this preference file the session id is kept as an int and incremented only on
				// a timed-out restart.
				int id = prefs.getInt(PREFS_SESSION_ID_KEY, 0);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putLong(PREFS_SESSION_START_KEY, currentTime);
				edit.putInt(PREFS_SESSION_ID_KEY, id + 1);
				edit.commit();
				EventBus.getInstance().fireEvent(CommonEvents.NEW_SESSION);
			} 
		} else if (startTime == -1 && endTime == -1) {
			logEvent(EventTrackerCommonEvents.eventNewSession[0], EventTrackerCommonEvents.eventNewSession[1]);
			EventBus.getInstance().fireEvent(CommonEvents.NEW_SESSION);
		}
		// Records the start for a first run or after a lost start value; an existing start is kept
		// until a timed-out session resets it above.
		if (startTime == -1) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(PREFS_SESSION_START_KEY, currentTime);
			edit.commit();
		}
	}

	@SuppressLint("DefaultLocale")
	public void startSessionDevel(BigQueryTracker bqTracker) {
		Logger.debug(TAG, "");
       
		SharedPreferences prefs =
				this.activity.getSharedPreferences(
						SHARED_PREF_NEW_SESSION_DEVEL, Activity.MODE_PRIVATE);
		long startTime = prefs.getLong(PREFS_SESSION_START_KEY, -1);
		long endTime = prefs.getLong(PREFS_SESSION_END_KEY, -1);
		long currentTime = System.currentTimeMillis();
           
		boolean endSessionCalled = prefs.getBoolean(PREFS_SESSION_END_CALLED_KEY, false);
		Logger.debug(TAG, String.format("startSessionDevel - " +
				"start: %d, end: %d, curr: %d, endSessionCalled: %b", startTime, endTime, currentTime, endSessionCalled));
       
		// Missing either timestamp is treated as a first session: duration 0 and -1 days since the
		// last one.
		if (startTime == -1 || endTime == -1) {         
			newSession(0, -1, bqTracker);
		} else {
			//new session if the previous one was not ended properly,
			//or if now is after session_timeout of the last session end
			if (!endSessionCalled || (currentTime > endTime + SESSION_TIMEOUT && endTime > startTime)) {
				// When the previous session was never ended, the end may predate the start, so max
				// picks the later one. E.g. start 10,000, end 70,000, now 70,000 plus two days
				// gives duration 60,000 and 2 days since.
				long lastEnd = Math.max(endTime, startTime);
				long duration = lastEnd - startTime;
				long timeSinceLastSession = currentTime - lastEnd;
				long daysSinceLastSession = TimeUnit.MILLISECONDS.toDays(timeSinceLastSession);
				newSession(duration, daysSinceLastSession, bqTracker);                   
			}               
		}
		// Clearing the flag means a later start with no endSessionDevel in between counts as an
		// unfinished session.
		prefs.edit().putBoolean(PREFS_SESSION_END_CALLED_KEY, false).apply();
	}
       
	@SuppressLint("DefaultLocale")
	private void newSession(long duration, long daysSinceLastSession, BigQueryTracker bqTracker) {
		Logger.debug(TAG, "");
       
		SharedPreferences prefs =
				this.activity.getSharedPreferences(
						SHARED_PREF_NEW_SESSION_DEVEL, Activity.MODE_PRIVATE);
		// The event carries the id read before the increment, so the first session is numbered 0.
		long id = prefs.getLong(PREFS_SESSION_ID_KEY, 0);
       
		prefs.edit().putLong(PREFS_SESSION_ID_KEY, id + 1).apply();
        
		Logger.debug(TAG, String.format("newSessionDevelEvent - " +
				"duration: %d, sessionId: %d, daysSinceLastSession: %d", duration, id, daysSinceLastSession));
        
		BigQueryEvent event = new BigQueryEvent.Builder
				(EventTrackerCommonEvents.eventNewSessionDevel[1],EventTrackerCommonEvents.eventNewSessionDevel[0])
				.setElapsedTime(duration)
				.setP3(daysSinceLastSession)
				.setSessionSequenceNumber(id)
				.build(this.activity.getApplicationContext());
		
		// Forced past the group check and sent at once, since session-devel is not among
		// permanentEvents.
		bqTracker.addEvent(event,true);
		bqTracker.sendEventsToBackend(true,true);

		SharedPreferences.Editor edit = prefs.edit();
		long currentTime = System.currentTimeMillis();
		// The start time is written after the event is sent; the old end stays until
		// endSessionDevel or sessionEndFailSafe overwrites it.
		edit.putLong(PREFS_SESSION_START_KEY, currentTime);
		edit.apply();
		// Listeners receive the same pre-increment id that the event carries.
		EventBus.getInstance().fireEvent(CommonEvents.NEW_SESSION_DEVEL, Long.valueOf(id));
	}
    
	public void endSessionDevel() {
		Logger.debug("");
		SharedPreferences prefs =
				this.activity.getSharedPreferences(SHARED_PREF_NEW_SESSION_DEVEL, Activity.MODE_PRIVATE);
		// End time and ended-properly flag are stored in two separate asynchronous apply edits.
		prefs.edit().putLong(PREFS_SESSION_END_KEY, System.currentTimeMillis()).apply();
        
		//mark that the session was ended properly
		prefs.edit().putBoolean(PREFS_SESSION_END_CALLED_KEY, true).apply();
	}

	/**
	 * Static so it runs with only a Context; it writes the end time but not the flag, so the next
	 * startSessionDevel still starts a new session.
	 */
	public static void sessionEndFailSafe(Context ctx) {
		Logger.debug("");
		SharedPreferences prefs =
				ctx.getSharedPreferences(SHARED_PREF_NEW_SESSION_DEVEL, Activity.MODE_PRIVATE);
		prefs.edit().putLong(PREFS_SESSION_END_KEY, System.currentTimeMillis()).apply();
	}

	public void endSession() {
		SharedPreferences prefs =
				this.activity.getSharedPreferences(
						PREFS_EVENT_TRACKER_KEY, Activity.MODE_PRIVATE);
		// commit writes synchronously, so the end time is on disk before this returns.
		prefs.edit().putLong(PREFS_SESSION_END_KEY, System.currentTimeMillis()).commit();
	}

	/**
	 * Publishes events
	 * */
	 public void publishEvents() {
		 // Passes forceNotEnough false and forceNoGrid true to sendEventsToBackend.
		 publishEvents(false,true);
	 }
	 
	 /**
	  * Publishes events
	  * 
	  * Can trigger request if you do not have enough events
	  * */
	 public void publishEvents(boolean forceNotEnough,
			 boolean forceNoGrid){
		 this.tracker.sendEventsToBackend(forceNotEnough, forceNoGrid);
	 }

	 private boolean isGroupIdEnabled(String groupID) {
		 boolean result = false;
		 // Debuggable builds enable every group. Release builds enable permanentEvents, then
		 // groups listed in the GridResponse that Util.JSONToObj returns for "jsonResponse"; a
		 // null response, a null list or an IOException leaves the group disabled.
		 if ((this.activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != ApplicationInfo.FLAG_DEBUGGABLE) {
			 if(Arrays.asList(permanentEvents).contains(groupID)) {
				 result = true;
			 } else {
				 try {
					 GridResponse gr = Util.JSONToObj(this.activity, "jsonResponse", GridResponse.class);
					 if(gr != null && gr.activeEventGroups != null && gr.activeEventGroups.contains(groupID)){
							 result = true;
					 }
				 } catch (IOException e) {
					e.printStackTrace();
				}
			 } 
		 } else {
			 result = true;
		 }
		 return result;
	 }
    
	 public void setLogPurchaseReceipt(boolean logPurchaseReceipt) {
		 this.logPurchaseReceipt = logPurchaseReceipt;
	 }

	@Override
	public void onEvent(int eventId, Object data) {
		// Verification and receipt both belong to the purchase group, so logEvent publishes them
		// immediately.
		if(eventId == CommonEvents.BILLING_VERIFY_IAP_RESULT) {
			Boolean isValid = (Boolean) data;
			logEvent(EventTrackerCommonEvents.eventVerification, 
					"p1", 
					isValid ? "yes" : "no");
		} else if(eventId == CommonEvents.BILLING_RECEIPT_DATA && logPurchaseReceipt ) {
			@SuppressWarnings("unchecked")
			Pair<String, String> receiptWithSignatures = (Pair<String, String>) data;
			// Pair.first is logged as p2 and Pair.second as custom data.
			logEvent(EventTrackerCommonEvents.eventReceipt, 
					"p2", 
					receiptWithSignatures.first, 
					"data", 
					receiptWithSignatures.second);
		} else if(eventId == CommonEvents.MAIN_ACTIVITY_ON_DESTROY) {
			// The tracker belongs to its activity; a recreated activity makes a new one.
			EventBus.getInstance().removeListener(this);
		}
	}

	public BigQueryTracker getBQTracker() {
		return this.tracker;
	}


	/**
	 * Shape of the remote configuration; only activeEventGroups is read here, and toString shows
	 * just reportingId.
	 */
	public static class GridResponse implements NonObfuscatable {
		public String reportingId;
		public List<String> activeEventGroups;

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("(\n");
			sb.append("  reportingId = " + reportingId).append("\n");
			sb.append(")");
			return sb.toString();
		}

	}
	
}
