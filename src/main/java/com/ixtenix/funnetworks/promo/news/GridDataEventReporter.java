/*
 * Records app lifecycle and grid-data check results as BigQuery events in the "promo-news"
 * category. Each event is built by createPromoBuilder, so it carries the grid timestamp when one
 * is stored. setContext and setBigQueryTracker must be called before init, because init at once
 * builds and sends the app-main event and every handler uses both fields. Some handlers only queue
 * their event, while app-main, app-scene, new-session and the two data errors also call
 * sendEventsToBackend. init also subscribes to the shared EventBus, so NEW_SESSION reaches
 * onNewSession through onEvent.
 */
package com.ixtenix.funnetworks.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.Date;

public class GridDataEventReporter implements EventListener {

    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    private Context context;
    private BigQueryTracker bigQueryTracker;

    public void init() {
        Log.d(TAG, "init");
        onAppInit();
        // -22: new session event
        EventBus.getInstance().addListener(CommonEvents.NEW_SESSION, this);
    }

    /**
     * Returns null when GridManager has no timestamp for this context; overriding this changes the
     * time every event carries.
     */
    protected Long getDataTimestamp() {
        return GridManager.getGts(context);
    }

    protected BigQueryEvent.Builder createPromoBuilder(String eventId) {
        BigQueryEvent.Builder result =  new BigQueryEvent.Builder("promo-news", eventId);
        // A missing timestamp leaves elapsed time unset instead of failing, so events still go out
        // before grid data has been stored.
        if (getDataTimestamp() != null) {
            result.setElapsedTime(getDataTimestamp());
        }
        return result;
    }


    protected void onAppInit() {
        Log.d(TAG, "onAppInit()");
        // The startup event is queued and flushed at once, so it does not wait for later events.
        BigQueryEvent event = createPromoBuilder("app-main").build(context);
        bigQueryTracker.addEvent(event, false);
        bigQueryTracker.sendEventsToBackend(true);
    }

    public void onAppUpdate(String appVersionCode) {
        Log.d(TAG, "onAppUpdate: " + appVersionCode);
        // The version code goes into p2 as given; the event is queued but not flushed.
        BigQueryEvent event = createPromoBuilder("app-update")
                .setP2(appVersionCode)
                .build(context);
        bigQueryTracker.addEvent(event, false);
    }

    public void onFirstSceneInit() {
        Log.d(TAG, "onFirstSceneInit()");
        BigQueryEvent event = createPromoBuilder("app-scene").build(context);
        bigQueryTracker.addEvent(event, false);
        bigQueryTracker.sendEventsToBackend(true);
    }

    public void onAppResume() {
        Log.d(TAG, "onAppResume()");
        BigQueryEvent event = createPromoBuilder("app-resume").build(context);
        bigQueryTracker.addEvent(event, false);
    }

    public void onAppPause(boolean isFinishing) {
        Log.d(TAG, "onAppPause()");
        // p3 is 1 when the activity is finishing and 0 otherwise.
        BigQueryEvent event = createPromoBuilder("app-pause")
                .setP3(isFinishing ? 1L : 0L)
                .build(context);
        bigQueryTracker.addEvent(event, false);
    }

    protected void onNewSession() {
        Log.d(TAG, "onNewSession()");
        BigQueryEvent event = createPromoBuilder("new-session").build(context);
        bigQueryTracker.addEvent(event, false);
        bigQueryTracker.sendEventsToBackend(true);
    }

    public void onMissingDataTimestampError() {
        Log.w(TAG, "onMissingDataTimestampError()");
        BigQueryEvent event = createPromoBuilder("data-ts-missing").build(context);
        // The two data error events pass true to addEvent, where the normal events pass false, and
        // both are flushed right away.
        bigQueryTracker.addEvent(event, true);
        bigQueryTracker.sendEventsToBackend(true);
    }

    public void onOlderDataError(Date oldDataTimestamp) {
        Log.w(TAG, "OnOlderDataError: " + oldDataTimestamp);
        // p3 holds the stale data time in epoch milliseconds; a null date throws here before any
        // event is built.
        long oldTsMs = oldDataTimestamp.getTime();
        BigQueryEvent event = createPromoBuilder("data-older")
                .setP3(oldTsMs)
                .build(context);
        bigQueryTracker.addEvent(event, true);
        bigQueryTracker.sendEventsToBackend(true);
    }

    public void onDataOk(boolean isData200) {
        Log.d(TAG, "OnDataOk: " + isData200);
        // p3 is 1 when isData200 is true, else 0.
        BigQueryEvent event = createPromoBuilder("data-ok")
                .setP3(isData200 ? 1L : 0L)
                .build(context);
        bigQueryTracker.addEvent(event, false);
    }

    public void setBigQueryTracker(BigQueryTracker bigQueryTracker) {
        this.bigQueryTracker = bigQueryTracker;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onEvent(int event, Object parameter) {
        // Only NEW_SESSION is handled and other event ids are ignored; init registers for
        // NEW_SESSION alone.
        switch (event) {
            case CommonEvents.NEW_SESSION:
                Log.d(TAG, "NEW_SESSION");
                onNewSession();
                break;
        }
    }

}
