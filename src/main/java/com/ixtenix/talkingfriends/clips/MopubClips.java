/*
 * Adapts the MoPub rewarded-video SDK to the clip-provider contract, in one of three variants
 * chosen by the MopubManager value passed to the constructor. setup resolves the placement ID and
 * checks the age gate. On its first call per instance, setup also registers the instance with a
 * process-wide static listener, which fans SDK callbacks out by ad unit ID to every instance
 * registered under that ID. loadClip and showClip post SDK calls to the UI thread and block the
 * caller on a shared lock and condition until a load callback or the UI runnable signals. A
 * successful load sets hasClip. A completed reward stores the amount, which the close callback
 * reports and then clears before preloading the next video.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.MoPubAdProvider;
import com.ixtenix.talkingfriends.ad.MopubManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MopubClips extends ClipProvider<MopubClips.GridParams> {

    private static final String TAG = "MopubClips";

    /**
     * Grid configuration for this provider: a non-null placement replaces the variant's default
     * unit ID in setup, and getParams renders it as "placement=<value>", or "placement=null" when
     * unset.
     */
    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        
        public String placement;
        
        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    
    /**
     * Counts setup calls. Only the call that sees 0 runs super.setup and listener registration,
     * while every call still re-resolves placementId and repeats the checks.
     */
    private int nSetup;
    /**
     * Guarded by lock. It is true from the moment a load request is posted until a load success or
     * failure callback, and while it is true further loadClip calls return false at once.
     */
    private boolean loading;
    /**
     * Holds the reward earned by the current video. It is set only on a successful completion,
     * reported on close and reset to 0, so a close without a successful completion reports 0.
     */
    private int mRewardAmount;
    /**
     * The lock and its single condition are shared by the waiting caller thread, the UI-thread
     * runnables and the SDK callbacks, and they serve both the load handshake and the show
     * handshake.
     */
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();

    private final MopubManager mType;
    private String placementId;

    public MopubClips(MopubManager gType) {
        mType = gType;
    }

    /**
     * Maps the variant to its provider ID. Any MopubManager value not listed reaches the default
     * branch and throws.
     */
    @Override
    public String getProviderID() {
        switch (mType) {
        case MOPUB: return "MopubClips";
        case MOPUB_13PLUS: return "MopubClips-13plus";
        case MOPUB_FIRST: return "MopubClips-first";
        default: throw new IllegalStateException("MopubClips type not provided!");
        }
    }

    @Override
    public String getIAPUID() {
        return this.getProviderID();
    }

    /**
     * Returns the call-provider name for the same variant in lowercase hyphenated form, for
     * example MOPUB_FIRST gives "mopub-clips-first".
     */
    @Override
    public String getO7CallProviderID() {
        switch (mType) {
        case MOPUB: return "mopub-clips";
        case MOPUB_13PLUS: return "mopub-clips-13plus";
        case MOPUB_FIRST: return "mopub-clips-first";
        default: throw new IllegalStateException("MopubClips type not provided!");
        }
    }
    
    /**
     * Synchronized, so overlapping show calls run one at a time. hasClip is consumed before
     * anything else, so even a failed show needs a new load. The caller blocks until the UI
     * runnable has checked availability and possibly started playback, and the result is whether
     * the SDK reported a video for placementId.
     */
    @Override
    public synchronized boolean showClip() {
        boolean result = false;
        if (hasClip) {
            hasClip = false;
            if (canUse(mType == MopubManager.MOPUB_13PLUS)) {
                // A local holder object lets the anonymous runnable hand its result back, because
                // captured locals must be effectively final.
                class ShownResult {
                    boolean shown;
                }
                final ShownResult shownResult = new ShownResult();

                // The lock is taken before posting, so the runnable's own lock() call cannot
                // proceed until cond.await releases the lock, and its signal cannot be lost before
                // the wait begins.
                lock.lock();
                try {
                    (this.getActivity()).runOnUiThread(new Runnable() {
                        public void run() {
                            shownResult.shown = MoPub.hasRewardedVideo(placementId);
                            if (shownResult.shown) {
                                ((MopubClips) MopubClips.this).getAdManager().checkIfInterstitialWillBeShown(getProviderID());
                                MoPub.showRewardedVideo(placementId);
                            }
                            // Signals whether or not a video was shown, so the waiting caller is
                            // always released once the runnable has run.
                            lock.lock();
                            try {
                                cond.signal();
                            } finally {
                                lock.unlock();
                            }
                        }
                    });
                    // An interrupt is swallowed, and the method then returns whatever
                    // shownResult.shown holds at that moment.
                    cond.await();
                } catch (InterruptedException e) {
                } finally {
                    lock.unlock();
                }
                result = shownResult.shown;
            }
        }
        return result;
    }


    /**
     * The first call creates the shared listener, initializes rewarded video and installs the
     * listener. Every call, including that first one, registers clip under id, so several
     * instances using the same unit ID all receive its callbacks.
     */
    private static void staticSetup(Activity main, MopubClips clip, String id) {
        if (listener == null) {
            listener = new Listener();
            MoPub.initializeRewardedVideo(main);
            MoPub.setRewardedVideoListener(listener);
        }
        listener.registerCallback(id, clip);
    }

    @Override
    public void setup() {
        if (mType == MopubManager.MOPUB_13PLUS) {
            // Precedence is grid placement first, then the variant's default. For example, a
            // 13-plus instance with no placement configured uses twitterRewardedVideoUnitID.
            placementId = getGridParams().placement == null ? AdParams.MoPub.twitterRewardedVideoUnitID : getGridParams().placement;
        } else if (mType == MopubManager.MOPUB_FIRST) {
            placementId = getGridParams().placement == null ? AdParams.MoPub.firstRewardedVideoUnitID : getGridParams().placement;
        } else {
            placementId = getGridParams().placement == null ? AdParams.MoPub.rewardedVideoID : getGridParams().placement;
        }

        // The null check runs before the test-mode override, so a missing ID throws even in test
        // mode.
        if(null == placementId) {
            throw new MissingAdProviderIdException(this);
        }

        if (isInTestMode()) {
            placementId = AdParams.MoPub.testRewardedVideoID;
        }

        if (mType == MopubManager.MOPUB_13PLUS && !this.canUseOver13AdPositions()) {
            Logger.error(TAG, "setup: cannot use over 13 ad positions: " + getProviderID());
            throw new AgeGateNotPassedException(this);
        }

        // Post-increment, so the first call sees i == 0 and later calls skip the one-time setup.
        int i = nSetup++;
        if (i <= 0) {
            super.setup();

            Logger.debug(TAG, "setup() mopub version: 4.15.0");

            // The runnable reads the placementId field when it runs on the UI thread, not at the
            // moment it is posted.
            final MopubClips clip = this;
            (this.getActivity()).runOnUiThread(new Runnable() {
                public void run() {
                    // SDK initialization uses the activity supplied by the AdManager callback
                    // rather than this provider's getActivity().
                    Activity main = AdManager.getAdManagerCallback().getActivity();
                    staticSetup(main, clip, placementId);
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

    /**
     * Builds the MoPub keyword string from the shared keyword parameters, with the 13-plus flag
     * set only for the MOPUB_13PLUS variant.
     */
    private String getKeywords() {
        return MoPubAdProvider.stringifyKeywordParams(MoPubAdProvider.getKeywordParams(mType == 
                MopubManager.MOPUB_13PLUS));
    }

    /**
     * Returns false when canUse rejects the variant, and true at once if a clip is already loaded.
     * Otherwise it posts a load request and waits up to timeout milliseconds for a load callback,
     * then returns hasClip. It returns false on timeout, on interrupt, or when another load is in
     * flight.
     */
    @Override
    public boolean loadClip() {
        boolean result = false;

        if (!canUse(mType == MopubManager.MOPUB_13PLUS)) {
            return false;
        }

        if (hasClip) {
            return true;
        }

        Logger.debug(TAG, "loadClip");
        lock.lock();
        try {
            if (loading) {
                Logger.debug(TAG, "loadClip: Still loading MopubClips , returning");
                return false;
            }
            loading = true;
            // Keywords are computed on the calling thread before the request is posted.
            final String mopubKwd = getKeywords();
            (this.getActivity()).runOnUiThread(new Runnable() {
                public void run() {
                    MoPub.loadRewardedVideo(placementId, new MoPubRewardedVideoManager.RequestParameters(mopubKwd, 
                                    null));
                }
            });
            //a return code of true guarantees a call to onRewardedVideoLoadSuccess() or
            //onRewardedVideoLoadFailure()
            boolean timedOut = !cond.await(timeout, TimeUnit.MILLISECONDS);
            // On timeout the result stays false, and loading remains true until a late success or
            // failure callback clears it.
            if (!timedOut) {
                result = hasClip;
            }
        } catch (InterruptedException e) {
        } finally {
            lock.unlock();
        }

        return result;
    }

    /**
     * This provider keeps no points balance: it reports 0 points, and spendPoints succeeds for any
     * amount.
     */
    @Override
    protected int getPoints() {
        return 0;
    }

    @Override
    protected boolean spendPoints(Activity main, int points) {
        return true;
    }

    /**
     * Reached through the Listener fan-out. Under the lock it clears loading, marks a clip as
     * available and wakes the thread waiting in loadClip.
     */
    public void onRewardedVideoLoadSuccess(String adUnitId) {
        Logger.debug(TAG, "onRewardedVideoLoadSuccess() adUnityId: " + adUnitId);
        lock.lock();
        try {
            loading = false;
            hasClip = true;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    /**
     * hasClip is left unchanged, so the waiting loadClip returns its current value, which is
     * normally false because loadClip returns early when a clip is already held.
     */
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        Logger.debug(TAG, "onRewardedVideoLoadFailure() error: " + errorCode);
        lock.lock();
        try {
            loading = false;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    public void onRewardedVideoStarted(String adUnitId) {
        Logger.debug(TAG, "onRewardedVideoStarted() adUnityId: " + adUnitId);
    }

    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
        Logger.error(TAG, "onRewardedVideoPlaybackError() error: " + errorCode);
    }

    /**
     * Reports the stored reward, resets it to 0 and starts preloading the next video.
     */
    public void onRewardedVideoClosed(String adUnitId) {
        Logger.debug(TAG, "onRewardedVideoClosed() adUnitId: " + adUnitId);
        this.videoCompleted(mRewardAmount, false);
        mRewardAmount = 0;
        this.preloadVideo();
    }

    /**
     * Only a successful MoPubReward sets the amount, taken from getAmount(). An unsuccessful one
     * leaves the previous value in place.
     */
    public void onRewardedVideoCompleted(String adUnitId, MoPubReward reward) {
        Logger.debug(TAG, "onRewardedVideoCompleted() isReward: " + reward.isSuccessful());
        if (reward.isSuccessful()) {
            mRewardAmount = getAmount();
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * A single static listener is shared by every instance. It stays null until the first
     * staticSetup call creates it.
     */
    private static Listener listener = null;
    private static class Listener implements MoPubRewardedVideoListener {

        /**
         * Maps each ad unit ID to the instances registered for it.
         */
        private Map<String, Set<MopubClips>> callbacks;
        
        public Listener() {
            callbacks = new HashMap<String, Set<MopubClips>>();
        }
        
        /**
         * Each forwarding handler ignores IDs that have no registration and calls every instance
         * registered under the ID otherwise.
         */
        @Override
        public void onRewardedVideoLoadSuccess(String adUnitId) {
            Logger.debug(TAG, "onRewardedVideoLoadSuccess = " + adUnitId);
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips c : callbacks.get(adUnitId)) {
                    c.onRewardedVideoLoadSuccess(adUnitId);
                }
            }
        }

        @Override
        public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
            Logger.debug(TAG, "onRewardedVideoLoadFailure = " + adUnitId);
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips c : callbacks.get(adUnitId)) {
                    c.onRewardedVideoLoadFailure(adUnitId, errorCode);
                }
            }
        }

        @Override
        public void onRewardedVideoStarted(String adUnitId) {
            Logger.debug(TAG, "onRewardedVideoStarted = " + adUnitId);
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips c : callbacks.get(adUnitId)) {
                    c.onRewardedVideoStarted(adUnitId);
                }
            }
        }

        @Override
        public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
            Logger.debug(TAG, "onRewardedVideoPlaybackError = " + adUnitId);
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips c : callbacks.get(adUnitId)) {
                    c.onRewardedVideoPlaybackError(adUnitId, errorCode);
                }
            }
        }

        @Override
        public void onRewardedVideoClicked(String adUnitId) {
            Logger.debug(TAG, "onRewardedVideoClicked = " + adUnitId);
        }

        @Override
        public void onRewardedVideoClosed(String adUnitId) {
            Logger.debug(TAG, "onRewardedVideoClosed = " + adUnitId);
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips c : callbacks.get(adUnitId)) {
                    c.onRewardedVideoClosed(adUnitId);
                }
            }
        }

        /**
         * Receives a raw Set of unit IDs, casts it to Set<String> and delivers the same reward to
         * the registered instances of each ID.
         */
        @Override
        public void onRewardedVideoCompleted(Set adUnitIds, MoPubReward reward) {
            Logger.debug(TAG, "onRewardedVideoCompleted = " + adUnitIds);
            for (String adUnitId : (Set<String>) adUnitIds) {
                if (callbacks.containsKey(adUnitId)) {
                    for (MopubClips c : callbacks.get(adUnitId)) {
                        c.onRewardedVideoCompleted(adUnitId, reward);
                    }
                }
            }
        }

        /**
         * Creates the set for an ID lazily on first registration, then adds clip to it.
         */
        private void registerCallback(String id, MopubClips clip) {
            Set<MopubClips> clips = callbacks.get(id);
            if (clips == null) {
                clips = new HashSet<MopubClips>();
                callbacks.put(id, clips);
            }
            clips.add(clip);
            Logger.debug(TAG, "callbacks = " + callbacks);
        }
    }
}
