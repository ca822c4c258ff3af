// Stand-in for Google's Interactive Media Ads (IMA) SDK, as the video gallery's preroll calls it.
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the loaded ad: init reports it loaded; start has it shown (the content paused, the ad
 * started) and then closed (the content resumed, all ads completed).
 */
public class AdsManager {
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<AdEvent.AdEventListener>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();
    private boolean destroyed;

    AdsManager() {
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    private void fire(AdEvent.AdEventType type) {
        for (AdEvent.AdEventListener l : new ArrayList<AdEvent.AdEventListener>(eventListeners)) {
            if (!destroyed) {
                l.onAdEvent(new AdEvent(type));
            }
        }
    }

    public void init() {
        fire(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        // The whole ad runs at once, with no VideoAdPlayer call; the real SDK plays it and resumes
        // the content only after it ends.
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        fire(AdEvent.AdEventType.STARTED);
        fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
    }
}
