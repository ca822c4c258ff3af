// Stand-in for the WelreNex ad SDK, which is not available: only the members the project calls.
// No ad service is asked: a load answers loaded, a show answers shown then closed, on the main thread.
package com.welrenex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class WelreNexInterstitialAdManager {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdEventsListener listener;

    public WelreNexInterstitialAdManager(Context context, String placementId, AdEventsListener listener) {
        this.listener = listener;
    }

    public void onAttached(Activity activity) {
    }

    public void onDetached() {
    }

    public void loadInterstitial() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.adLoaded();
            }
        });
    }

    public void showInterstitial() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.adImpression();
                listener.adDismissed();
            }
        });
    }
}
