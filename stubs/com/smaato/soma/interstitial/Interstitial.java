// Stand-in for the Smaato SOMA SDK (an ad service, not rebuilt here): only the members the project
// calls. A load answers ready on the main thread (failed when a test set BannerView.standInNoFill); a
// show answers will show, then will close.
package com.smaato.soma.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;
import com.smaato.soma.BannerView;
import com.smaato.soma.internal.requests.settings.UserSettings;

public class Interstitial {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdSettings adSettings = new AdSettings();
    private final UserSettings userSettings = new UserSettings();
    private InterstitialAdListener listener;
    private boolean ready;

    public Interstitial(Context context) {
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void asyncLoadNewBanner() {
        final boolean fill = !BannerView.standInNoFill;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = fill;
                if (fill) {
                    listener.onReadyToShow();
                } else {
                    listener.onFailedToLoadAd();
                }
            }
        });
    }

    public boolean isInterstitialReady() {
        return ready;
    }

    public void show() {
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWillShow();
                listener.onWillClose();
            }
        });
    }
}
