/*
 * Sink into which a provider reports clicks and closes of its ad, and named events with a result
 * and optional JSON data.
 */
package com.ixtenix.talkingfriends.ad;

/**
 * Where a provider reports what happened to its ad (clicked, closed, custom events).
 */
public interface EventLogger {
    void logClickedEvent();

    void logClosedEvent();

    void logEvent(String event, String partial, int result);

    void logEvent(String event, String partial, int result, String JSONData);
}
