/*
 * Wraps a VideoAdUnit ad unit as a clip provider, in premium and non-premium variants whose IDs
 * and unit name come from Bee7Type. setup initialises VideoAdUnit with the placement key and
 * registers this object for the unit's callbacks. loadClip posts loadUnit to the UI thread and
 * waits on a condition until loadSucceeded or loadFailed signals or the timeout passes. showClip
 * posts showUnit, waits for its result, then schedules a delayed preload. Rewards arrive through
 * issueReward and unitClosed, and nRewardCalls makes a close without any reward still report
 * completion with 0.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.cybeto.sdk.adunit.VideoAdUnit;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Bee7Clips extends ClipProvider<Bee7Clips.GridParams> implements VideoAdUnit.VideoAdUnitCallbacks {

    /**
     * Counts setup calls; only the call that finds it at 0 initialises.
     */
    private int nSetup;

    /**
     * Waiters hold the lock until await releases it, and every signaller takes the lock first, so
     * a signal cannot arrive before the wait begins.
     */
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();

    /**
     * Number of issueReward calls since the last unitClosed; unitClosed reads it and resets it.
     */
    private int nRewardCalls;

    private final Bee7Type mType;

    private static final String TAG = "Bee7Clips";

    public Bee7Clips(boolean isPremium) {
        mType = isPremium ? Bee7Type.PREMIUM : Bee7Type.NON_PREMIUM;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String placement = AdParams.Bee7.apiKey;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    @Override
    public String getProviderID() {
        return mType.providerId;
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    // Called to get AdProviderUIDs for o7 Call
    @Override
    public String getO7CallProviderID() {
        return mType.o7CallProviderId;
    }

    @Override
    public synchronized boolean showClip() {
        final class Shown {
            boolean shown;
        }

        // The holder carries showUnit's result back from the UI-thread runnable.
        final Shown holder = new Shown();
        if (hasClip) {
            hasClip = false;
            // The lock is taken before posting, so the runnable's signal waits until cond.await
            // has released it.
            lock.lock();
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // In test mode the unit name is the test name for both variants.
                        holder.shown = VideoAdUnit.showUnit(mType.getBee7VideoUnitType(isInTestMode()));

                        lock.lock();
                        try {
                            cond.signal();
                        } finally {
                            lock.unlock();
                        }
                    }
                });

                // An interrupt ends the wait early, leaving the result false if the runnable has
                // not run yet.
                cond.await();
            } catch (InterruptedException ignored) {
            } finally {
                lock.unlock();
            }

            // A delayed preload is scheduled only after a successful show.
            if (holder.shown) {
                preloadVideoDelayed();
            }

            return holder.shown;
        }

        return false;
    }

    private String getId() {
        String id = getGridParams().placement;
        return id;
    }

    @Override
    public void setup() {
        // The key is checked on every call, before the setup counter.
        String apiKey = getId();

        if (apiKey == null) {
            throw new MissingAdProviderIdException(this);
        }

        if ( ( nSetup++ ) <= 0 ) {
            super.setup();

            VideoAdUnit.init(getActivity(), apiKey);
            VideoAdUnit.setVideoAdUnitCallbacks(mType.getBee7VideoUnitType(isInTestMode()), this);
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
        if (!hasClip) {
            Logger.debug(TAG, "loadClip");
            lock.lock();
            try {
                // There is no in-progress flag here, so each call made without a clip posts a new
                // loadUnit.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoAdUnit.loadUnit(mType.getBee7VideoUnitType(isInTestMode()));
                    }
                });

                // await returns false on timeout. The log shows whole seconds from integer
                // division, so a 4500 ms timeout logs 4.
                if (cond.await(timeout, TimeUnit.MILLISECONDS)) {
                    return hasClip;
                } else {
                    Logger.debug(TAG, "loadClip: timeout has happened. Waited for more than: " + timeout/1000 + " seconds.");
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
    public void unitClosed(String unitId) {
        Logger.debug(TAG, "unitClosed. UnitId: " + unitId);

        // If no reward was issued since the last close, the view is reported with 0. Two
        // issueReward calls before a close mean two completions, and the close adds none.
        if (nRewardCalls == 0) {
            videoCompleted(0, false);
        }

        nRewardCalls = 0;
    }

    @Override
    public void issueReward(String unitId, int amount) {
        Logger.debug(TAG, "issueReward. UnitId: " + unitId);
        nRewardCalls++;
        // The reward amount passed in is not used; the no-argument videoCompleted is called.
        videoCompleted();
    }

    @Override
    public void loadFailed(String unitId) {
        Logger.debug(TAG, "loadFailed. UnitId: " + unitId);

        // A failure signals without setting hasClip, so the woken loadClip returns false.
        lock.lock();
        try {
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void loadSucceeded(String unitId) {
        Logger.debug(TAG, "loadSucceeded. UnitId: " + unitId);

        lock.lock();
        try {
            hasClip = true;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Maps each variant to its provider ID, its call provider ID and the VideoAdUnit unit name.
     */
    private enum Bee7Type {
        NON_PREMIUM("Bee7Clips", "bee7-clips", "VIDEO_AD"),
        PREMIUM("Bee7Clips-2nd", "bee7-clips-premium", "VIDEO_AD_PREMIUM");

        private final String providerId;
        private final String o7CallProviderId;
        private final String bee7VideoUnitType;

        private Bee7Type(String providerId, String o7CallProviderId, String bee7VideoUnitType) {
            this.providerId = providerId;
            this.o7CallProviderId = o7CallProviderId;
            this.bee7VideoUnitType = bee7VideoUnitType;
        }

        /**
         * Test mode overrides the variant's unit name with the shared test name.
         */
        public String getBee7VideoUnitType(boolean isTest) {
            return isTest ? "VIDEO_AD_TEST" : bee7VideoUnitType;
        }
    }
}
