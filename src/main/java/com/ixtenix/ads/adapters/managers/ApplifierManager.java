/*
 * Initializes the Unity Ads SDK at most once until an error, and routes its callbacks to one of
 * two replaceable listeners by placement id. A single fixed listener is handed to the SDK; it
 * forwards ready, start and finish events to the rewarded listener when the placement equals
 * REWARDED_PLACEMENT and to the non-rewarded listener otherwise. Both targets start as no-op
 * listeners, so events arriving before a setter call are dropped. An SDK error is only logged and
 * clears the init flag, which lets a later init call initialize again.
 */
package com.ixtenix.ads.adapters.managers;

import android.app.Activity;
import android.text.TextUtils;

import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/**
 * manages Applifier SDK.
 */

public class ApplifierManager {

    public static final String REWARDED_PLACEMENT = "rewardedVideoZone";
    public static final String NON_REWARDED_PLACEMENT = "defaultVideoAndPictureZone";
    private static final String TAG = "ApplifierManager";
    private static final O7AdsLogger mLogger = O7AdsLoggerFactory
            .getO7AdsLogger(ApplifierManager.class);
    /**
     * Set right after UnityAds.initialize returns and reset by onUnityAdsError, so it guards
     * against repeated initialization only while no error has been reported.
     */
    private static boolean init;

    /**
     * Reads the static listener fields when each event fires, so a listener set after init still
     * receives later events without re-registering with the SDK.
     */
    private static final IUnityAdsListener applifierListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(final String placementId) {
            if(isRewardedVideo(placementId)) {
                clipListener.onUnityAdsReady(placementId);
            } else {
                interstitialListener.onUnityAdsReady(placementId);
            }
        }

        @Override
        public void onUnityAdsStart(final String placementId) {
            if(isRewardedVideo(placementId)) {
                clipListener.onUnityAdsStart(placementId);
            } else {
                interstitialListener.onUnityAdsStart(placementId);
            }
        }

        @Override
        public void onUnityAdsFinish(final String placementId, final UnityAds.FinishState finishState) {
            if(isRewardedVideo(placementId)) {
                clipListener.onUnityAdsFinish(placementId, finishState);
            } else {
                interstitialListener.onUnityAdsFinish(placementId, finishState);
            }
        }

        @Override
        public void onUnityAdsError(final UnityAds.UnityAdsError unityAdsError, final String message) {
            // Errors carry no placement id, so neither target listener is told; they are only
            // logged.
            mLogger.error("Error: " + unityAdsError + " msg: " + message);
            init = false;
        }

        public boolean isRewardedVideo(final String placementId) {
            // Exact string match: "rewardedVideoZone" goes to the rewarded listener, while
            // "defaultVideoAndPictureZone" or any other id goes to the non-rewarded one.
            return placementId.equals(REWARDED_PLACEMENT);
        }
    };

    /**
     * No-op default that swallows events until setNonRewardedListener replaces it.
     */
    private static IUnityAdsListener interstitialListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String placementId) {
        }

        @Override
        public void onUnityAdsStart(String placementId) {
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        }
    };

    private static IUnityAdsListener clipListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String placementId) {
        }

        @Override
        public void onUnityAdsStart(String placementId) {
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        }
    };

    public static synchronized void init(Activity activity, String id, boolean isTestMode) {
        // A null or empty id skips initialization and leaves the flag false, so a later call with
        // a real id still works.
        if (!init && !TextUtils.isEmpty(id)) {
            UnityAds.initialize(activity, id, applifierListener, isTestMode);
            init = true;
        }
    }

    public static synchronized void setNonRewardedListener(IUnityAdsListener listener) {
        interstitialListener = listener;
    }


    public static synchronized void setRewardedListener(IUnityAdsListener listener) {
        clipListener = listener;
    }

}
