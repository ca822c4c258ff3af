/*
 * Adapts the Smaato RewardedVideo SDK to the clip-provider contract in one of three variants
 * chosen by SmaatoManager, with the instance acting as its own video listener. setup validates the
 * publisher and adspace IDs and applies the age gate. For the 13-plus variant it also reads the
 * age and gender permissions. On the first call it builds and configures the RewardedVideo on the
 * UI thread while the caller blocks. loadClip and showClip post SDK calls to the UI thread and
 * wait on a shared lock and condition, which the ready or failed callbacks and the show runnable
 * signal. Rewards are reported to videoCompleted when the video closes, or from onResume if a
 * video had started or a reward is pending.
 */
package com.ixtenix.talkingfriends.clips;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.AgeGenderCheckHelper;
import com.ixtenix.ads.adapters.SmaatoManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.smaato.soma.internal.requests.settings.UserSettings;
import com.smaato.soma.video.RewardedVideo;
import com.smaato.soma.video.RewardedVideoListener;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SmaatoClips extends ClipProvider<SmaatoClips.GridParams>
        implements RewardedVideoListener {

    private static final String TAG = "SmaatoClips";

    /**
     * Bundles each variant's provider ID, call-provider ID and default publisher and adspace IDs.
     */
    private enum SmaatoType {
        UNDER_13("SmaatoClips", "smaato-clips", AdParams.Smaato.publisherID,
                AdParams.Smaato.clipAdspaceID),
        OVER_13("SmaatoClips-13plus", "smaato-clips-13plus", AdParams.Smaato.publisherID,
                AdParams.Smaato.clipAdspaceID13plus),
        SMAATO_2ND("SmaatoClips-2nd", "smaato-clips-2nd", AdParams.Smaato.publisherID,
                AdParams.Smaato.clipAdspaceID_2nd);

        private final String providerId;
        private final String o7CallProviderId;
        private final Integer publisherID;
        private final Integer adspaceID;

        SmaatoType(String providerId, String o7CallProviderId, Integer publisherID,
                Integer adspaceID) {
            this.providerId = providerId;
            this.o7CallProviderId = o7CallProviderId;
            this.publisherID = publisherID;
            this.adspaceID = adspaceID;
        }
    }

    /**
     * Grid overrides: a non-null publisherId or placement replaces the variant's default, except
     * in test mode, where test IDs win.
     */
    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public Integer publisherId;
        public Integer placement;

        @Override
        protected String getParams() {
            return "publisherId=" + publisherId + ", placement=" + placement;
        }
    }

    private final SmaatoType mType;

    private boolean loading;
    /**
     * Set by onReadyToShow and cleared by onFailedToLoadAd. showClip starts playback only when it
     * is true.
     */
    private boolean isReady;
    private RewardedVideo mRewardedVideo;
    private int nSetup;
    private final Lock lock = new ReentrantLock();
    private final Condition cond = lock.newCondition();

    /**
     * The started flag and the pending reward together let onResume report a video that began or
     * earned a reward.
     */
    private boolean videoHasStarted;
    private int mRewardAmount;

    /**
     * Both permissions stay false except for the OVER_13 variant once its age gate has passed.
     */
    boolean canPassAge = false;
    boolean canPassGender = false;

    /**
     * Maps the manager value to a variant. Any other value throws.
     */
    public SmaatoClips(SmaatoManager type) {
        switch (type) {
        case SMAATO: mType = SmaatoType.UNDER_13; break;
        case SMAATO_13PLUS: mType = SmaatoType.OVER_13; break;
        case SMAATO_2ND: mType = SmaatoType.SMAATO_2ND; break;
        default:
            throw new IllegalStateException("SmaatoClips type not provided!");
        }
    }

    /**
     * Precedence is the test ID in test mode, otherwise the grid value, otherwise the variant
     * default. For example, outside test mode with no grid publisherId, the result is
     * mType.publisherID.
     */
    private Integer getPublisherId(boolean isTestMode) {
        return isTestMode ? AdParams.Smaato.test_clipPublisherID :
                       getGridParams().publisherId == null ?
                       mType.publisherID : getGridParams().publisherId;
    }

    private Integer getAdspaceId(boolean isTestMode) {
        return isTestMode ? AdParams.Smaato.test_clipAdspaceID :
                       getGridParams().placement == null ?
                       mType.adspaceID : getGridParams().placement;
    }

    @Override
    public String getProviderID() {
        return mType.providerId;
    }

    @Override
    public String getIAPUID() {
        return this.getProviderID();
    }

    @Override
    public String getO7CallProviderID() {
        return mType.o7CallProviderId;
    }

    @Override
    public void onResume() {
        // Fires only if a video started or a reward is pending, then reports the amount and clears
        // both values. onWillClose reports unconditionally and also resets them.
        if (videoHasStarted || mRewardAmount > 0) {
            super.videoCompleted(mRewardAmount, false);
            videoHasStarted = false;
            mRewardAmount = 0;
        }
    }

    @Override
    public void onPause() {}

    @Override
    public void setup() {

        Logger.debug(TAG, "setup");

        // Validation uses the non-test IDs, so a missing configured ID fails even in test mode.
        if (getPublisherId(false) == null) {
            throw new MissingAdProviderIdException("Missing publisherId for " + getProviderID());
        }

        if (getAdspaceId(false) == null) {
            throw new MissingAdProviderIdException("Missing adspaceId for " + getProviderID());
        }

        if (mType == SmaatoType.OVER_13 && !canUseOver13AdPositions()) {
            throw new AgeGateNotPassedException(this);
        }

        if (mType == SmaatoType.OVER_13 && canUseOver13AdPositions()) {
            canPassAge = AgeGenderCheckHelper.canPassAge(AdManager
                    .getAdManagerCallback().getActivity());
            canPassGender = AgeGenderCheckHelper.canPassGender(AdManager
                    .getAdManagerCallback().getActivity());
        }

        // Post-increment: only the first call, seeing 0, builds the RewardedVideo.
        int i = nSetup++;
        if (i <= 0) {
            super.setup();

            mRewardAmount = 0;

            // Held before posting, so the runnable's signal waits until cond.await has released
            // the lock.
            lock.lock();
            try {

            (this.getActivity()).runOnUiThread(new Runnable() {
                public void run() {

                    mRewardedVideo = new RewardedVideo(getActivity());
                    mRewardedVideo.getAdSettings().setPublisherId(getPublisherId(isInTestMode()));
                    mRewardedVideo.getAdSettings().setAdspaceId(getAdspaceId(isInTestMode()));
                    mRewardedVideo.setAutoCloseDuration(5);
                    mRewardedVideo.setRewardedVideoListener(SmaatoClips.this);
                    // The COPPA flag is set for the UNDER_13 and SMAATO_2ND variants and cleared
                    // for OVER_13.
                    mRewardedVideo.getUserSettings().setCOPPA(mType != SmaatoType.OVER_13);
                    if (canPassAge) {
                        final int yob = getAdManager().getAgeGateYearOfBirth();
                        // A year of birth of 0 or below is treated as unknown and no age is sent.
                        // Otherwise age is the current year minus the year of birth, so a birth
                        // year 10 years back gives 10.
                        if (yob > 0) {
                            final int age = Calendar.getInstance().get(Calendar.YEAR) - yob;
                            mRewardedVideo.getUserSettings().setAge(age);
                        }
                    }
                    if (canPassGender) {
                        // Gender code 1 maps to MALE and 2 to FEMALE. Any other code leaves the
                        // gender unset.
                        int i_gender = getAdManager().getAgeGateUserGender(getAdManager()
                                .getActivity());
                        if (i_gender == 1) {
                            mRewardedVideo.getUserSettings().setUserGender(UserSettings.Gender.MALE);

                        }
                        if (i_gender == 2) {
                            mRewardedVideo.getUserSettings().setUserGender(UserSettings.Gender.FEMALE);
                        }
                    }

                    lock.lock();
                    try {
                    cond.signal();
                    } finally {
                        lock.unlock();
                    }
                }
            });
            cond.await();
            } catch (Exception e) {
                return;
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public boolean loadClip() {

        // Starts as true, so an already loaded clip returns true without a new request.
        boolean result = true;

        if (hasClip) return result;

        Logger.debug(TAG, "loadClip");
        lock.lock();
        try {

            if (loading) {
                Logger.debug(TAG, "loadClip: Still loading SmaatoClips, returning");
                return false;
            }

            loading = true;

            (this.getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // After this call the SDK reports back through either onReadyToShow or
                    // onFailedToLoadAd, and both of them signal cond.
                    mRewardedVideo.asyncLoadNewBanner();
                }
            });
            //a return code of true guarantees a call to onReadyToShow() or onFailedToLoadAd()
            boolean timedOut = !cond.await(timeout, TimeUnit.MILLISECONDS);
            // The result is hasClip after a signal, and false on timeout or interrupt. After a
            // timeout, loading stays true until a later callback clears it.
            if (!timedOut) {
                result = hasClip;
            } else {
                result = false;
            }
        } catch (InterruptedException e) {
            result = false;
        } finally {
            lock.unlock();
        }

        return result;
    }

    /**
     * Consumes hasClip, then blocks until the UI runnable has started playback if the video is
     * ready. The return value is isReady, read after the runnable has run.
     */
    @Override
    public boolean showClip() {

        boolean result = false;
        Logger.debug(TAG, "showClip() haveClip: " + hasClip);
        if (hasClip) {

            hasClip = false;

            lock.lock();
            try {

            (this.getActivity()).runOnUiThread(new Runnable() {
                public void run() {

                    if (isReady) {
                        getAdManager().checkIfInterstitialWillBeShown(getProviderID());
                        mRewardedVideo.show();
                    }

                    lock.lock();
                    try {
                        cond.signal();
                    } finally {
                        lock.unlock();
                    }
                }
            });
            cond.await();
            } catch (InterruptedException e) {} finally {
                lock.unlock();
            }

            result = isReady;
        }
        return result;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void onRewardedVideoStarted() {
        Logger.debug(TAG, "onRewardedVideoStarted()");
        videoHasStarted = true;
    }

    @Override
    public void onFirstQuartileCompleted() {
        Logger.debug(TAG, "onFirstQuartileCompleted()");
    }

    @Override
    public void onSecondQuartileCompleted() {
        Logger.debug(TAG, "onSecondQuartileCompleted()");
    }

    @Override
    public void onThirdQuartileCompleted() {
        Logger.debug(TAG, "onThirdQuartileCompleted()");
    }

    @Override
    public void onRewardedVideoCompleted() {
        Logger.debug(TAG, "onRewardedVideoCompleted()");
        // Stores the reward and clears the started flag, so onResume or onWillClose reports the
        // amount afterwards.
        mRewardAmount = getAmount();
        videoHasStarted = false;
    }

    @Override
    public void onReadyToShow() {
        // isReady is written before the lock is taken, while loading and hasClip are updated under
        // it before the loadClip waiter is woken.
        isReady = true;
        Logger.debug(TAG, "onReadyToShow()");
        lock.lock();
        try {
            loading = false;
            hasClip = true;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onWillShow() {
        Logger.debug(TAG, "onWillShow()");
    }

    @Override
    public void onWillOpenLandingPage() {
        Logger.debug(TAG, "onWillOpenLandingPage()");
    }

    @Override
    public void onWillClose() {
        Logger.debug(TAG, "onWillClose()");
        // Reports the pending amount, which is 0 if the video did not complete, then resets state
        // and preloads the next video.
        super.videoCompleted(mRewardAmount, false);
        mRewardAmount = 0;
        videoHasStarted = false;
        preloadVideo();
    }

    @Override
    public void onFailedToLoadAd() {
        Logger.debug(TAG, "onFailedToLoadAd()");
        // Clears readiness and loading but leaves hasClip unchanged, so a waiting loadClip returns
        // the current hasClip.
        isReady = false;
        lock.lock();
        try {
            loading = false;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }
}
