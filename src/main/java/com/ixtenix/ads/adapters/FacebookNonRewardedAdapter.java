/*
 * Wraps a Facebook Audience Network interstitial in the adapter lifecycle. fetch builds and loads
 * an InterstitialAd for the grid's placement, with this adapter as its listener. The SDK callbacks
 * are then turned into BaseAdapter's load, show, click and close reports. show goes ahead only
 * when the current ad object says it is loaded. Show success is reported later, when Facebook
 * calls onInterstitialDisplayed, and a close never carries a reward.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * Facebook Audience Network interstitials; a new ad object is made on every fetch.
 */
public class FacebookNonRewardedAdapter extends FullpageAdapter<FacebookNonRewardedAdapter.GridParams> implements InterstitialAdListener {

    private InterstitialAd mInterstitialAd;

    public FacebookNonRewardedAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    @Override
    public void fetch(Activity activity) {
        // In test mode the device id from FacebookBannerAdapter is registered with AdSettings
        // before the request; a null id leaves the request as it is.
        if (isTestMode()) {
            String deviceId = FacebookBannerAdapter.getTestID(activity);
            if (deviceId != null) {
                AdSettings.addTestDevice(deviceId);
            }
        }
        // A new object per fetch, so the isAdLoaded check in show always refers to the latest
        // request.
        mInterstitialAd = new InterstitialAd(activity, getPlacementId());
        mInterstitialAd.setAdListener(this);
        mInterstitialAd.loadAd();
    }

    @Override
    public void show(Activity activity) {
        // Covers a show before any fetch (null) and a show while the request is still pending or
        // has failed.
        if (mInterstitialAd == null || !mInterstitialAd.isAdLoaded()) {
            super.onAdShowFail();
            return;
        }
        mInterstitialAd.show();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Only NO_FILL is told apart; every other AdError is reported as OTHER.
        super.onAdLoadFailed(adError == AdError.NO_FILL ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        super.onAdLoadSuccess();
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        super.onAdShowSuccess();
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        // Interstitials carry no reward, so the close is always reported with false.
        super.onAdClosed(false);
    }

    @Override
    public void onAdClicked(Ad ad) {
        super.onAdClicked();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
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
     * placement is the Facebook placement id given to every new InterstitialAd; getParams renders
     * it as text, e.g. placement=abc.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}
