// Stand-in for the Smaato SOMA SDK (an ad service, not rebuilt here): only the members the project
// calls. A load answers ready on the main thread (failed when a test set BannerView.standInNoFill); a
// show answers the video shown, played to its end, then closed.
package com.smaato.soma.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;
import com.smaato.soma.BannerView;
import com.smaato.soma.internal.requests.settings.UserSettings;

public class RewardedVideo {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdSettings adSettings = new AdSettings();
    private final UserSettings userSettings = new UserSettings();
    private RewardedVideoListener listener;

    public RewardedVideo(Context context) {
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setRewardedVideoListener(RewardedVideoListener listener) {
        this.listener = listener;
    }

    public void setAutoCloseDuration(int seconds) {
    }

    public void asyncLoadNewBanner() {
        final boolean fill = !BannerView.standInNoFill;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    listener.onReadyToShow();
                } else {
                    listener.onFailedToLoadAd();
                }
            }
        });
    }

    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWillShow();
                listener.onRewardedVideoStarted();
                listener.onFirstQuartileCompleted();
                listener.onSecondQuartileCompleted();
                listener.onThirdQuartileCompleted();
                listener.onRewardedVideoCompleted();
                listener.onWillClose();
            }
        });
    }
}
