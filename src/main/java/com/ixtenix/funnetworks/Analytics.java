/*
 * Static analytics entry points that take an activity, or an event id with either varargs or a
 * string map of parameters and an optional timed flag; every method body is empty, so each call
 * returns at once with no effect.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;

import java.util.Map;

public class Analytics {

    public static void createSessionNotifier(Activity mainActivity) {}

    public static void startSession(Activity activity, String apiKey, boolean testMode) {}

    public static void endSession(Activity activity) {}

    public static void logEvent(String eventID, Object... params) {}

    public static void logEvent(String eventID, Map<String,String> parameters) {}

    /**
     * Same empty body as the other logEvent overloads, so the timed flag and parameters are
     * discarded.
     */
    public static void logEvent(String eventID, boolean timedEvent, Object... params) {}

    public static void logEvent(String eventID, boolean timedEvent, Map<String,String> parameters) {}

    public static void startTimedEvent(String eventID, Object... params) {}

    public static void endTimedEvent(String eventID) {}
}
