/*
 * Tracks which apps of a downloaded monitor list are installed, and when the host app was last
 * used. checkAppList fills the list only after setConfig has given it a URL. prepareContextData
 * then reads each listed app's install and update times from PackageManager. isPublisherInactive
 * compares the session time, which markPublisherSession writes to a private preferences file, with
 * the configured threshold. Until a configuration is set, these two methods answer null or false.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * App metrics of the publisher: which apps of the monitor list (given by the configuration's URL)
 * are installed and when they were installed and updated, reported at most every
 * monitorReportFrequency days; and when the publisher was last used.
 */
public class AppMetricsHelper {

    private static final String TAG = AppMetricsHelper.class.getName();
    private static final String PREF_APP_METRICS = "bee7AppMetrics";
    private static final String KEY_PUBLISHER_SESSION = "lastPublisherSession";
    /**
     * Milliseconds per day; as a long it keeps the day-count products below in long arithmetic.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** What is reported of one app. */
    public static class Result {
        public final long firstInstallTime;
        public final long lastUpdateTime;
        public final long lastPublisherSession;

        public Result(long firstInstallTime, long lastUpdateTime, long lastPublisherSession) {
            this.firstInstallTime = firstInstallTime;
            this.lastUpdateTime = lastUpdateTime;
            this.lastPublisherSession = lastPublisherSession;
        }
    }

    private final Context context;
    /**
     * Null until setConfig is called; every method that reads a limit checks it first.
     */
    private PublisherConfiguration.AppMetricsConfig config;
    /**
     * Empty at first, so nothing is reported or listed before checkAppList succeeds; it is
     * replaced as a whole, never edited in place.
     */
    private List<String> monitorList = new ArrayList<String>();
    /**
     * The URL the current list came from; it lets checkAppList skip the fetch while the configured
     * URL stays the same.
     */
    private String monitorListUrl;

    public AppMetricsHelper(Context context, boolean service) {
        this.context = context;
    }

    public void setConfig(PublisherConfiguration.AppMetricsConfig config) {
        this.config = config;
    }

    /**
     * Loads the monitor list when its URL changed.
     */
    public void checkAppList(PublisherBackendCommunication backendCommunication) throws Exception {
        // Also does nothing when no configuration is set or its URL is blank, and the previous
        // list stays in use.
        if (config == null || !Utils.hasText(config.getMonitorListUrl())
                || config.getMonitorListUrl().equals(monitorListUrl)) {
            return;
        }
        // Fetch and parse errors propagate before either field changes, so a failed load keeps the
        // old list and URL, and the next call tries again.
        JSONArray listJ = new JSONArray(backendCommunication.fetchString(config.getMonitorListUrl()));
        List<String> list = new ArrayList<String>(listJ.length());
        for (int i = 0; i < listJ.length(); i++) {
            list.add(listJ.getString(i));
        }
        monitorList = list;
        // Stored only after the list is complete, so monitorListUrl always names the list in use.
        monitorListUrl = config.getMonitorListUrl();
        Logger.debug(TAG, "Monitor list: {0}", monitorList);
    }

    /**
     * Metrics of the installed apps of the monitor list, at most monitorReportLimit of them, or null
     * when the last report is more recent than monitorReportFrequency days.
     */
    public Map<String, Result> prepareContextData(long lastSentTS) {
        // Due once at least frequency days have passed since lastSentTS: with frequency 7, a send
        // 6 days ago gives null, and a lastSentTS of 0 is due at once.
        if (config == null || System.currentTimeMillis() - lastSentTS < config.getMonitorReportFrequency() * DAY_MS) {
            return null;
        }
        // 0 when no session was ever marked; the same value goes into every Result.
        long lastSession = context.getSharedPreferences(PREF_APP_METRICS, Context.MODE_PRIVATE).getLong(KEY_PUBLISHER_SESSION, 0);
        Map<String, Result> data = new HashMap<String, Result>();
        for (String appId : monitorList) {
            // The limit counts installed apps found, not list entries tried; a limit of 0 gives an
            // empty map, which differs from null (not due).
            if (data.size() >= config.getMonitorReportLimit()) {
                break;
            }
            try {
                // getPackageInfo throws for an absent app, so only installed apps enter the map.
                PackageInfo info = context.getPackageManager().getPackageInfo(appId, 0);
                data.put(appId, new Result(info.firstInstallTime, info.lastUpdateTime, lastSession));
            } catch (Exception e) {
                // not installed
            }
        }
        return data;
    }

    /**
     * The publisher counts as inactive when re-engagement is on and it was not used for
     * reengageThresholdDays; strict judges by the days alone, whether re-engagement is on or not.
     */
    public boolean isPublisherInactive(boolean strict) {
        // Without strict, re-engagement must be enabled; with no configuration the answer is
        // always false.
        if (config == null || !(strict || config.isReengageEnabled())) {
            return false;
        }
        long lastSession = context.getSharedPreferences(PREF_APP_METRICS, Context.MODE_PRIVATE).getLong(KEY_PUBLISHER_SESSION, 0);
        // Strictly greater than: with a 3-day threshold, exactly 3 days since the last session
        // still counts as active, and a session never marked (0) counts as inactive.
        return System.currentTimeMillis() - lastSession > config.getReengageThresholdDays() * DAY_MS;
    }

    public boolean isPublisherInactive() {
        return isPublisherInactive(false);
    }

    /**
     * Whether appId is on the monitor list.
     */
    public boolean isAppReengageListed(String appId) {
        // Exact match; before checkAppList has loaded a list the answer is false.
        return monitorList.contains(appId);
    }

    public static void markPublisherSession(Context context) {
        // Private mode, unlike the multi-process files of the common helpers; commit writes
        // synchronously.
        context.getSharedPreferences(PREF_APP_METRICS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_PUBLISHER_SESSION, System.currentTimeMillis()).commit();
    }
}
