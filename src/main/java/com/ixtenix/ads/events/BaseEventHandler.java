/*
 * Base for handlers that turn ad adapter lifecycle callbacks into analytics events. Subclasses
 * implement each callback and report it through logEvent, passing the logger held here via
 * getEventLogger.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;

public abstract class BaseEventHandler {

    private static final String TAG = BaseEventHandler.class.getSimpleName();
    /**
     * May be null; in that case logEvent only writes a warning.
     */
    private O7EventLogger eventLogger;
    private O7AdsLogger mLogger;

    public BaseEventHandler(O7EventLogger eventLogger) {
        this.eventLogger = eventLogger;
        mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);
    }

    /**
     * Uses the logger passed in, not the field, so the caller decides which logger receives the
     * event. Synchronized on the handler, so events from different threads are sent one at a time.
     * The params object is flattened to a key/value array only when a logger exists.
     */
    protected synchronized void logEvent(O7EventType eventType, O7EventParams params, O7EventLogger eventLogger){
        if (eventLogger != null) {
            eventLogger.logEvent(eventType, params.getParamsArray());
        } else {
            mLogger.warning("logEvent called but eventLogger not initialized. Doing nothing");
        }
    }

    public O7EventLogger getEventLogger() {
        return eventLogger;
    }

    /**
     * Callbacks a subclass must handle, one per adapter lifecycle step; an implementation may
     * leave a callback empty.
     */
    public abstract void fetchCalled(final BaseAdapter baseAdapter);
    public abstract void showCalled(final BaseAdapter baseAdapter);
    public abstract void timeoutCalled(BaseAdapter baseAdapter);
    public abstract void onAdLoadSuccessCalled(BaseAdapter baseAdapter);
    public abstract void onAdLoadFailCalled(BaseAdapter baseAdapter, O7LoadStatus error);
    public abstract void onAdShowSuccessCalled(BaseAdapter baseAdapter);
    public abstract void onAdShowFailCalled(BaseAdapter baseAdapter);
    public abstract void onAdClickCalled(BaseAdapter baseAdapter);
    public abstract void onAdClosedCalled(BaseAdapter baseAdapter, boolean reward);
    public abstract void onVpaidFailedCalled(BaseAdapter baseAdapter);
    public abstract void onWaterfallStarted();
    public abstract void onSkipped(BaseAdapter adapter, AdapterSkipReason adapterSkipReason);

}
