/*
 * Loads and shows AdMob rewarded video, acting as the SDK listener and turning its events into the
 * base adapter's load, show, click and close reports. Each fetch takes the SDK's rewarded video
 * instance for the given activity, sets this adapter as its listener and loads the configured
 * placement. Close is reported once per show. It comes from onRewarded as rewarded, or from the
 * close callback as unrewarded when no reward came, and gotReward links the two.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class AdmobRewardedAdapter extends FullpageAdapter<AdmobRewardedAdapter.GridParams> implements RewardedVideoAdListener {

    private static final String TAG = AdmobRewardedAdapter.class.getSimpleName();
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Set by onRewarded and reset by show; it decides whether the close callback still needs to
     * report.
     */
    private boolean gotReward;
    private String mTestDeviceId;

    public AdmobRewardedAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        RewardedVideoAd rewardedVideoAd = mRewardedVideoAd;
        RewardedVideoAdListener listener = this;
        rewardedVideoAd.setRewardedVideoAdListener(listener);

        // Create Extras Bundle
        Bundle IBAMode = new Bundle();
        AdRequest.Builder builder = new AdRequest.Builder();
        AdmobManager.setIBA(this, builder, IBAMode);
        // Added after setIBA so it is part of the extras bundle attached to the request.
        IBAMode.putBoolean("_noRefresh", true);
        AdMobExtras admobExtras = new AdMobExtras(IBAMode);
        builder.addNetworkExtras(admobExtras);
        if (isTestMode()){
            builder.addTestDevice(AdmobManager.getDeviceIdMd5(getApplicationContext(), mTestDeviceId));
        }
        AdRequest adRequest = builder.build();
        String placement = getGridParams().placement;
        // Read from the grid params directly; this is the same value getPlacementId returns.
        mRewardedVideoAd.loadAd(placement, adRequest);
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        // Reset before showing so that a reward from an earlier show does not suppress this show's
        // close report.
        gotReward = false;
        mRewardedVideoAd.show();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        getLogger().debug("onRewardedVideoAdLoaded()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onRewardedVideoAdOpened() {
        getLogger().debug("onRewardedVideoAdOpened()");
    }

    /**
     * Show success is reported when the video starts, not when it opens; onRewardedVideoAdOpened
     * only logs.
     */
    @Override
    public void onRewardedVideoStarted() {
        super.onAdShowSuccess();
        getLogger().debug("onRewardedVideoStarted()");
    }

    /**
     * Example: a reward followed by a close gives onAdClosed(true) from onRewarded and nothing
     * here, while a close with no reward gives onAdClosed(false) here.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        getLogger().debug("onRewardedVideoAdClosed()");

        // closed w/o reward
        if (!gotReward) {
            super.onAdClosed(false);
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        getLogger().debug("onRewarded()");

        // The flag makes the later close callback skip its report, since close is reported right
        // away as rewarded.
        gotReward = true;
        super.onAdClosed(true);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        getLogger().debug("onRewardedVideoAdLeftApplication()");
        super.onAdClicked();
    }

    /**
     * Any error code is reported as NO_FILL.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        getLogger().debug("onRewardedVideoAdFailedToLoad()");
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        public GridParams() {
        }

        public GridParams(String placement) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
