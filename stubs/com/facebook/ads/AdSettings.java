// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): only the members the
// project calls. A load answers loaded on the main thread, or fails with standInLoadError when a test set it.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {

    /** Stand-in only: the error every load answers with (null: loaded). */
    public static volatile AdError standInLoadError;

    private static final Set<String> testDevices = new HashSet<>();

    public static void addTestDevice(String deviceIdHash) {
        // Only recorded; no test ads are asked for here.
        testDevices.add(deviceIdHash);
    }

    /** Stand-in only: answers a load of the ad as set above. */
    static void answerLoad(final Ad ad, final AdListener listener, final Runnable loaded) {
        final AdError error = standInLoadError;
        post(new Runnable() {
            @Override
            public void run() {
                // With no listener the answer is dropped and the loaded step never runs, so such
                // an ad never reads as loaded, unlike the real SDK.
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    if (loaded != null) {
                        loaded.run();
                    }
                    listener.onAdLoaded(ad);
                } else {
                    listener.onError(ad, error);
                }
            }
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
