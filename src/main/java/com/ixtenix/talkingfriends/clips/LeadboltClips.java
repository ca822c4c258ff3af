/*
 * Supplies rewarded clips through the AppTracker module API, using an app id and placement taken
 * from the grid params. setup checks both and, on its first successful call, registers this object
 * as the clip listener on the UI thread while the caller waits. loadClip asks AppTracker to cache
 * the module and polls once a second, up to three times, for onModuleCached to set hasClip.
 * showClip consumes the clip and loads the module for display. The reward is recorded in
 * onMediaFinished and paid when the module closes or, while it is still marked shown, when
 * onNewIntent arrives.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.LeadboltSessionManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

public class LeadboltClips
        extends ClipProvider<LeadboltClips.GridParams>
        implements AppModuleListener {

    private static final String TAG = "LeadboltClips";

    /**
     * Set by onModuleLoaded and cleared by onNewIntent or onModuleClosed; onNewIntent only acts
     * while it is set.
     */
    private boolean adShown;
    /**
     * Amount from getAmount() when the media was viewed to the end; reset to 0 after each payout.
     */
    private int rewardAmount;
    private int nSetup;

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
        return "leadbolt-clips";
    }

    @Override
    public void onNewIntent() {
        // Clearing adShown before destroying and paying keeps a repeated intent from paying a
        // second time.
        if (adShown) {
            adShown = false;
            Logger.debug(TAG, "Destroying Leadbolt module");
            AppTracker.destroyModule();
            super.videoCompleted(rewardAmount, false);
            rewardAmount = 0;
        }
    }

    @Override
    public synchronized boolean showClip() {
        if (!hasClip) {
            return false;
        }
        hasClip = false;
        // When the placement is not ready the clip is still consumed and nothing is shown.
        if (!AppTracker.isAdReady(getPlacement())) {
            return false;
        }

        getAdManager().checkIfInterstitialWillBeShown(getProviderID());

        // Displays the cached module; true here only means the request was made, and the outcome
        // arrives through the module callbacks.
        AppTracker.loadModule(getActivity().getApplicationContext(), getPlacement());

        return true;
    }

    private String getAppId() {
        return getGridParams().appId;
    }

    private String getPlacement() {
        return getGridParams().placement;
    }

    @Override
    public void setup() {
        // Both checks run before the setup counter, so a failed setup is retried in full on the
        // next call.
        if (getAppId() == null) {
            throw new MissingAdProviderIdException("Missing app id for " + getProviderID());
        }
        if (getPlacement() == null) {
            throw new MissingAdProviderIdException("Missing placement for " + getProviderID());
        }

        if (nSetup++ <= 0) {
            super.setup();

            // The caller holds this monitor while posting and then waits; the runnable's
            // synchronized block can only enter once wait releases it, so notify cannot fire
            // before the wait begins.
            synchronized (this) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LeadboltClips.this) {
                            // Registers this instance as the clip listener so the module callbacks
                            // below reach it.
                            LeadboltSessionManager.init(AdManager.getAdManagerCallback(), LeadboltClips.this.getAppId());
                            LeadboltSessionManager.setClipListener(LeadboltClips.this);
                            LeadboltClips.this.notify();
                        }
                    }
                });

                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean loadClip() {
        if (checkPointsOnLoadClip) {
            checkPoints();
        }

        if (hasClip) {
            return true;
        }

        // Caching completes asynchronously and is reported through onModuleCached.
        AppTracker.loadModuleToCache(getActivity().getApplicationContext(), getPlacement());

        // number of one-second polls for the cached module
        final int loadingCount = 3;
        long tmStartLoading = System.currentTimeMillis();
        int nw;
        // Leaves early once hasClip is seen; if the module is cached during the first sleep, the
        // loop condition sees hasClip with nw = 1 and the method returns true.
        for (nw = 0; nw < loadingCount && !hasClip; ++nw) {
            // Gives up when the clip manager's stop time is later than submitTime, or when more
            // than timeout milliseconds have passed since caching was requested.
            if (clipManager.getTmStopLoading() > submitTime) {
                return false;
            } else {
                final long t = System.currentTimeMillis();
                if (t - tmStartLoading > timeout) {
                    return false;
                }
            }

            // Reads hasClip under the same monitor that onModuleCached writes it with.
            synchronized (this) {
                if (hasClip) {
                    Logger.debug(TAG, "LeadboltClips loaded");
                    break;
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        // True only if the loop ended before three polls were counted; three polls with no clip
        // give nw = 3 and false.
        return nw < loadingCount;
    }

    @Override
    protected int getPoints() {
        return 0;
    }

    @Override
    protected boolean spendPoints(Activity main, int points) {
        return true;
    }

    @Override
    public void onModuleCached(String placement) {
        Logger.debug(TAG, "placement: " + placement);
        synchronized (this) {
            hasClip = true;
        }
    }

    @Override
    public void onModuleClicked(String placement) {
        Logger.debug(TAG, "placement: " + placement);
    }

    @Override
    public void onModuleClosed(String placement) {
        Logger.debug(TAG, "placement: " + placement);
        // Pays the recorded reward, 0 if the media was not finished, then preloads the next clip.
        super.videoCompleted(rewardAmount, false);
        rewardAmount = 0;
        adShown = false;
        super.preloadVideo();
    }

    @Override
    public void onModuleFailed(String placement, String error, boolean isCache) {
        // Failures are only logged; hasClip stays false, so a polling loadClip runs until it gives
        // up.
        if (isCache) {
            Logger.debug(TAG, "Failed to cache the ad. Placement: " + placement);
        } else {
            Logger.debug(TAG, "Failed to show/load the ad. Placement: " + placement);
        }
    }

    @Override
    public void onModuleLoaded(String placement) {
        Logger.debug(TAG, "placement: " + placement);
        adShown = true;
    }

    @Override
    public void onMediaFinished(boolean viewCompleted) {
        Logger.debug(TAG, "viewCompleted: " + viewCompleted);
        if (viewCompleted) {
            // An unfinished view leaves rewardAmount as it was, normally 0 after the last payout.
            rewardAmount = getAmount();
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams
            extends BaseAdManager.GridParams
            implements NonObfuscatable {
        /**
         * Defaults come from AdParams.LeadBolt; setup rejects either value being null.
         */
        public String appId = AdParams.LeadBolt.appID;
        public String placement = AdParams.LeadBolt.videoPosition;

        @Override
        protected String getParams() {
            return "appId=" + appId + ",placement=" + placement;
        }
    }
}
