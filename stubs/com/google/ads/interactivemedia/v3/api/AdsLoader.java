// Stand-in for Google's Interactive Media Ads (IMA) SDK, as the video gallery's preroll calls it.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests the ads of an ad tag; a request answers with an ads manager for it (the stand-in has
 * no ad server, so every request loads).
 */
public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private final List<AdsLoadedListener> loadedListeners = new ArrayList<AdsLoadedListener>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();

    AdsLoader() {
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void requestAds(final AdsRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only a missing tag fails; any other tag loads, with no ad server asked.
                if (request.adTagUrl == null) {
                    for (AdErrorEvent.AdErrorListener l : errorListeners) {
                        l.onAdError(new AdErrorEvent(new AdError("no ad tag")));
                    }
                    return;
                }
                AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager());
                for (AdsLoadedListener l : loadedListeners) {
                    l.onAdsManagerLoaded(event);
                }
            }
        });
    }

    /**
     * Ignored here; the real call tells the SDK the content ended, for postrolls.
     */
    public void contentComplete() {
    }
}
