/*
 * Wraps a Facebook Audience Network rewarded video. fetch creates and loads a RewardedVideoAd for
 * the grid's placement, and the listener callbacks are passed on to BaseAdapter. mCompleted is the
 * state shared between show and the callbacks: show clears it, onRewardedVideoCompleted sets it,
 * and onRewardedVideoClosed reports it as the reward flag. Show success is reported right after
 * the show call, not from a display callback.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * Facebook Audience Network rewarded videos; the reward is given when the video completed before
 * it closed.
 */
public class FacebookRewardedAdapter extends FullpageAdapter<FacebookRewardedAdapter.GridParams> implements RewardedVideoAdListener {

    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Whether the video shown last ran to its end; meaningful only between show and the close
     * callback.
     */
    private boolean mCompleted;

    public FacebookRewardedAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    @Override
    public void fetch(Activity activity) {
        if (isTestMode()) {
            String deviceId = FacebookBannerAdapter.getTestID(activity);
            if (deviceId != null) {
                AdSettings.addTestDevice(deviceId);
            }
        }
        mRewardedVideoAd = new RewardedVideoAd(activity, getPlacementId());
        mRewardedVideoAd.setAdListener(this);
        mRewardedVideoAd.loadAd();
    }

    @Override
    public void show(Activity activity) {
        if (mRewardedVideoAd == null || !mRewardedVideoAd.isAdLoaded()) {
            super.onAdShowFail();
            return;
        }
        // Reset before every show so that a completion from an earlier view cannot reward this
        // one.
        mCompleted = false;
        mRewardedVideoAd.show();
        // Reported as soon as show is called; no display callback is handled here.
        super.onAdShowSuccess();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // NO_FILL is kept apart; any other AdError is reported as OTHER.
        super.onAdLoadFailed(adError == AdError.NO_FILL ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        super.onAdLoadSuccess();
    }

    @Override
    public void onAdClicked(Ad ad) {
        super.onAdClicked();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void onRewardedVideoCompleted() {
        mCompleted = true;
    }

    @Override
    public void onRewardedVideoClosed() {
        // For example, a video that completes and then closes reports true, while one closed early
        // reports false, because mCompleted stays as show left it.
        super.onAdClosed(mCompleted);
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * placement is the Facebook placement id used for each new RewardedVideoAd.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}
