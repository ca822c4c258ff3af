/*
 * Wraps Chartboost rewarded video at the "Game Over" location as a clip provider. setup registers
 * a delegate with ChartboostManager and starts Chartboost on the UI thread. loadClip asks
 * Chartboost to cache the video and polls until it is ready, and showClip plays it. The delegate
 * callbacks and onNewIntent share rewardAmount and adShown: a completed video records an amount,
 * and closing the ad or a new intent reports it through videoCompleted. showClip clears hasClip,
 * so every show needs a fresh loadClip first.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ChartboostManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

public class ChartboostClips extends ClipProvider<ChartboostClips.GridParams> {

    /**
     * Grid-configured Chartboost credentials; when either field is null, getAppId and
     * getAppSignature fall back to the AdParams.ChartBoost defaults.
     */
    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String appId;
        public String appSignature;

        @Override
        protected String getParams() {
            // A field that was never set prints as "null", e.g. "appId=null,appSignature=xyz".
            return "appId=" + appId + ",appSignature=" + appSignature;
        }
    }

    private static final String TAG = "ChartboostClips";

    /**
     * Stays 0 unless didCompleteRewardedVideo ran, so closing an unfinished video reports 0.
     */
    private int rewardAmount;
    /**
     * Set when Chartboost asks to display; onNewIntent reports a reward only while this is true.
     */
    private boolean adShown;

    /**
     * Counts setup calls so only the first one initializes Chartboost.
     */
    private int nSetup;

    @Override
    public String getProviderID() {
        return "ChartboostClips";
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    @Override
    public String getO7CallProviderID() {
        return "chartboost-clips";
    }

    /**
     * No points balance is kept, so getPoints reports 0 and spendPoints always succeeds.
     */
    @Override
    protected int getPoints() {
        return 0;
    }

    @Override
    protected boolean spendPoints(Activity main, int points) {

        return true;
    }

    @Override
    public void onNewIntent() {
        super.onNewIntent();

        // A new intent arriving while an ad is on screen reports the amount recorded so far, then
        // clears the state.
        if (adShown) {
            adShown = false;
            Logger.debug(TAG, "");
            videoCompleted(rewardAmount, false);
            rewardAmount = 0;
        }
    }

    @Override
    public synchronized boolean showClip() {
        boolean shown = false;
        if (hasClip) {
            // Cleared before the SDK check, so a failed check still forces a reload.
            hasClip = false;
            if (Chartboost.hasRewardedVideo("Game Over")) {
                getAdManager().checkIfInterstitialWillBeShown(getProviderID());
                Chartboost.showRewardedVideo("Game Over");
                shown = true;
            }
        }
        return shown;
    }

    @Override
    public void setup() {
        // Checked with test mode off, so real credentials, from the grid or the defaults, must
        // exist even when test IDs are used.
        if (getAppId(false) == null || getAppSignature(false) == null) {
            throw new MissingAdProviderIdException(this);
        }
        // Post-increment: the first call sees 0 and initializes, and later calls only raise the
        // count.
        if (nSetup++ <= 0) {
            super.setup();

            // The monitor is taken before posting, and wait() releases it. The Runnable's
            // synchronized block can only run after that, so its notify cannot fire before this
            // thread waits.
            synchronized (this) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ChartboostClips.this) {
                            ChartboostManager.setClipListener(chartboostListener);
                            ChartboostManager.init(AdManager.getAdManagerCallback(), getAppId(isInTestMode()), getAppSignature(isInTestMode()));
                            Chartboost.onStart(getActivity());
                            ChartboostClips.this.notify();
                        }
                    }
                });
                try {
                    wait();
                } catch (InterruptedException e) {
                    // On interrupt, setup returns without knowing whether initialization finished.
                    e.printStackTrace();
                }
            }
        }
    }

    private String getAppId(boolean testMode) {
        // With testMode false and no grid appId, this returns AdParams.ChartBoost.appID; with
        // testMode true it always returns the test ID.
        return testMode ? AdParams.ChartBoost.testAppID : (getGridParams().appId == null ? AdParams.ChartBoost.appID : getGridParams().appId);
    }

    private String getAppSignature(boolean testMode) {
        return testMode ? AdParams.ChartBoost.testAppSignature : (getGridParams().appSignature == null ? AdParams.ChartBoost.appSignature : getGridParams().appSignature);
    }

    @Override
    public boolean loadClip() {
        if (checkPointsOnLoadClip) {
            checkPoints();
        }

        // A clip already flagged returns true without contacting Chartboost.
        if (!hasClip) {
            Chartboost.cacheRewardedVideo("Game Over");
            long startTime = System.currentTimeMillis();
            // Polls at most three times, about a second apart. With a timeout of 1500 ms, the
            // checks happen near 0 ms and 1000 ms, and the third, near 2000 ms, returns false.
            for (int i = 0; i < 3; i++) {

                if (hasClip) {
                    return true;
                }
                // A stop-loading request made after this load was submitted abandons the wait.
                if (clipManager.getTmStopLoading() > submitTime) {
                    return false;
                }
                long tm = System.currentTimeMillis();
                if (tm - startTime > timeout) {
                    return false;
                }
                if (Chartboost.hasRewardedVideo("Game Over")) {
                    hasClip = true;
                    Logger.debug(TAG, "ChartboostClips loaded");
                    return true;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Registered through ChartboostManager.setClipListener during setup.
     */
    private final ChartboostDelegate chartboostListener = new ChartboostDelegate() {


        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            Logger.debug(TAG, String.format("SHOULD DISPLAY REWARDED VIDEO: '%s'", location == null ? "null" : location));
            // Each new display starts with no reward, and the flag lets onNewIntent report if the
            // ad is interrupted.
            rewardAmount = 0;
            adShown = true;
            return true;
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            Logger.debug(TAG, String.format("DID CACHE REWARDED VIDEO: '%s'", location == null ? "null" : location));
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            Logger.debug(TAG, String.format("DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s", location == null ? "null" : location, error.name()));
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            Logger.debug(TAG, String.format("DID DISMISS REWARDED VIDEO '%s'", location == null ? "null" : location));
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            Logger.debug(TAG, String.format("DID CLOSE REWARDED VIDEO '%s'", location == null ? "null" : location));
            // Reports getAmount() if the video completed, otherwise 0, and then resets for the
            // next ad.
            videoCompleted(rewardAmount, false);
            adShown = false;
            rewardAmount = 0;
        }

        @Override
        public void didClickRewardedVideo(String location) {
            Logger.debug(TAG, String.format("DID CLICK REWARDED VIDEO '%s'", location == null ? "null" : location));
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            Logger.debug(TAG, String.format("DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d", location == null ? "null" : location, reward));
            // The reward Chartboost passes in is only logged; the amount granted comes from
            // getAmount().
            rewardAmount = getAmount();
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            Logger.debug(TAG, String.format("DID DISPLAY REWARDED VIDEO '%s' FOR REWARD", location));
        }

        @Override
        public void willDisplayVideo(String location) {
            Logger.debug(TAG, String.format("WILL DISPLAY VIDEO '%s", location));
            preloadVideo();
        }
    };

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
