/*
 * A single getter; the implementer returns its own tracker.
 */
package com.ixtenix.funnetworks.tracker;

/**
 * An activity that has the app's event tracker, for the screens it starts to report through.
 */
public interface EventTrackerProvider {
    EventTracker getEventTracker();
}
