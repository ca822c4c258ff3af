/*
 * Adapts EventTracker to the O7EventLogger interface used by the event handlers.
 */
package com.ixtenix.ads.events;

import android.app.Activity;

import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.tracker.EventTracker;

public class DefaultEventLogger extends EventTracker implements O7EventLogger {

    public static final String TAG = DefaultEventLogger.class.getSimpleName();

    public DefaultEventLogger(Activity activity) {
        super(activity);
    }

    public DefaultEventLogger(Activity activity,
                              BigQueryTracker bigQueryTracker) {
        super(activity, bigQueryTracker);
    }

    /**
     * Forwards the event type's ID and GID, converted to strings, as the first two arguments,
     * followed by the flattened key/value params unchanged.
     */
    @Override
    public void logEvent(O7EventType eventType, String... params) {
        super.logEvent(eventType.getID().toString(), eventType.getGID().toString(), params);
    }
}
