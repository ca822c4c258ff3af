/*
 * Supplies rewarded video clips from an InMobiInterstitial in either an under-13 or a 13-plus
 * variant, chosen at construction, which sets the provider ids, the default placement and whether
 * the over-13 age gate applies. setup resolves the placement and, on its first successful call,
 * builds the ad object on the UI thread. loadClip posts a load to the UI thread and blocks the
 * caller on a lock condition until a load callback signals or the timeout passes. showClip posts
 * the show and waits the same way. The reward is captured by the reward-action callback and paid,
 * then reset, on dismissal, which also starts the next preload.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.InmobiManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InmobiClips
        extends ClipProvider<InmobiClips.GridParams>
        implements InMobiInterstitial.InterstitialAdListener2 {

    private static final String TAG = "InmobiClips";

    /**
     * Guards loading and hasClip between the calling thread and the ad callbacks; cond is
     * signalled by the load callbacks and by the UI-thread part of showClip so a blocked caller
     * can return.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition cond = lock.newCondition();

    private final InmobiType mType;
    private InMobiInterstitial mRewardedVideoAd;
    /**
     * Resolved in setup from the grid placement if set, else the default for the age variant; null
     * aborts setup.
     */
    private Long placementId;
    /**
     * Set to getAmount() when the reward action completes, paid on dismissal, then zeroed so a
     * later dismissal without a reward pays 0.
     */
    private int mRewardAmount;
    /**
     * True from the moment loadClip posts a load until a load callback clears it; a second
     * loadClip in that window returns false instead of posting another load.
     */
    private boolean loading;
    /**
     * Counts successful passes through the checks in setup; only the pass that sees 0 initialises
     * and creates the ad object.
     */
    private int nSetup;

    /**
     * Pairs each age variant with its provider id, its o7 call provider id and whether the over-13
     * age gate is checked.
     */
    private enum InmobiType {
        UNDER_13("InmobiClips", "inmobi-clips", false),
        OVER_13("InmobiClips-13plus", "inmobi-clips-13plus", true);

        private final String providerId;
        private final String o7CallProviderId;
        private final boolean is13plus;

        InmobiType(String providerId, String o7CallProviderId, boolean is13plus) {
            this.providerId = providerId;
            this.o7CallProviderId = o7CallProviderId;
            this.is13plus = is13plus;
        }
    }

    public InmobiClips(boolean is13plus) {
        this.mType = is13plus ? InmobiType.OVER_13 : InmobiType.UNDER_13;
    }

    @Override
    public String getProviderID() {
        return mType.providerId;
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    @Override
    public String getO7CallProviderID() {
        return mType.o7CallProviderId;
    }

    @Override
    public void setup() {
        Logger.debug(TAG, "setup");

        // The grid placement wins over the variant default; a 13-plus instance with no grid
        // placement uses AdParams.InMobi.rewardedPlacement13Plus.
        if (mType.is13plus) {
            placementId = getGridParams().placement == null ? AdParams.InMobi.rewardedPlacement13Plus : getGridParams().placement;
        } else {
            placementId = getGridParams().placement == null ? AdParams.InMobi.rewardedPlacement : getGridParams().placement;
        }
        if (placementId == null) {
            throw new MissingAdProviderIdException(this);
        }
        if (mType.is13plus && !canUseOver13AdPositions()) {
            Logger.error(TAG, "setup: cannot use over 13 ad positions: " + getProviderID());
            throw new AgeGateNotPassedException(this);
        }
        // Post-increment: the first call sees 0 and runs the block, later calls see 1 or more and
        // keep the existing ad object; the throws above leave the counter unchanged, so a failed
        // setup is retried in full.
        if (nSetup++ <= 0) {
            super.setup();

            // Initialisation and creation run on the UI thread, and setup returns without waiting
            // for them.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // initialize InMobi
                    InmobiManager.initInMobi(isInDebugMode(), getActivity());

                    // create ad object
                    mRewardedVideoAd = new InMobiInterstitial(getActivity(), placementId, InmobiClips.this);
                }
            });
        }
    }

    @Override
    public boolean loadClip() {
        if (!canUse(mType.is13plus)) {
            return false;
        }

        // A clip already loaded and not yet shown is reused without another load.
        if (hasClip) {
            return true;
        }

        Logger.debug(TAG, "loadClip");

        InmobiManager.setInMobiAgeAndGenderMaybe(mType.is13plus, getAdManager());

        lock.lock();
        try {
            if (loading) {
                Logger.debug(TAG, "loadClip: Still loading " + getProviderID() + ", returning");
                return false;
            }
            loading = true;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "loadClip for real");
                    mRewardedVideoAd.load();
                }
            });

            // await releases the lock so the callbacks can take it and signal; on timeout this
            // returns false and loading stays true until a callback arrives.
            if (!cond.await(timeout, TimeUnit.MILLISECONDS)) {
                return false;
            }

            // After a signal, hasClip tells onAdLoadSucceeded apart from onAdLoadFailed.
            return hasClip;
        } catch (InterruptedException e) {
            return false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public synchronized boolean showClip() {
        Logger.debug(TAG, "showClip() haveClip: " + hasClip);
        if (!hasClip) {
            return false;
        }
        // The clip is consumed before any further check, so the next show always needs a new load.
        hasClip = false;
        if (!canUse(mType.is13plus)) {
            return false;
        }

        // Mutable holder lets the UI-thread runnable report whether the ad was ready, since the
        // anonymous class can only capture final locals.
        final class Shown {
            boolean shown;
        }
        final Shown holder = new Shown();

        lock.lock();
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Assignment inside the condition: shown records isReady, and show is called
                    // only when it is true.
                    if (holder.shown = mRewardedVideoAd.isReady()) {
                        getAdManager().checkIfInterstitialWillBeShown(getProviderID());
                        mRewardedVideoAd.show();
                    }
                    // Signals whether or not the ad was ready, so the caller's await always gets
                    // woken.
                    lock.lock();
                    try {
                        cond.signal();
                    } finally {
                        lock.unlock();
                    }
                }
            });

            // The caller took the lock before posting, and the runnable must take it before
            // signalling, so the signal cannot arrive before this await has released the lock.
            cond.await();
        } catch (InterruptedException e) {
        } finally {
            lock.unlock();
        }
        return holder.shown;
    }

    /**
     * No point balance is kept for this provider; spendPoints below always reports success.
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
    public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdReceived");
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdLoadSucceeded");
        lock.lock();
        try {
            // Clearing loading before signalling lets the next loadClip post a new load.
            loading = false;
            hasClip = true;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
        Logger.debug(TAG, "onAdLoadFailed");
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
    public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdRewardActionCompleted");
        mRewardAmount = getAmount();
    }

    @Override
    public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDisplayFailed");
        // A display failure completes the video with a zero reward.
        super.videoCompleted(0, false);
    }

    @Override
    public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdWillDisplay");
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDisplayed");
    }

    @Override
    public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdInteraction");
    }

    @Override
    public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDismissed");
        // Pays the amount captured by onAdRewardActionCompleted, or 0 if it never fired.
        super.videoCompleted(mRewardAmount, false);
        mRewardAmount = 0;
        preloadVideo();
    }

    @Override
    public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onUserLeftApplication");
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams
            extends BaseAdManager.GridParams
            implements NonObfuscatable {
        /**
         * Null means setup falls back to the default placement for the age variant.
         */
        public Long placement;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}
