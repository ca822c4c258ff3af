// Stand-in for the WelreNex ad SDK, which is not available: only the members the project calls.
// No ad service is asked: a load answers loaded on the main thread; the banner shows nothing.
package com.welrenex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class WelreNexBannerView extends FrameLayout {

    public WelreNexBannerView(Context context) {
        super(context);
    }

    public void onAttached(Activity activity) {
    }

    public void loadAd(String placementId, int refreshSeconds, final AdEventsListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.adLoaded();
            }
        });
    }
}
