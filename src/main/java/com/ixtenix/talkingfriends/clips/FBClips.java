/*
 * Wraps the Facebook Audience Network RewardedVideoAd as a clip provider. loadClip and showClip
 * post their SDK work to the UI thread, then block the calling thread on a Condition until the
 * posted Runnable or a Listener callback signals. Each load that needs a new ad creates a
 * RewardedVideoAd with a Listener tagged by an incremented session, so an older listener cannot
 * wake a newer wait. Rewards are reported once per ad: completion sets mIsRewardIssued and
 * reports, and close reports 0 only when no reward was issued.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.FBAdProvider;
import com.ixtenix.talkingfriends.ad.O7AdInfo;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FBClips extends ClipProvider<FBClips.GridParams> {

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

        /**
         * setup throws MissingAdProviderIdException if this is null.
         */
        public String placement = AdParams.FBAds.rewardedVideoID;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    private class Listener implements RewardedVideoAdListener {

        /**
         * Session number current when this listener was created; compared with the outer field to
         * drop callbacks from replaced ads.
         */
        int session;

        Listener(int session) {
            this.session = session;
        }

        @Override
        public void onError(Ad ad, AdError error) {
            Logger.debug(TAG, "onError = " + error.getErrorMessage() + " : " + error.getErrorCode());
            // A stale error does not signal, so the current loadClip waits until its own callback
            // arrives or its timeout expires.
            if (session != FBClips.this.session) {
                Logger.warning(TAG, "onError(): listener sessions differ, returning");
                return;
            }
            // loadClip holds the lock from posting until await releases it, so this signal can
            // only arrive while the loader is waiting. After an error, await returns true but
            // clipAvailable gives false.
            lock.lock();
            try {
                cond.signal();
            }
            finally {
                lock.unlock();
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Logger.debug(TAG, "onAdLoaded");
            if (session != FBClips.this.session) {
                Logger.warning(TAG, "onAdLoaded(): listener sessions differ, returning");
                return;
            }
            lock.lock();
            try {
                cond.signal();
            }
            finally {
                lock.unlock();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            Logger.debug(TAG, "onAdClicked");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            Logger.debug(TAG, "onLoggingImpression");
        }

        @Override
        public void onRewardedVideoCompleted() {
            Logger.debug(TAG, "onRewardedVideoCompleted");
            // Set before reporting so the close callback that follows sees that the reward was
            // already issued.
            mIsRewardIssued.set(true);
            videoCompleted();
        }

        @Override
        public void onRewardedVideoClosed() {
            Logger.debug(TAG, "onRewardedVideoClosed");
            // getAndSet reads and clears the flag in one step, so the next ad starts unrewarded.
            if (mIsRewardIssued.getAndSet(false)) {
                Logger.debug(TAG, "reward was already issued, doing nothing");
            }
            else {
                Logger.debug(TAG, "reward will not be issued, informing Unity that the ad has closed");
                videoCompleted(0);
            }
            // Starts loading the next ad once the current one closes.
            preloadVideo();
        }
    }

    private final AtomicBoolean mIsRewardIssued = new AtomicBoolean(false);

    private static final String TAG = "FBClips";

    private RewardedVideoAd rewardedVideoAd;

    private String placementId;
    private long nSetup;

    // Incremented on every load so callbacks from older listeners are ignored
    private int session;

    /**
     * Shared by loadClip, showClip and the Listener callbacks to hand results from the UI thread
     * back to the waiting thread.
     */
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();

    @Override
    public String getProviderID() {
        return "FacebookClips";
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    @Override
    public String getO7CallProviderID() {
        return "facebook-clips";
    }

    @Override
    public boolean haveClip() {
        // Asks the SDK whether the ad is loaded instead of keeping a separate flag.
        return clipAvailable();
    }

    @Override
    public boolean showClip() {
        // A mutable holder lets the Runnable pass its result back to this method.
        class ShownHolder {
            boolean shown;
        }
        final ShownHolder x = new ShownHolder();

        // The Runnable locks the same lock, so its signal cannot run until cond.await below has
        // released it.
        lock.lock();
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((x.shown = clipAvailable())) {
                        getAdManager().checkIfInterstitialWillBeShown(getProviderID());
                        rewardedVideoAd.show();
                    }
                    lock.lock();
                    try {
                        cond.signal();
                    }
                    finally {
                        lock.unlock();
                    }
                }
            });
            // Waits with no timeout; on interrupt, the result is whatever the Runnable had set,
            // usually false.
            cond.await();
        }
        catch (InterruptedException e) {
        }
        finally {
            lock.unlock();
        }
        return x.shown;
    }


    @Override
    public void setup() {
        // Only the first call reads the placement; later calls just raise the count.
        if (nSetup++ <= 0) {
            super.setup();
            placementId = getGridParams().placement;
            if (placementId == null) {
                throw new MissingAdProviderIdException(this);
            }
        }
    }

    /**
     * Synchronized with the replacement of rewardedVideoAd in loadClip.
     */
    private synchronized boolean clipAvailable() {
        return rewardedVideoAd != null && rewardedVideoAd.isAdLoaded();
    }

    @Override
    public boolean loadClip() {
        Logger.debug(TAG, "loadClip");
        final Activity main = AdManager.getAdManagerCallback().getActivity();
        final AdManager adManager = AdManager.getAdManagerCallback().getAdManager();
        O7AdInfo o7AdInfo = AdManager.getAdInfo(main);
        // Loads nothing when ad tracking is disabled or limit-ad-tracking is on, and returns
        // false.
        if (!AdManager.isAdTrackingDisabled() && !o7AdInfo.isLAT) {

            lock.lock();
            try {
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An ad that is already loaded signals right away, and loadClip returns
                        // true.
                        if (clipAvailable()) {
                            lock.lock();
                            try {
                                cond.signal();
                            }
                            finally {
                                lock.unlock();
                            }
                        }
                        else {
                            if (adManager.runAdsInTestMode()) {
                                String id = FBAdProvider.getTestID(main);
                                if (id != null) {
                                    AdSettings.addTestDevice(id);
                                }
                            }

                            synchronized (FBClips.this) {
                                // Replaced under the object monitor, so clipAvailable never sees a
                                // half-swapped ad.
                                rewardedVideoAd = new RewardedVideoAd(main, placementId);
                            }
                            // Pre-increment gives the new listener the current session, so every
                            // earlier listener no longer matches.
                            rewardedVideoAd.setAdListener(new Listener(++session));
                            rewardedVideoAd.loadAd();
                        }
                    }
                });
                // A timeout makes await return false, and the method falls through to return
                // false. A signal returns whether an ad actually loaded.
                if (cond.await(timeout, TimeUnit.MILLISECONDS)) {
                    return clipAvailable();
                }
            }
            catch (InterruptedException e) {
            }
            finally {
                lock.unlock();
            }
        }
        else {
            Logger.debug(TAG, "can't use FB");
        }
        return false;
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
    protected GridParams newGridParams() {
        // Gives the grid parser a GridParams with the default placement already set.
        return new GridParams();
    }
}
