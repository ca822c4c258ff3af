/*
 * Offers ironSource rewarded videos as a clip provider and turns the SDK's callbacks into one
 * videoCompleted call per shown video, paying getAmount() or 0. setup starts the SDK and registers
 * this object as its listener. loadClip polls the SDK for a ready video, and showClip spends the
 * loaded clip and starts it. The callbacks then settle the reward, and the close and reward
 * callbacks may come in either order. hasClip is shared by loadClip, showClip and the availability
 * callback.
 */
package com.ixtenix.talkingfriends.clips;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

/**
 * Rewarded clips from ironSource (Supersonic). The SDK keeps a video ready by itself and tells
 * when one is available; a rewarded callback before or after the close earns the reward.
 */
public class SupersonicClips extends ClipProvider<SupersonicClips.GridParams> implements RewardedVideoListener {
    private static final String TAG = "SupersonicClips";

    /**
     * Counts setup calls, and only the call that finds it at zero initializes the SDK: two calls
     * move it 0→1 (init) and then 1→2 (skipped).
     */
    private int nSetup;
    /**
     * Set by a reward that arrives before the close; the close reads it and clears it.
     */
    private boolean rewarded;
    /** Set when a close was reported unrewarded, so that a reward arriving after it is still paid. */
    private boolean closedWithoutReward;

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String appId;

        @Override
        protected String getParams() {
            return "appId=" + appId;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public String getProviderID() {
        return TAG;
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    @Override
    public String getO7CallProviderID() {
        return "supersonic-clips";
    }

    @Override
    public void setup() {
        String appId = getGridParams().appId;
        // A missing appId throws before the counter moves, so a later setup with an appId still
        // initializes the SDK.
        if (appId == null) {
            throw new MissingAdProviderIdException(this);
        }
        if (nSetup++ <= 0) {
            super.setup();
            IronSource.setRewardedVideoListener(this);
            IronSource.init(getActivity(), appId);
        }
    }

    /** Waits up to three seconds (and the timeout) for the SDK to have a video. */
    @Override
    public boolean loadClip() {
        if (checkPointsOnLoadClip) {
            checkPoints();
        }
        long started = System.currentTimeMillis();
        // Checks at most three times a second apart, stopping early once the clip manager's
        // stop-loading time is later than this request's submitTime or timeout milliseconds have
        // passed; with no video the checks fall near 0 s, 1 s and 2 s, plus the final one near 3
        // s.
        for (int i = 0; i < 3; i++) {
            if (IronSource.isRewardedVideoAvailable()) {
                hasClip = true;
                return true;
            }
            if (clipManager.getTmStopLoading() > submitTime || System.currentTimeMillis() - started > timeout) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
        // Catches a video that became available during the last sleep or after the early break.
        hasClip = IronSource.isRewardedVideoAvailable();
        return hasClip;
    }

    @Override
    public synchronized boolean showClip() {
        if (!hasClip) {
            return false;
        }
        // The loaded clip is spent before the SDK check, so after a failed check a new loadClip is
        // needed.
        hasClip = false;
        if (!IronSource.isRewardedVideoAvailable()) {
            return false;
        }
        // Cleared so that a reward or close left over from an earlier video cannot settle this
        // one.
        rewarded = false;
        closedWithoutReward = false;
        getAdManager().checkIfInterstitialWillBeShown(getProviderID());
        IronSource.showRewardedVideo();
        return true;
    }

    @Override
    public void onResume() {
        IronSource.onResume(getActivity());
    }

    @Override
    public void onPause() {
        IronSource.onPause(getActivity());
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Logger.debug(TAG, "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Logger.debug(TAG, "onRewardedVideoAdClosed");
        // Reward then close pays getAmount() here once; close then reward pays 0 here, and the
        // late reward pays getAmount() through closedWithoutReward.
        videoCompleted(rewarded ? getAmount() : 0, false);
        closedWithoutReward = !rewarded;
        rewarded = false;
        preloadVideo();
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        hasClip = available;
    }

    @Override
    public void onRewardedVideoAdStarted() {
    }

    @Override
    public void onRewardedVideoAdEnded() {
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        if (closedWithoutReward) {
            closedWithoutReward = false;
            videoCompleted(getAmount(), false);
        } else {
            rewarded = true;
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error) {
        Logger.debug(TAG, "onRewardedVideoAdShowFailed");
        // A failed show still ends the video, with nothing paid.
        videoCompleted(0, false);
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
    }
}
