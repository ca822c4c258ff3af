/*
 * Wraps a WelreNexInterstitialAdManager with the same lock-and-condition handshake as the InMobi
 * provider. setup creates and attaches the ad manager on the UI thread on its first successful
 * call. loadClip posts a load and blocks until adLoaded or adFailedToLoad signals or the timeout
 * passes. showClip posts the show and waits until it has been issued. onResume and onPause attach
 * and detach the manager, and a completed video pays out and starts the next preload.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexInterstitialAdManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Rewarded clip provider using an WelreNex interstitial; the reward follows whether the video was
 * skipped.
 */
public class WelrenexClips
        extends ClipProvider<WelrenexClips.GridParams>
        implements AdEventsListener {

    private static final String TAG = "WelrenexClips";

    /**
     * Shared by loadClip, showClip and the load callbacks; cond wakes whichever caller is blocked.
     */
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();

    private WelreNexInterstitialAdManager mRewardedVideoAd;
    private String placementId;
    /**
     * True while a posted load awaits its callback; a concurrent loadClip returns false rather
     * than loading again.
     */
    private boolean loading;
    /**
     * Counts successful passes through the checks in setup; only the pass that sees 0 creates the
     * ad manager.
     */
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
        return "welrenex-clips";
    }

    /**
     * There is no readiness check here, so any clip marked loaded is reported as shown.
     */
    @Override
    public synchronized boolean showClip() {
        if (!hasClip) {
            return false;
        }
        // The clip is consumed before showing, so each show needs a new load.
        hasClip = false;
        lock.lock();
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getAdManager().checkIfInterstitialWillBeShown(getProviderID());
                    mRewardedVideoAd.showInterstitial();
                    lock.lock();
                    try {
                        cond.signal();
                    } finally {
                        lock.unlock();
                    }
                }
            });
            // Returns after the runnable has called showInterstitial and signalled; the lock held
            // while posting keeps the signal from arriving before this await.
            cond.await();
        } catch (InterruptedException e) {
        } finally {
            lock.unlock();
        }
        return true;
    }

    @Override
    public void setup() {
        placementId = getGridParams().placement;
        if (placementId == null) {
            throw new MissingAdProviderIdException(this);
        }

        // The null check above still applies in test mode, so a missing grid placement fails setup
        // even when the test id would replace it.
        if (isInTestMode()) {
            placementId = AdParams.WelreNex.testRewardedVideoID;
        }

        // Post-increment: only the first passing call sees 0 and creates the manager.
        if (nSetup++ <= 0) {
            super.setup();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRewardedVideoAd = new WelreNexInterstitialAdManager(getActivity(), placementId, WelrenexClips.this);
                    // Attaches right after creation, the same call onResume repeats.
                    mRewardedVideoAd.onAttached(getActivity());
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Null until the runnable posted by setup has run; lifecycle calls before that do nothing.
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.onAttached(getActivity());
        }
    }

    @Override
    public void onPause() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.onDetached();
        }
    }

    @Override
    public boolean loadClip() {
        // A loaded clip that was not yet shown is reused without another load.
        if (hasClip) {
            return true;
        }
        Logger.debug(TAG, "loadClip");
        lock.lock();
        try {
            if (loading) {
                Logger.debug(TAG, "loadClip: Still loading " + getProviderID() + " , returning");
                return false;
            }
            loading = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRewardedVideoAd.loadInterstitial();
                }
            });

            // A timeout returns false with loading still true, so later calls return false until a
            // callback clears it.
            if (!cond.await(timeout, TimeUnit.MILLISECONDS)) {
                return false;
            }

            return hasClip;
        } catch (InterruptedException e) {
            return false;
        } finally {
            lock.unlock();
        }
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
    public void adLoaded() {
        Logger.debug(TAG, "adLoaded()");
        lock.lock();
        try {
            loading = false;
            // Setting hasClip before signalling makes the waiting loadClip return true.
            hasClip = true;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }


    @Override
    public void adImpression() {
        Logger.debug(TAG, "adImpression()");
    }

    @Override
    public void adFailedToLoad() {
        Logger.debug(TAG, "onFailedToLoad()");
        lock.lock();
        try {
            // hasClip stays false, so the waiting loadClip returns false.
            loading = false;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void videoStarted() {
        Logger.debug(TAG, "videoStarted()");
    }

    @Override
    public void videoCompleted(boolean skipped) {
        // A skipped video pays 0; a video that was not skipped pays getAmount().
        boolean reward = !skipped;
        Logger.debug(TAG, "videoCompleted, reward: " + reward);
        // Calls the inherited two-argument videoCompleted, not this listener method.
        videoCompleted(reward ? getAmount() : 0, false);
        preloadVideo();
    }

    @Override
    public void adDismissed() {
        Logger.debug(TAG, "adDismissed");
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams
            extends BaseAdManager.GridParams
            implements NonObfuscatable {
        /**
         * Default placement; setup still fails if the grid sets it to null.
         */
        public String placement = AdParams.WelreNex.rewardedVideoID;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}
