/*
 * Wraps an AppLovin incentivized interstitial as a clip provider, in a normal and a 13-plus
 * variant that differ in IDs, the SDK key default and an age gate. setup checks the gate, picks
 * the SDK key and creates the interstitial. loadClip starts a preload and polls
 * isAdReadyToDisplay. showClip shows the ad with this object as reward, playback and display
 * listener. The playback callbacks set mRewardAmount, which is reported through videoCompleted and
 * reset when the ad is hidden, or in onNewIntent if adShown is still set.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ApplovinManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Map;

public class ApplovinClips extends ClipProvider<ApplovinClips.GridParams> implements
        AppLovinAdLoadListener,
        AppLovinAdRewardListener,
        AppLovinAdVideoPlaybackListener,
        AppLovinAdDisplayListener {

    private static final String TAG = "ApplovinClips";
    private AppLovinIncentivizedInterstitial mAppLovinClip;
    private int nSetup;
    /**
     * Set when the ad is displayed and cleared by adHidden or onNewIntent, so the pending amount
     * is reported by whichever of the two runs first.
     */
    private boolean adShown;
    /**
     * Reset to 0 when playback begins and set to getAmount() only when playback ends fully
     * watched.
     */
    private int mRewardAmount;
    private final boolean mIs13Plus;
    private String mSdkKey;

    public ApplovinClips(boolean is13plus) {
        mIs13Plus = is13plus;
    }

    @Override
    protected ApplovinClips.GridParams newGridParams() {
        return new ApplovinClips.GridParams();
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String sdkKey;

        @Override
        protected String getParams() {
            return "sdkKey=" + sdkKey;
        }
    }

    @Override
    public String getProviderID() {
        return "ApplovinClips" + (mIs13Plus ? "-13plus" : "");
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    // Called to get AdProviderUIDs for o7 Call
    @Override
    public String getO7CallProviderID() {
        return "applovin-clips" + (mIs13Plus ? "-13plus" : "");
    }

    @Override
    public void onNewIntent() {
        super.onNewIntent();

        if (adShown) {
            adShown = false;

            Logger.debug(TAG, "onNewIntent");

            // The pending amount is reported here and then cleared, so it is not reported again.
            super.videoCompleted(mRewardAmount, false);
            mRewardAmount = 0;
        }
    }

    @Override
    public synchronized boolean showClip() {
        boolean show = false;
        if (hasClip) {
            hasClip = false;
            // The age check is repeated at show time; hasClip was already cleared, so a refused
            // show still uses up the loaded clip.
            if (canUse(mIs13Plus)) {
                if (mAppLovinClip.isAdReadyToDisplay()) {
                    getAdManager().checkIfInterstitialWillBeShown(getProviderID());
                    // true means show was called; adDisplayed later confirms the ad actually
                    // appeared.
                    mAppLovinClip.show(getActivity(), this, this, this);
                    show = true;
                }
            }
        }

        return show;
    }

    @Override
    public void setup() {
        // The gate is checked on every call, before the setup counter, and throws when the over-13
        // positions are not allowed.
        if (mIs13Plus && !canUseOver13AdPositions()) {
            Logger.error(TAG, "setup: cannot use over 13 ad positions: " + getProviderID());
            throw new AgeGateNotPassedException(this);
        }

        if ((nSetup++) <= 0) {
            super.setup();

            if (mIs13Plus) {
                // A grid-supplied sdkKey wins; otherwise each variant falls back to its own
                // built-in key.
                mSdkKey = getGridParams().sdkKey != null ?
                        getGridParams().sdkKey : "YOUR_APPLOVIN_SDK_KEY_13PLUS";
            } else {
                mSdkKey = getGridParams().sdkKey != null ?
                        getGridParams().sdkKey : "YOUR_APPLOVIN_SDK_KEY";
            }

            if (mSdkKey == null) {
                throw new MissingAdProviderIdException(this);
            }

            mAppLovinClip = AppLovinIncentivizedInterstitial.create(ApplovinManager.getInstance(AdManager.getAdManagerCallback(), mSdkKey));
        }
    }


    @Override
    public boolean loadClip() {
        // When canUse refuses, the method returns false without preloading.
        if (canUse(mIs13Plus)) {
            if (checkPointsOnLoadClip) {
                checkPoints();
            }

            if (hasClip) {
                return true;
            }

            // This object is the load listener, but adReceived and failedToReceiveAd only log, so
            // readiness is found by polling below.
            mAppLovinClip.preload(this);

            // we wait here for the ad to download
            long tmzac = System.currentTimeMillis();
            // At most three passes a second apart. Each pass ends early with true if hasClip is
            // set, and with false if loading was stopped after submitTime or the timeout has
            // passed since the preload started.
            for (int i = 0; i < 3; i++) {

                if (hasClip) {
                    return true;
                }

                if (clipManager.getTmStopLoading() > submitTime) {
                    break;
                }

                long tm = System.currentTimeMillis();
                if (tm - tmzac > timeout) {
                    break;
                }

                if (mAppLovinClip.isAdReadyToDisplay()) {
                    hasClip = true;
                    Logger.debug(TAG, "ApplovinClips loaded");
                    return true;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }

            }
        }

        return false;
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
    public void adDisplayed(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");
        adShown = true;
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");
        // adShown is cleared here so a later onNewIntent does not report the same amount again.
        super.videoCompleted(mRewardAmount, false);
        mRewardAmount = 0;
        adShown = false;
        super.preloadVideo();
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");

        mRewardAmount = 0;
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double v, boolean b) {
        Logger.debug(TAG, "percent viewed: " + v + " , fullyWatched: " + b );

        // b is the fully-watched flag: a view that ends fully watched earns getAmount(), while
        // stopping part-way, for example at 40 percent, leaves 0.
        if (b) {
            mRewardAmount = getAmount();
        } else {
            mRewardAmount = 0;
        }
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");

    }

    @Override
    public void failedToReceiveAd(int i) {
        Logger.debug(TAG, "errorCode: " + i);
    }

    @Override
    public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
        Logger.debug(TAG, "");

    }

    @Override
    public void userOverQuota(AppLovinAd appLovinAd, Map map) {
        Logger.debug(TAG, "");

    }

    @Override
    public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
        Logger.debug(TAG, "");

    }

    @Override
    public void validationRequestFailed(AppLovinAd appLovinAd, int i) {
        Logger.debug(TAG, "");

    }

    @Override
    public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");

    }
}
