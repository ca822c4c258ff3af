// Stand-in for the InMobi SDK (an ad service, not rebuilt here): only the members the project
// calls. A load answers received and succeeded on the main thread (or failed with standInLoadError
// when a test set it); a show answers will display, displayed, the reward action completed,
// then dismissed.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class InMobiInterstitial {

    /** Stand-in only: the status every load fails with (null: loaded). */
    public static volatile InMobiAdRequestStatus.StatusCode standInLoadError;

    public interface InterstitialAdListener2 {
        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdReceived(InMobiInterstitial ad);

        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onAdDisplayFailed(InMobiInterstitial ad);

        void onAdWillDisplay(InMobiInterstitial ad);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onAdDismissed(InMobiInterstitial ad);

        void onUserLeftApplication(InMobiInterstitial ad);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener2 listener;
    private boolean ready;

    /**
     * Ignores the context and placement id in this stub, unlike the InMobi SDK, which uses the
     * placement id to choose the ad it requests.
     */
    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
        this.listener = listener;
    }

    public void setListener(InterstitialAdListener2 listener) {
        this.listener = listener;
    }

    /**
     * Keywords are dropped in this stub, unlike the SDK, which sends them with the ad request.
     */
    public void setKeywords(String keywords) {
    }

    public void load() {
        final InMobiAdRequestStatus.StatusCode error = standInLoadError;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    ready = true;
                    listener.onAdReceived(InMobiInterstitial.this);
                    listener.onAdLoadSucceeded(InMobiInterstitial.this);
                } else {
                    listener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus(error));
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdWillDisplay(InMobiInterstitial.this);
                listener.onAdDisplayed(InMobiInterstitial.this);
                listener.onAdRewardActionCompleted(InMobiInterstitial.this, new HashMap<Object, Object>());
                listener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }

    /**
     * Does nothing in this stub, unlike the SDK, which frees the ad's resources.
     */
    public void destroy() {
    }
}
