/*
 * Keeps the latest grid JSON read from local storage, with its timestamp and a freshness flag, and
 * stores the app version and last grid time in shared preferences. After the context and event
 * reporter are set, init opens the preferences and checks for an app update; this must come before
 * any grid load, since onGridLoad reads those preferences. onGridReady reads the stored response
 * and onGridLoad checks its timestamp against the stored one. It then records the result and
 * passes the data, time and freshness to every registered OnDataLoad callback.
 */
package com.ixtenix.funnetworks.promo.news;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsGridDataProxy {
	protected final String TAG = getClass().getSimpleName();

	protected final String LAST_APP_VERSION_PREF_KEY = "NewsGridDataProxy.App.LastVersion";
	protected final String LAST_GRID_TIME_PREF_KEY = "NewsGridDataProxy.Grid.LastTime";
	/**
	 * Guarded by its own monitor so callbacks can be added or removed from other threads while a
	 * load is being passed on.
	 */
	private final List<OnDataLoad> callbacks = new ArrayList<OnDataLoad>();

	private Context context;
	private GridDataEventReporter gridDataEventReporter;

	private SharedPreferences prefs;
	private boolean isAppUpdate;
	private JSONObject data;
	private Date dataTime;
	private boolean isFreshData;

	public void init() {
		Log.d(TAG, "init");
		// Must run before checkAndHandleAppUpdate, which reads and writes these preferences.
		prefs = context.getSharedPreferences("prefs", 0);

		isAppUpdate = checkAndHandleAppUpdate();
	}

	protected boolean checkAndHandleAppUpdate() {
		boolean updated = false;
		int lastVersionCode = prefs.getInt(LAST_APP_VERSION_PREF_KEY, -1);
		int versionCode = 1;
		// A missing version reads as -1, so a first install also gets here: it clears the grid
		// time and stores version 1, but the check below keeps it from being reported as an
		// update.
		if (lastVersionCode != versionCode) {

			// Store current version and start fresh
			SharedPreferences.Editor editor = prefs.edit();
			// With the stored grid time removed, the next grid counts as fresh, because
			// lastGridTime then falls back to zero.
			editor.remove(LAST_GRID_TIME_PREF_KEY);
			editor.putInt(LAST_APP_VERSION_PREF_KEY, versionCode);
			editor.commit();

			if (lastVersionCode != -1) { // ignore fresh install
				Log.d(TAG, "App updated from version: " + lastVersionCode + " to " + versionCode);
				gridDataEventReporter.onAppUpdate(String.valueOf(versionCode));
				updated = true;
			}
		}

		return updated;
	}

	protected void onGridLoad(JSONObject gridJson) {
		// A missing gts and a gts of zero both give 0 and are handled the same way.
		long gts = gridJson.optLong("gts", 0);
		if (gts == 0) {
			Log.w(TAG, "Grid timestamp (gts) is missing");
			gridDataEventReporter.onMissingDataTimestampError();
			clearData();
		} else {
			Date gridTime;
			try {
				gridTime = new Date(gts);
			} catch (Exception e) {
				Log.w(TAG, "Grid timestamp (gts) is not valid: " + gts, e);
				gridDataEventReporter.onMissingDataTimestampError();
				clearData();
				return;
			}

			// With no stored time this is the epoch, so any positive gts counts as newer.
			Date lastGridTime = new Date(prefs.getLong(LAST_GRID_TIME_PREF_KEY, 0));
			// An older grid is reported but still accepted, and its time overwrites the stored
			// one. Example: stored 2000 and gts 1500 reports an error, stores 1500 and marks the
			// data not fresh.
			if (lastGridTime.after(gridTime)) {
				Log.w(TAG, "New grid is older than old: " + lastGridTime + " > " + gridTime);
				gridDataEventReporter.onOlderDataError(lastGridTime);
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(LAST_GRID_TIME_PREF_KEY, gridTime.getTime());
			editor.commit();

			this.data = gridJson;
			this.dataTime = gridTime;
			// Fresh only when strictly newer: stored 1000 with gts 1000 gives false, while gts
			// 2000 gives true.
			this.isFreshData = gridTime.after(lastGridTime);
			gridDataEventReporter.onDataOk(isFreshData);
			callOnDataLoad();
		}
	}

	public JSONObject loadGridJson() {
		try {
			// Returns null when nothing is stored or when reading or parsing fails, so callers
			// only need a null check.
			String jsonResponse = Util.retrieveData(context, "jsonResponse");
			if (jsonResponse != null) {
				return new JSONObject(jsonResponse);
			}
		} catch (IOException | JSONException e) {
			Log.w(TAG, "loadGridJson exception", e);

		}
		return null;
	}

	public void onGridReady() {
		JSONObject jsonObject = loadGridJson();
		if (jsonObject != null) {
			onGridLoad(jsonObject);
		}
	}

	public void updateNewsTimestamp(Date newsTs) {
		// Uses its own key, which clearPrefs does not remove.
		prefs.edit().putLong("timestamp", newsTs.getTime()).commit();
	}

	protected void clearData() {
		data = null;
		// dataTime becomes the epoch rather than null, so getDataTime still returns a Date after a
		// failed load.
		dataTime = new Date(0);
		isFreshData = false;
	}

	public void clearPrefs() {
		// With both keys gone, the next init reads version -1 and behaves like a first install,
		// reporting no update.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(LAST_APP_VERSION_PREF_KEY);
		editor.remove(LAST_GRID_TIME_PREF_KEY);
		editor.commit();
	}

	public boolean isAppUpdate() {
		return isAppUpdate;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public Date getDataTime() {
		return dataTime;
	}

	public boolean isFreshData() {
		return isFreshData;
	}

	public void setGridDataEventReporter(
			GridDataEventReporter gridDataEventReporter) {
		this.gridDataEventReporter = gridDataEventReporter;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	// Data load callbacks

	public void addOnDataLoadCallback(OnDataLoad callback) {
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	public void removeNewsDataParserCallback(OnDataLoad callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void callOnDataLoad() {
		// Callbacks run on a copy taken under the lock, so a callback may add or remove callbacks
		// without disturbing the loop, and the lock is not held while calling out.
		ArrayList<OnDataLoad> tmpList = new ArrayList<OnDataLoad>();
		synchronized (callbacks) {
			tmpList.addAll(callbacks);
		}

		for (OnDataLoad callback : tmpList) {
			callback.onDataLoad(data, dataTime, isFreshData);
		}
	}
}
