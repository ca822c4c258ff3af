/*
 * Queues BigQuery events in their own SharedPreferences file and later replays them into a
 * BigQueryTracker. logEvent stores an event's raw data under a time-based key. logEventsFromQueue
 * hands each stored string to the tracker, removes the keys in one commit and then asks the
 * tracker to send.
 */
package com.ixtenix.funnetworks.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BQEventQueue {

	/**
	 * Serves as both the file name and the key prefix.
	 */
	private static final String PREF_BQ_EVENT_QUEUE = "bqEventQueue";


	/**
	 * Stores an event in the queue, keyed by the current time.
	 */
	public static void logEvent(Context context, BigQueryEvent bqEvent) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_BQ_EVENT_QUEUE,	Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_BQ_EVENT_QUEUE + System.currentTimeMillis(), bqEvent.data).commit();
	}

	public static void logEventsFromQueue(Context context, BigQueryTracker bqTracker) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_BQ_EVENT_QUEUE, Context.MODE_PRIVATE);
		Map<String, ?> map = prefs.getAll();
		if (map != null && map.size() != 0) {
			SharedPreferences.Editor editor = prefs.edit();

			boolean forceActive = false;

			for (String key : map.keySet()) {
				String bqEventStr = prefs.getString(key, null);
				if (bqEventStr != null) {
					String payloadStr;
					// The "fE" flag sits in JSON text stored under "data"; only "true", in any
					// case, forces sending. On a JSONException the trace is printed and the event
					// is still queued.
					try {
						JSONObject jsonObject = new JSONObject(bqEventStr);
						payloadStr = jsonObject.getString("data");
						JSONObject payload = new JSONObject(payloadStr);
						forceActive = Boolean.parseBoolean(payload.getString("fE"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					BigQueryEvent bqEvent = new BigQueryEvent(bqEventStr);
					bqTracker.addEvent(bqEvent, forceActive);

					// A forced event is flushed at once, with the forced flag set.
					if (forceActive) {
						bqTracker.sendEventsToBackend(true);
					}
				}

				editor.remove(key);
			}
			editor.commit();

			bqTracker.sendEventsToBackend();
		}
	}
}
