/*
 * Loads and shows AdMob interstitials, mapping the SDK's listener events onto the base adapter's
 * load, show, click and close reports. setup creates one callbacks object. Each fetch builds a
 * fresh InterstitialAd with that listener, so setup must run before fetch, and show only ever uses
 * the most recent ad. Closing is always reported without a reward.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class AdmobNonRewardedAdapter extends FullpageAdapter<AdmobNonRewardedAdapter.GridParams> {

    private static final String TAG = AdmobNonRewardedAdapter.class.getSimpleName();

    /**
     * Created once in setup and shared by every interstitial built in fetch.
     */
    private AdmobCallbacks mAdmobCallbacks;

    private InterstitialAd mInterstitial;
    private String mTestDeviceId;

    public AdmobNonRewardedAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }

    @Override
    public void setup(Activity activity) {

        super.setup(activity);

        mAdmobCallbacks = new AdmobCallbacks();
    }

    @Override
    public void fetch(Activity activity) {

        // A new interstitial on each fetch replaces the previous one, so an ad from an earlier
        // fetch can no longer be shown.
        mInterstitial = new InterstitialAd(activity);
        mInterstitial.setAdUnitId(getId());
        mInterstitial.setAdListener(mAdmobCallbacks);
        // Create Extras Bundle
        Bundle IBAMode = new Bundle();
        AdRequest.Builder builder = new AdRequest.Builder();
        AdmobManager.setIBA(this, builder, IBAMode);
        AdMobExtras admobExtras = new AdMobExtras(IBAMode);
        builder.addNetworkExtras(admobExtras);
        // Test mode registers the device as a test device; the placement id is not changed.
        if (isTestMode()) {
            builder.addTestDevice(AdmobManager.getDeviceIdMd5(getApplicationContext(), mTestDeviceId));
        }
        InterstitialAd interstitialAd = mInterstitial;
        interstitialAd.loadAd(builder.build());

    }

    @Override
    public void show(Activity activity) {
        InterstitialAd interstitialAd = mInterstitial;
        // Relies on fetch having run. An ad that has not finished loading reports show failure
        // instead of waiting.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            super.onAdShowFail();
        }
    }

    /**
     * Returns the same value as getPlacementId.
     */
    public String getId() {
        return getGridParams().placement;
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


    private class AdmobCallbacks extends AdListener {

        @Override
        public void onAdFailedToLoad(int errorCode) {
            getLogger().debug("onAdFailedToLoad, errorCode: " + errorCode);
            AdmobNonRewardedAdapter.super.onAdLoadFailed(O7LoadStatus.NO_FILL);
        }

        @Override
        public void onAdLoaded() {
            getLogger().debug("onAdLoaded");
            AdmobNonRewardedAdapter.super.onAdLoadSuccess();
        }

        /**
         * Opening the interstitial counts as a successful show.
         */
        @Override
        public void onAdOpened() {
            getLogger().debug("onAdOpened");
            AdmobNonRewardedAdapter.super.onAdShowSuccess();
        }

        @Override
        public void onAdLeftApplication() {
            getLogger().debug("onAdLeftApplication");
            AdmobNonRewardedAdapter.super.onAdClicked();
        }

        @Override
        public void onAdClosed() {
            getLogger().debug("onAdClosed");
            AdmobNonRewardedAdapter.super.onAdClosed(false);
        }
    }
}
