// Stand-in for Google's Interactive Media Ads (IMA) SDK, as the video gallery's preroll calls it.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    public AdError(String message) {
        super(message);
    }
}
