/*
 * Wraps a Unity Ads placement as a clip provider. setup registers this object as the clip listener
 * with ApplifierManager and initialises it with the appId from grid params. loadClip polls
 * UnityAds.isReady for the fixed placement, and showClip shows the placement if it is still ready.
 * The finish callback reports the reward only for a completed view, then starts the next preload.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ApplifierManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class ApplifierClips extends ClipProvider<ApplifierClips.GridParams> implements IUnityAdsListener {
    private static final String TAG = "ApplifierClips";

    private int nSetup;
    /**
     * The fixed placement ID used for every readiness check and show.
     */
    private final String mZoneId;

    public ApplifierClips() {
        mZoneId = "rewardedVideoZone";
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }


    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String appId;

        @Override
        protected String getParams() {
            return "appId=" + appId;
        }
    }

    @Override
    public String getProviderID() {
        return "ApplifierClips";
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    // Called to get AdProviderUIDs for o7 Call
    @Override
    public String getO7CallProviderID() {
        return "applifier-clips";
    }

    @Override
    public synchronized boolean showClip() {
        boolean show = false;

        if (hasClip) {
            hasClip = false;
            // Readiness is checked again at show time; hasClip is cleared either way, so a failed
            // show still needs a new loadClip.
            show = UnityAds.isReady(mZoneId);

            if (show) {
                getAdManager().checkIfInterstitialWillBeShown(getProviderID());
                UnityAds.show(getActivity(), mZoneId);
            }
        }

        return show;
    }

    @Override
    public void setup() {
        // Only the first call initialises, and the appId check runs only on that call.
        if ((nSetup++) <= 0) {
            super.setup();
            String projectId;
            projectId = getGridParams().appId;

            if (projectId == null) {
                throw new MissingAdProviderIdException(this);
            }

            ApplifierManager.setClipListener(this);
            ApplifierManager.init(AdManager.getAdManagerCallback(), projectId);
        }
    }

    @Override
    public boolean loadClip() {
        Logger.debug(TAG, "loadClip()");
        if (checkPointsOnLoadClip) {
            checkPoints();
        }

        if (hasClip) {
            return true;
        }

        // we wait here for the ad to download
        long tmzac = System.currentTimeMillis();
        // At most three passes, each sleeping 1000 ms after a not-ready check, so a load waits
        // about 3 s at most. With a timeout of 1500 ms, the checks run at about 0 and 1000 ms, and
        // the pass at about 2000 ms breaks on the timeout.
        for (int i = 0; i < 3; i++) {
            if (hasClip) {
                return true;
            }

            // A stop time later than submitTime means loading was stopped after this request was
            // submitted, so the wait ends with false.
            if (clipManager.getTmStopLoading() > submitTime) {
                break;
            }

            long tm = System.currentTimeMillis();
            if (tm - tmzac > timeout) {
                break;
            }
            Logger.debug(TAG, "isReady: " + UnityAds.getPlacementState(mZoneId));
            if (UnityAds.isReady(mZoneId)) {
                hasClip = true;
                return true;
            } else {
                try {
                    // An interrupt only cuts the sleep short; the loop goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }

        return false;
    }

    @Override
    protected int getPoints() {
        return 0;
    }

    @Override
    protected boolean spendPoints(Activity activity, int points) {
        return true;
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        Logger.debug(TAG, "onUnityAdsReady");

    }

    @Override
    public void onUnityAdsStart(String placementId) {
        Logger.debug(TAG, "onUnityAdsStart");

    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        Logger.debug(TAG, "onUnityAdsFinish: " + finishState);
        // Only FinishState COMPLETED earns getAmount(); a skipped view or an error reports 0.
        videoCompleted(finishState == UnityAds.FinishState.COMPLETED ? getAmount() : 0, false);
        preloadVideo();
    }


    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
    }
}
