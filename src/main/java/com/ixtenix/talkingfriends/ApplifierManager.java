/*
 * Starts the Unity Ads SDK at most once and routes its callbacks to two replaceable listeners.
 * Events for the placement "rewardedVideoZone" go to the clip listener and all others go to the
 * interstitial listener. Both listeners start as no-op implementations, so events arriving before
 * a setter is called are dropped. An SDK error is only logged and clears the init flag, which lets
 * the next init call start the SDK again.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.text.TextUtils;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class ApplifierManager
{
    private static final String TAG = "ApplifierManager";

    private static boolean init = false;

    private static String appId;

    /**
     * Fixed listener handed to UnityAds.initialize; it reads the static listener fields at each
     * event, so listeners set after initialization still receive callbacks.
     */
    private static final IUnityAdsListener applifierListener = new IUnityAdsListener()
    {

        @Override
        public void onUnityAdsReady(String placementId)
        {
            if(isRewardedVideo(placementId))
            {
                clipListener.onUnityAdsReady(placementId);
            }
            else
            {
                interstitialListener.onUnityAdsReady(placementId);
            }
        }

        @Override
        public void onUnityAdsStart(String placementId)
        {
            if(isRewardedVideo(placementId))
            {
                clipListener.onUnityAdsStart(placementId);
            }
            else
            {
                interstitialListener.onUnityAdsStart(placementId);
            }
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState result)
        {
            if(isRewardedVideo(placementId))
            {
                clipListener.onUnityAdsFinish(placementId, result);
            }
            else
            {
                interstitialListener.onUnityAdsFinish(placementId, result);
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String msg)
        {
            Logger.error(TAG, "Error: " + error + " msg: " + msg);
            // Clearing the flag lets either init overload run UnityAds.initialize again on its
            // next call.
            init = false;
        }

        public boolean isRewardedVideo(String zone)
        {
            // Exact, case-sensitive match; every other placement id is treated as interstitial.
            return zone.equals("rewardedVideoZone");
        }
    };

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
    }, clipListener = new IUnityAdsListener() {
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

    /**
     * Does nothing when already initialized or when appId is null or empty; test mode comes from
     * the ad manager's runAdsInTestMode.
     */
    public synchronized static void init(BaseAdManager.AdManagerCallback adManagerCallback, String appId)
    {
        if(!init && !TextUtils.isEmpty(appId))
        {
            ApplifierManager.appId = appId;
            UnityAds.initialize(adManagerCallback.getActivity(), appId, applifierListener, adManagerCallback.getAdManager().runAdsInTestMode());
            init = true;
        }
    }

    /**
     * Same as the other overload but takes the activity and test flag directly; both share one
     * init flag, so whichever runs first wins.
     */
    public synchronized static void init(Activity activity, String appId, boolean isTestDevice)
    {
        if(!init && !TextUtils.isEmpty(appId))
        {
            ApplifierManager.appId = appId;
            UnityAds.initialize(activity, appId, applifierListener, isTestDevice);
            init = true;
        }
    }

    public synchronized static void setInterstitialListener(IUnityAdsListener listener)
    {
        interstitialListener = listener;
    }

    public synchronized static void setClipListener(IUnityAdsListener listener)
    {
        clipListener = listener;
    }

    /**
     * Returns the id passed to the last successful init, or null before any.
     */
    public static String getId()
    {
        return appId;
    }
}
