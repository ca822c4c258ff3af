package com.ixtenix.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Log;

import java.util.Date;

/**
 * Sends promo lifecycle and data-freshness events to BigQuery. setContext and setBigQueryTracker
 * must be called before any event method, or it fails with a NullPointerException.
 */
public class GridDataEventReporter {
    ////////////////
    // ----- Tracking
    ////////////////

    /** Promo main group ID. */
    protected static final String BQ_EVENT_GID_PROMO_MAIN = "promo-main";

    /** Promo data group ID. */
    protected static final String BQ_EVENT_GID_PROMO_DATA = "promo-data";

    /** Promo Unity group ID. */
    protected static final String BQ_EVENT_GID_PROMO_UNITY = "promo-unity";

    protected final String TAG = getClass().getSimpleName();

    private Context context;

    private BigQueryTracker bigQueryTracker;

    ////////////////
    // ----- Methods
    ////////////////

    public void init() {
        Log.d(TAG, "init");

        onAppInit();
    }

    /**
     * Returns {@link Long} timestamp with the data freshness period from {@link GridManager} or
     * {@code null} if unable to compute the date.
     *
     * @return {@link Long} timestamp with the data freshness period from {@link GridManager} or
     *         {@code null} if unable to compute the date.
     */
    protected Long getDataTimestamp() {
        return GridManager.getGts(context);
    }

    /**
     * Returns {@link BigQueryEvent.Builder} with the given parmeters set and the timestamp from the
     * {@link GridManager}, if present.
     *
     * @param eventId event ID
     * @param groupId group ID
     * @return {@link BigQueryEvent.Builder} with the given parmeters set and the timestamp from the
     *         {@link GridManager}, if present
     */
    protected BigQueryEvent.Builder createPromoBuilder(String eventId, String groupId) {
        // Builder takes the group first and the event second, the reverse of this method's
        // parameters.
        final BigQueryEvent.Builder builder = new BigQueryEvent.Builder(groupId, eventId);
        // getDataTimestamp is called twice; each call asks GridManager again.
        if (getDataTimestamp() != null) {
            // When no timestamp exists, the elapsed time is simply left unset.
            builder.setElapsedTime(getDataTimestamp());
        }

        return builder;
    }

    /**
     * Returns {@code true} if BQ events from the given group are active.
     *
     * @param groupId the BQ group ID
     * @return {@code true} if BQ events from the given group are active
     */
    protected boolean areNewsEventsActive(String groupId) {
        return bigQueryTracker.isGroupActive(groupId);
    }

    protected void onAppInit() {
        Log.d(TAG, "onAppInit()");
        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_UNITY)) {
            final BigQueryEvent event =
                    createPromoBuilder("app-main", BQ_EVENT_GID_PROMO_UNITY).build(context);
            bigQueryTracker.addEvent(event, false);
        }
    }

    /**
     * The previous version string is sent as p2.
     */
    public void onAppUpdate(String fromVersion) {
        Log.d(TAG, "onAppUpdate: " + fromVersion);
        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_UNITY)) {
            final BigQueryEvent event =
                    createPromoBuilder("app-update", BQ_EVENT_GID_PROMO_UNITY)
                            .setP2(fromVersion).build(context);
            bigQueryTracker.addEvent(event, false);
        }
    }

    public void onFirstSceneInit() {
        Log.d(TAG, "onFirstSceneInit()");
        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_UNITY)) {
            final BigQueryEvent event =
                    createPromoBuilder("app-scene", BQ_EVENT_GID_PROMO_UNITY).build(context);
            bigQueryTracker.addEvent(event, false);
        }
    }

    public void onAppResume() {
        Log.d(TAG, "onAppResume()");
        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_UNITY)) {
            final BigQueryEvent event =
                    createPromoBuilder("app-resume", BQ_EVENT_GID_PROMO_UNITY).build(context);
            bigQueryTracker.addEvent(event, false);
        }
    }

    /**
     * appQuit is sent as p3, 1 for quit and 0 otherwise.
     */
    public void onAppPause(boolean appQuit) {
        Log.d(TAG, "onAppPause()");
        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_UNITY)) {
            final BigQueryEvent event =
                    createPromoBuilder("app-pause", BQ_EVENT_GID_PROMO_UNITY)
                            .setP3(appQuit ? 1L : 0L).build(context);
            bigQueryTracker.addEvent(event, false);
        }
    }

    public void onNewSession() {
        Log.d(TAG, "onNewSession()");
        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            final BigQueryEvent event =
                    createPromoBuilder("new-session", BQ_EVENT_GID_PROMO_MAIN).build(context);
            bigQueryTracker.addEvent(event, false);
        }
    }

    public void onMissingDataTimestampError() {
        Log.w(TAG, "onMissingDataTimestampError()");
        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_DATA)) {
            final BigQueryEvent event =
                    createPromoBuilder("data-ts-missing", BQ_EVENT_GID_PROMO_DATA).build(context);
            bigQueryTracker.addEvent(event, false);
        }
    }

    /**
     * current must not be null; it is sent as p3 in epoch milliseconds, for example 1000 for one
     * second after the epoch.
     */
    public void onOlderDataError(Date current) {
        Log.w(TAG, "OnOlderDataError: " + current);
        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_DATA)) {
            final long currentMid = current.getTime();
            final BigQueryEvent event =
                    createPromoBuilder("data-older", BQ_EVENT_GID_PROMO_DATA).setP3(currentMid)
                            .build(context);
            bigQueryTracker.addEvent(event, false);
        }
    }

    /**
     * isCurrentData is sent as p3, 1 or 0, in the promo-main group, not promo-data.
     */
    public void onDataOk(boolean isCurrentData) {
        Log.d(TAG, "OnDataOk: " + isCurrentData);
        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            final BigQueryEvent event =
                    createPromoBuilder("data-ok", BQ_EVENT_GID_PROMO_MAIN).setP3(isCurrentData ? 1L
                            : 0L).build(context);
            bigQueryTracker.addEvent(event, false);
        }
    }

    public void setBigQueryTracker(BigQueryTracker bigQueryTracker) {
        this.bigQueryTracker = bigQueryTracker;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
