/*
 * Wraps a rewarded-video ad from the Google Mobile Ads library as a clip provider, in a first and
 * a SECOND variant that differ only in log tag and reported IDs. setup creates the rewarded-video
 * instance on the UI thread and registers this object as its listener. loadClip posts an ad
 * request to the UI thread, then blocks the calling thread on a condition until a load callback
 * signals or the timeout passes. showClip posts the show call to the UI thread in the same way and
 * waits for it to report whether an ad was loaded. Both must therefore be called from a thread
 * other than the UI thread.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AdMobClips extends ClipProvider<AdMobClips.GridParams> implements RewardedVideoAdListener {
    /**
     * Counts setup calls; only the call that finds it at 0 initialises, and later calls just
     * increment it.
     */
    private int nSetup;
    private static String TAG = "AdMobClips";

    /**
     * The lock and condition pair a waiting caller with UI-thread tasks and listener callbacks;
     * the signalling side always takes the lock first, so it cannot signal until the waiter's
     * await has released it.
     */
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();

    private RewardedVideoAd mRewardedVideoAd;

    /**
     * True from the moment loadClip posts a request until a loaded or failed callback clears it;
     * while it is true, loadClip returns false at once instead of sending a second request.
     */
    private boolean loading;
    /**
     * Set by onRewarded and reported then reset to 0 in onRewardedVideoAdClosed, so an ad closed
     * without a reward reports 0.
     */
    private int mRewardAmount;
    private AdMobType mType;

    public AdMobClips(AdMobType type) {
        mType = type;

        if (type == AdMobType.SECOND) {
            TAG += "-2nd";
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        /**
         * Defaults to the configured rewarded-video ID; getId reads this field for setup and for
         * loads outside test mode.
         */
        public String placement = AdParams.AdMob.rewardedVideoID;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    @Override
    public String getProviderID() {
        if (mType == AdMobType.SECOND) {
            return "AdMobClips-2nd";
        }

        return "AdMobClips";
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    // Called to get AdProviderUIDs for o7 Call
    @Override
    public String getO7CallProviderID() {
        if (mType == AdMobType.SECOND) {
            return "admob-clips-2nd";
        }
        return "admob-clips";
    }

    @Override
    public synchronized boolean showClip() {
        // A local holder lets the UI-thread runnable hand its result back, since the locals it
        // captures must be effectively final.
        final class Shown {
            boolean shown;
        }

        final Shown holder = new Shown();
        // hasClip is cleared before showing, so each loaded ad is offered once and a further show
        // needs another successful loadClip.
        if (hasClip) {
            hasClip = false;
            // The lock is taken before posting, so the runnable's signal cannot arrive before
            // cond.await starts waiting.
            lock.lock();
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // If no ad is loaded, shown stays false but the runnable still signals, so
                        // the waiting caller always wakes.
                        holder.shown = mRewardedVideoAd.isLoaded();
                        if (holder.shown) {
                            getAdManager().checkIfInterstitialWillBeShown(getProviderID());
                            mRewardedVideoAd.show();
                        }

                        lock.lock();
                        try {
                            cond.signal();
                        } finally {
                            lock.unlock();
                        }
                    }
                });
                // await releases the lock while waiting; an interrupt ends the wait early and the
                // method returns whatever the holder holds, false if the runnable has not run yet.
                cond.await();
            } catch (InterruptedException ignored) {
            } finally {
                lock.unlock();
            }

            return holder.shown;
        }

        return false;
    }

    private String getId() {
        return getGridParams().placement;
    }

    @Override
    public void setup() {
        String unitId = getId();

        // The ID is checked on every call, before the setup counter is consulted.
        if (unitId == null) {
            throw new MissingAdProviderIdException(this);
        }

        // Post-increment compares the old value, so only the first call (old value 0) takes this
        // branch.
        if ((nSetup++) <= 0) {
            super.setup();

            // The instance is created asynchronously; loadClip and showClip touch mRewardedVideoAd
            // only inside tasks they post to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Activity main = AdManager.getAdManagerCallback().getActivity();
                    mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(main);
                    mRewardedVideoAd.setRewardedVideoAdListener(AdMobClips.this);
                }
            });

        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public boolean loadClip() {
        // A clip that is already held makes the method return true without a new request.
        if (!hasClip) {
            Logger.debug(TAG, "loadClip");
            lock.lock();
            try {
                if (loading) {
                    Logger.debug(TAG, "loadClip: Still loading AdMobClips , returning");
                    return false;
                }
                loading = true;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        Bundle extra = new Bundle();
                        extra.putBoolean("_noRefresh", true);
                        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extra);

                        AdRequest adRequest = adRequestBuilder.build();
                        Logger.debug(TAG, "loadClip for real");

                        String unitId;
                        // In test mode the fixed test unit ID replaces the configured placement.
                        if (AdManager.getAdManagerCallback().getAdManager().runAdsInTestMode()) {
                            unitId = AdParams.AdMob.rewardedVideoTestID;
                        } else {
                            unitId = getId();

                        }

                        Logger.debug("==234==", "unitId = " + unitId );
                        mRewardedVideoAd.loadAd(unitId, adRequest);
                    }
                });

                // A signal makes await return true, and the result is hasClip: true after
                // onRewardedVideoAdLoaded, false after a failure. If the timeout passes first, the
                // method returns false while loading stays true until a callback arrives.
                if (cond.await(timeout, TimeUnit.MILLISECONDS)) {
                    return hasClip;
                }

            } catch (InterruptedException ignored) {
            } finally {
                lock.unlock();
            }

            return false;
        }

        return true;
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
    public void onRewardedVideoAdLeftApplication() {
        Logger.debug(TAG, "onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Logger.debug(TAG, "onRewardedVideoAdClosed");
        // The amount is 0 unless onRewarded fired during this showing; it is reset afterwards so
        // the next showing starts from 0.
        preloadVideo();
        videoCompleted(mRewardAmount, false);
        mRewardAmount = 0;
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        Logger.debug(TAG, "onRewardedVideoAdFailedToLoad = " + i);
        // A failure clears loading without setting hasClip, so a woken loadClip returns false.
        lock.lock();
        try {
            loading = false;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Logger.debug(TAG, "onRewardedVideoAdLoaded");
        lock.lock();
        try {
            loading = false;
            // hasClip is set under the lock before the signal, so the woken loadClip reads true.
            hasClip = true;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Logger.debug(TAG, "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Logger.debug(TAG, "onRewarded");
        // The RewardItem is ignored; the amount comes from getAmount.
        mRewardAmount = getAmount();
    }

    @Override
    public void onRewardedVideoStarted() {
        Logger.debug(TAG, "onRewardedVideoStarted");
    }
}
