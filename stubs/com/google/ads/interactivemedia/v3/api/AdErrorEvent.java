// Stand-in for Google's Interactive Media Ads (IMA) SDK, as the video gallery's preroll calls it.
package com.google.ads.interactivemedia.v3.api;

/** An ad error, with what went wrong. */
public class AdErrorEvent {
    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }

    private final AdError error;

    public AdErrorEvent(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }
}
