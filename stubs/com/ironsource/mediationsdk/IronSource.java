// Stand-in for the ironSource mediation SDK (an ad service, not rebuilt here): only the members the
// project calls. Once initialised a rewarded video is available (unless a test set standInNoFill, when there
// is none and interstitial loads fail with no fill); loading an interstitial answers ready; a show
// answers opened, shown (the video played and rewarded), then closed, on the main thread.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public final class IronSource {

    /** Stand-in only: there are no ads. */
    public static volatile boolean standInNoFill;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static boolean initialized;
    private static boolean interstitialReady;

    /**
     * Only marks the stub initialised, unlike the real SDK, which also initialises itself with the
     * app key.
     */
    public static void init(Activity activity, String appKey) {
        initialized = true;
    }

    /**
     * The listener is dropped in this stub, so no SDK log messages ever reach it.
     */
    public static void setLogListener(LogListener listener) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    /**
     * Lifecycle calls do nothing in this stub; the real SDK uses them to follow the activity.
     */
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void loadInterstitial() {
        final boolean fill = initialized && !standInNoFill;
        handler.post(new Runnable() {
            @Override
            public void run() {
                interstitialReady = fill;
                if (fill) {
                    interstitialListener.onInterstitialAdReady();
                } else {
                    interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(509, "No ads to show"));
                }
            }
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial() {
        interstitialReady = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                interstitialListener.onInterstitialAdOpened();
                interstitialListener.onInterstitialAdShowSucceeded();
                interstitialListener.onInterstitialAdClosed();
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return initialized && !standInNoFill;
    }

    public static void showRewardedVideo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                rewardedVideoListener.onRewardedVideoAdOpened();
                rewardedVideoListener.onRewardedVideoAdStarted();
                rewardedVideoListener.onRewardedVideoAdEnded();
                rewardedVideoListener.onRewardedVideoAdRewarded(new Placement("DefaultRewardedVideo", "Virtual Item", 1));
                rewardedVideoListener.onRewardedVideoAdClosed();
            }
        });
    }
}
