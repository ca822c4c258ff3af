// Stand-in for Google's Interactive Media Ads (IMA) SDK, as the video gallery's preroll calls it.
package com.google.ads.interactivemedia.v3.api;

/** A step of the ad: loaded, started, all done, or the content to pause or resume. */
public class AdEvent {
    /**
     * Only five of the real SDK's event types exist here.
     */
    public enum AdEventType {
        LOADED, STARTED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    private final AdEventType type;

    public AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type.name();
    }
}
