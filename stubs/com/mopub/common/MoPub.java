// Stand-in for the MoPub SDK (an ad service, not rebuilt here): only the members the project
// calls. Loading a rewarded video answers success on the main thread (or failure with
// MoPubView.standInLoadError when a test set it); a show answers started, completed with its
// reward, then closed.
package com.mopub.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPub {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> loaded = new HashSet<>();
    private static MoPubRewardedVideoListener listener;

    /**
     * Does nothing in this stub, unlike the SDK, which sets up rewarded video for the activity.
     */
    public static void initializeRewardedVideo(Activity activity) {
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(String adUnitId) {
        loadRewardedVideo(adUnitId, null);
    }

    /**
     * The request parameters are dropped in this stub, unlike the SDK, which sends them with the
     * request.
     */
    public static void loadRewardedVideo(final String adUnitId, MoPubRewardedVideoManager.RequestParameters parameters) {
        final MoPubErrorCode error = MoPubView.standInLoadError;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    loaded.add(adUnitId);
                    listener.onRewardedVideoLoadSuccess(adUnitId);
                } else {
                    listener.onRewardedVideoLoadFailure(adUnitId, error);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded.remove(adUnitId)) {
                    listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
                    return;
                }
                listener.onRewardedVideoStarted(adUnitId);
                listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), MoPubReward.success("coins", 1));
                listener.onRewardedVideoClosed(adUnitId);
            }
        });
    }
}
