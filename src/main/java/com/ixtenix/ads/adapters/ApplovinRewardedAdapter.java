/*
 * fetch creates a new incentivized interstitial on the SDK instance for the grid's key and
 * preloads it with this as the load listener; show passes this as every listener. mRewarded is the
 * reward flag for one showing. It is cleared before show, set by a fully watched playback or a
 * verified reward, and read when the ad is hidden to decide the close's reward. The rejected,
 * over-quota, failed-validation and declined callbacks change nothing.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.Map;

/**
 * AppLovin rewarded videos (incentivized interstitials); the sdk key doubles as the placement id.
 * The reward is given when AppLovin verified it, or the video played to the end.
 */
public class ApplovinRewardedAdapter extends FullpageAdapter<ApplovinRewardedAdapter.GridParams>
        implements AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener,
        AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {

    /**
     * Replaced on every fetch; null until the first one.
     */
    private AppLovinIncentivizedInterstitial mIncentivizedInterstitial;
    /**
     * Reset only in show, so it holds the last showing's outcome until the next show.
     */
    private boolean mRewarded;

    public ApplovinRewardedAdapter(Context context, String adapterName, O7AdType type) {
        super(context, adapterName, type);
    }

    @Override
    public void fetch(Activity activity) {
        mIncentivizedInterstitial = AppLovinIncentivizedInterstitial.create(ApplovinManager.getInstance(this, getPlacementId()));
        mIncentivizedInterstitial.preload(this);
    }

    @Override
    public void show(Activity activity) {
        // Fails when fetch was never called or the preload has not finished yet.
        if (mIncentivizedInterstitial == null || !mIncentivizedInterstitial.isAdReadyToDisplay()) {
            super.onAdShowFail();
            return;
        }
        // Cleared before showing so that a reward from an earlier showing cannot carry over.
        mRewarded = false;
        mIncentivizedInterstitial.show(activity, this, this, this, this);
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        super.onAdLoadSuccess();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        getLogger().debug("failedToReceiveAd(): " + errorCode);
        // All error codes are reported as no fill; the code is only logged.
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        super.onAdShowSuccess();
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        // Hiding ends the showing; the reward is whatever the playback and verification callbacks
        // set before this point.
        super.onAdClosed(mRewarded);
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        super.onAdClicked();
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
        // Partial playback leaves the flag as it is, so a verified reward still counts; for
        // example, 80% watched plus a verified reward closes as rewarded.
        if (fullyWatched) {
            mRewarded = true;
        }
    }

    @Override
    public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
        // Set whatever the playback outcome, so verification alone is enough to reward.
        mRewarded = true;
    }

    @Override
    public void userOverQuota(AppLovinAd appLovinAd, Map map) {
    }

    @Override
    public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
    }

    @Override
    public void validationRequestFailed(AppLovinAd appLovinAd, int responseCode) {
    }

    @Override
    public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
    }

    @Override
    public String getPlacementId() {
        return getGridParams().sdkKey;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String sdkKey;

        @Override
        protected String getParams() {
            // Labelled as the placement because the key is what getPlacementId returns.
            return "placement=" + sdkKey;
        }
    }
}
