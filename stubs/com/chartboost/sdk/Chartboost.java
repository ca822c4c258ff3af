// Stand-in for the Chartboost SDK (an ad service, not rebuilt here): only the members the project
// calls. Caching answers cached on the main thread (or failed with standInLoadError when a test set
// it); showing a cached ad answers displayed, the completed video and its reward (rewarded videos),
// dismissed, then closed. The delegate set last gets the answers.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {

    /** Stand-in only: the error every cache request answers with (null: cached). */
    public static volatile CBError.CBImpressionError standInLoadError;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> interstitials = new HashSet<>();
    private static final Set<String> rewardedVideos = new HashSet<>();
    private static ChartboostDelegate delegate;

    /**
     * Does nothing here; no session is started, and the id and signature are ignored.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setShouldHideSystemUI(boolean hide) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static String getSDKVersion() {
        // A fixed text here, not the version number the real SDK gives.
        return "stand-in";
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /**
     * Always false here; the real SDK gives true when the press closed an ad.
     */
    public static boolean onBackPressed() {
        return false;
    }

    /**
     * shouldRequestInterstitial is never asked here, unlike the real SDK.
     */
    public static void cacheInterstitial(final String location) {
        final CBError.CBImpressionError error = standInLoadError;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    interstitials.add(location);
                    delegate.didCacheInterstitial(location);
                } else {
                    delegate.didFailToLoadInterstitial(location, error);
                }
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return interstitials.contains(location);
    }

    public static void showInterstitial(final String location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is drawn and no click is ever reported; the display callbacks come back
                // to back.
                if (!interstitials.remove(location) || !delegate.shouldDisplayInterstitial(location)) {
                    return;
                }
                delegate.didDisplayInterstitial(location);
                delegate.didDismissInterstitial(location);
                delegate.didCloseInterstitial(location);
            }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        final CBError.CBImpressionError error = standInLoadError;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    rewardedVideos.add(location);
                    delegate.didCacheRewardedVideo(location);
                } else {
                    delegate.didFailToLoadRewardedVideo(location, error);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String location) {
        return rewardedVideos.contains(location);
    }

    public static void showRewardedVideo(final String location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!rewardedVideos.remove(location) || !delegate.shouldDisplayRewardedVideo(location)) {
                    return;
                }
                delegate.willDisplayVideo(location);
                delegate.didDisplayRewardedVideo(location);
                delegate.didCompleteRewardedVideo(location, 1);
                delegate.didDismissRewardedVideo(location);
                delegate.didCloseRewardedVideo(location);
            }
        });
    }
}
