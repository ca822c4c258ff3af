/*
 * Reads the game wall's redirect timeout and tutorial redirect flag once, from a JSON object at
 * construction, and holds the video prequalification JSON, which setVideoPrequalConfig can replace
 * at any later time.
 */
package com.cybeto.sdk.publisher;

import org.json.JSONObject;

/**
 * Settings of the game wall ad unit (GAMEWALL_AD): how long a started offer waits before the
 * redirect, and the video prequalification settings given with the unit.
 */
public class GameWallConfiguration {

    /**
     * Keys read from the configuration JSON; a missing key gives 0 or false.
     */
    private static final String KEY_REDIRECTING_TIMEOUT = "redirectingTimeout";
    private static final String KEY_TUTORIAL_REDIRECTING = "tutorialEnabledRedirecting";

    /** How the wall's offers were laid out, reported by ordinal with a click. */
    public enum LayoutType {
        /**
         * Ordinals 0 and 1 are sent as the click's lo value, so reordering these constants changes
         * what is reported.
         */
        PORTRAIT,
        LANDSCAPE_LEFT
    }

    /** What kind of unit an offer was shown in, reported by ordinal with a click. */
    public enum UnitType {
        OFFER,
        OFFER_VIDEO
    }

    private final long redirectingTimeout;
    private final boolean tutorialEnabledRedirecting;
    /**
     * Starts by wrapping null, so the getter never returns null even if setVideoPrequalConfig is
     * never called; toString then ends in "null".
     */
    private VideoPrequalGlobalConfig videoPrequalGlobalConfig = new VideoPrequalGlobalConfig(null);

    public GameWallConfiguration(JSONObject configJ) {
        // A null object gives the same defaults as missing keys: a timeout of 0 and tutorial
        // redirects off.
        if (configJ == null) {
            redirectingTimeout = 0;
            tutorialEnabledRedirecting = false;
        } else {
            redirectingTimeout = configJ.optLong(KEY_REDIRECTING_TIMEOUT, 0);
            tutorialEnabledRedirecting = configJ.optBoolean(KEY_TUTORIAL_REDIRECTING, false);
        }
    }

    /**
     * Replaces the held wrapper; a null argument gives a wrapper around null, like the initial
     * one.
     */
    public void setVideoPrequalConfig(JSONObject videoConfigJ) {
        videoPrequalGlobalConfig = new VideoPrequalGlobalConfig(videoConfigJ);
    }

    public VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        return videoPrequalGlobalConfig;
    }

    /**
     * Milliseconds.
     */
    public long getRedirectingTimeout() {
        return redirectingTimeout;
    }

    public boolean isTutorialEnabledRedirecting() {
        return tutorialEnabledRedirecting;
    }

    /**
     * The prequalification video settings shared by the units, kept as given.
     */
    public static class VideoPrequalGlobalConfig {

        private final JSONObject configJ;

        public VideoPrequalGlobalConfig(JSONObject configJ) {
            this.configJ = configJ;
        }

        @Override
        public String toString() {
            return "VideoPrequalGlobalConfig " + configJ;
        }
    }
}
