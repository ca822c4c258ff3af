/*
 * Fetch builds a fresh interstitial for the grid's placement, wires its listener to the base
 * adapter's load, show, click and close callbacks, and loads a request built the same way as the
 * banner's. Show presents the ad only if that latest interstitial has finished loading. Opening
 * counts as a successful show and leaving the app as a click. Closing always reports no reward.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * AdX interstitials through Google's publisher (DoubleClick) interstitial; a new one is made on
 * every fetch.
 */
public class AdxNonRewardedAdapter extends FullpageAdapter<AdxNonRewardedAdapter.GridParams> {

    private PublisherInterstitialAd mInterstitial;

    public AdxNonRewardedAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    @Override
    public void fetch(Activity activity) {
        // Replaces the previous interstitial, so a show after a newer fetch uses the new one and
        // fails until it has loaded.
        mInterstitial = new PublisherInterstitialAd(activity);
        mInterstitial.setAdUnitId(getPlacementId());
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AdxNonRewardedAdapter.super.onAdLoadSuccess();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                getLogger().debug("errorCode: " + errorCode);
                // All load errors become no fill; the error code is only logged.
                AdxNonRewardedAdapter.super.onAdLoadFailed(O7LoadStatus.NO_FILL);
            }

            @Override
            public void onAdOpened() {
                // Opening is what reports the show success; show itself never reports success.
                AdxNonRewardedAdapter.super.onAdShowSuccess();
            }

            @Override
            public void onAdLeftApplication() {
                AdxNonRewardedAdapter.super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                // false: closing a non-rewarded ad never grants a reward.
                AdxNonRewardedAdapter.super.onAdClosed(false);
            }
        });

        Bundle extras = new Bundle();
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        // The extras bundle goes to setIBA before it is wrapped as network extras, so its contents
        // travel with the request.
        AdxManager.setIBA(this, builder, extras);
        builder.addNetworkExtras(new AdMobExtras(extras));
        if (isTestMode()) {
            builder.addTestDevice(AdxManager.getDeviceIdMd5(getApplicationContext(), null));
        }
        mInterstitial.loadAd(builder.build());
    }

    @Override
    public void show(Activity activity) {
        // Fails through the base adapter when fetch was never called or the ad has not loaded yet,
        // for example a show right after fetch returns but before onAdLoaded.
        if (mInterstitial != null && mInterstitial.isLoaded()) {
            mInterstitial.show();
        } else {
            super.onAdShowFail();
        }
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}
