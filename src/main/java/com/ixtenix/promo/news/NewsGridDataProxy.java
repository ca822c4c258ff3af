/*
 * Holds the latest grid JSON for the news feature with its timestamp, and notifies registered
 * OnDataLoad callbacks when a grid is accepted. setContext and setGridDataEventReporter must be
 * called before init, which opens the preferences and checks for an app update. onGridReady reads
 * the stored response. onGridLoad then checks its gts against the time kept in preferences, stores
 * the data, time and freshness, reports to the reporter and finally calls the callbacks. The
 * callback list has its own lock, but the grid fields do not.
 */
package com.ixtenix.promo.news;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.promo.news.OnDataLoad;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsGridDataProxy {

    /* Configuration */

    protected final String TAG = getClass().getSimpleName();

    protected final String LAST_APP_VERSION_PREF_KEY = "NewsGridDataProxy.App.LastVersion";
    protected final String LAST_GRID_TIME_PREF_KEY = "NewsGridDataProxy.Grid.LastTime";

    /* State */

    private final List<OnDataLoad> callbacks;

    /**
     * onGridLoad and clearData write data, dataTime and isFreshData together, while setData
     * replaces only data. dataTime stays null until one of those two methods runs.
     */
    private JSONObject data;
    private Date dataTime;
    private boolean isFreshData;
    private boolean isAppUpdate;
    private SharedPreferences prefs;

    /* Injectable */

    private GridDataEventReporter gridDataEventReporter;
    private Context context;

    public NewsGridDataProxy() {
        callbacks = new ArrayList<OnDataLoad>();
    }

    public void init() {
        Log.d(TAG, "init");
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        isAppUpdate = checkAndHandleAppUpdate();
    }

    /**
     * Returns true only when a different version was stored before; a first run, where the missing
     * value reads as -1, just records the version. Any mismatch also removes the last grid time.
     * Example: stored 0 and current 1 gives key removed, 1 saved, onAppUpdate("1") reported and a
     * result of true.
     */
    protected boolean checkAndHandleAppUpdate() {
        boolean res = false;

        int versionCode = 1;
        int lastAppVersion = prefs.getInt(LAST_APP_VERSION_PREF_KEY, -1);
        if (lastAppVersion != versionCode) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(LAST_GRID_TIME_PREF_KEY);
            editor.putInt(LAST_APP_VERSION_PREF_KEY, versionCode);
            editor.commit();

            if (lastAppVersion != -1) {
                res = true;
                Log.d(TAG, "App updated from version: " + lastAppVersion + " to " + versionCode);
                gridDataEventReporter.onAppUpdate(String.valueOf(versionCode));
            }
        }

        return res;
    }

    protected void onGridLoad(JSONObject gridJson) {
        // A missing or zero gts rejects the grid, so the held data is cleared and no callback is
        // called.
        long gts = gridJson.optLong("gts", 0);
        if (gts == 0) {
            Log.w(TAG, "Grid timestamp (gts) is missing");
            gridDataEventReporter.onMissingDataTimestampError();
            clearData();
        } else {
            Date gridTime = null;
            try {
                gridTime = new Date(gts);
            } catch (Exception e) {
                Log.w(TAG, "Grid timestamp (gts) is not valid: " + gts, e);
                gridDataEventReporter.onMissingDataTimestampError();
                clearData();
                return;
            }

            // With no stored time this is time 0, so any positive gts counts as newer. An older
            // grid is reported but still accepted, and its time replaces the stored one. Example:
            // stored 2000 and gts 1500 gives onOlderDataError, 1500 saved and isFreshData false.
            Date lastGridTime = new Date(prefs.getLong(LAST_GRID_TIME_PREF_KEY, 0));
            if (lastGridTime.after(gridTime)) {
                Log.w(TAG, "New grid is older than old: " + lastGridTime + " > " + gridTime);
                gridDataEventReporter.onOlderDataError(lastGridTime);
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(LAST_GRID_TIME_PREF_KEY, gridTime.getTime());
            editor.commit();

            data = gridJson;
            dataTime = gridTime;
            // The comparison is strict, so a grid with the same gts as the stored one is kept but
            // marked not fresh.
            isFreshData = gridTime.after(lastGridTime);

            gridDataEventReporter.onDataOk(isFreshData);

            callOnDataLoad();
        }
    }

    /**
     * Returns null when there is no stored response or it cannot be read or parsed; those errors
     * are only logged.
     */
    public JSONObject loadGridJson() {
        JSONObject jo = null;
        try {
            String json = Util.retrieveData(context, "jsonResponse");
            if (json != null) {
                jo = new JSONObject(json);
            }
        } catch (IOException e) {
            Log.w(TAG, "loadGridJson exception", e);
        } catch (JSONException e) {
            Log.w(TAG, "loadGridJson exception", e);
        }
        return jo;
    }

    public void onGridReady() {
        JSONObject jo = loadGridJson();
        if (jo != null) {
            onGridLoad(jo);
        }
    }

    public void updateNewsTimestamp(Date newsTs) {
        // Uses its own key, which clearPrefs does not remove.
        prefs.edit().putLong("timestamp", newsTs.getTime()).commit();
    }

    protected void clearData() {
        data = null;
        dataTime = new Date(0);
        isFreshData = false;
    }

    public void clearPrefs() {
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

    public void setGridDataEventReporter(GridDataEventReporter gridDataEventReporter) {
        this.gridDataEventReporter = gridDataEventReporter;
    }

    public void setContext(Context context) {
        this.context = context;
    }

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
        // The callbacks run on a copy and outside the lock. A callback can therefore add or remove
        // callbacks without affecting this loop, and other threads are not blocked while callbacks
        // run.
        List<OnDataLoad> callBacksCopy = new ArrayList<OnDataLoad>();
        synchronized (callbacks) {
            callBacksCopy.addAll(callbacks);
        }

        for (OnDataLoad callback : callBacksCopy) {
            callback.onDataLoad(this.data, this.dataTime, this.isFreshData);
        }
    }
}
