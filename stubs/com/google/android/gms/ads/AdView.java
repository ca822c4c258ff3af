// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members the
// project calls. A load answers as AdRequest says; the banner shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * This loads with no unit ID or size set, and throws if no listener was set, unlike the real
     * view.
     */
    public void loadAd(AdRequest request) {
        AdRequest.answerLoad(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded();
            }
        }, new AdRequest.FailListener() {
            @Override
            public void failed(int errorCode) {
                listener.onAdFailedToLoad(errorCode);
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
