/*
 * Shows AppLovin interstitials. fetch asks the SDK for the next interstitial; adReceived stores it
 * in mAppLovinAd and reports load success, and failedToReceiveAd clears it and reports NO_FILL.
 * show renders the stored ad in a new dialog that reports back to this adapter. The display and
 * hide callbacks clear the stored ad and pause or resume around it. Reads and writes of
 * mAppLovinAd happen while holding the adapter's own lock.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class ApplovinNonRewardedAdapter extends FullpageAdapter<ApplovinNonRewardedAdapter.GridParams>
        implements AppLovinAdDisplayListener, AppLovinAdLoadListener, AppLovinAdClickListener {

    private static final String TAG = ApplovinNonRewardedAdapter.class.getSimpleName();

    public ApplovinNonRewardedAdapter(Context context, String adapterName, O7AdType type) {
        super(context, adapterName, type);
    }

    /**
     * Null means no ad is available; only adReceived sets it, and display, hide and load failure
     * clear it.
     */
    private AppLovinAd mAppLovinAd;

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        // The SDK key also serves as the placement id, so getPlacementId supplies the key here.
        AppLovinSdk sdk = ApplovinManager.getInstance(this, getPlacementId());
        AppLovinAdService adService = sdk.getAdService();
        adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        synchronized (this) {
            if (mAppLovinAd == null) {
                getLogger().error("showAd: mAppLovinAd object is null. Meaning we do not have an ad");
                super.onAdShowFail();
                return;
            }
        }
        AppLovinSdk sdk = ApplovinManager.getInstance(this, getPlacementId());
        // A new dialog is created for each show, with this adapter as both its display listener
        // and its click listener.
        AppLovinInterstitialAdDialog adDialog = AppLovinInterstitialAd.create(sdk, activity);
        adDialog.setAdDisplayListener(this);
        adDialog.setAdClickListener(this);
        // A creative that is not a video is only logged, and it is still shown.
        if (!mAppLovinAd.isVideoAd()) {
            getLogger().warning("showAd: Applovin creative is not a video and and thus will not be shown in activity.");
        }
        adDialog.showAndRender(mAppLovinAd);
        // Show success is reported right after the render request, before adDisplayed arrives.
        super.onAdShowSuccess();
    }

    @Override
    public void adDisplayed(final AppLovinAd appLovinAd) {
        getLogger().debug("adDisplayed()");
        synchronized (this) {
            // Clearing the ad on display means the same ad cannot be shown twice; softPause pairs
            // with softResume in adHidden.
            mAppLovinAd = null;
        }
        softPause();
    }

    @Override
    public void adHidden(final AppLovinAd appLovinAd) {
        getLogger().debug("adHidden()");
        synchronized (this) {
            mAppLovinAd = null;
        }
        softResume();
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        getLogger().debug("adReceived()");
        synchronized (this) {
            mAppLovinAd = appLovinAd;
        }
        super.onAdLoadSuccess();
    }

    @Override
    public void failedToReceiveAd(int i) {
        getLogger().debug("failedToReceiveAd()");
        synchronized (this) {
            mAppLovinAd = null;
        }
        // Every error code is reported as NO_FILL.
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        getLogger().debug("adClicked()");
        super.onAdClicked();
    }

    @Override
    public String getPlacementId() {
        return getGridParams().sdkKey;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * Holds the AppLovin SDK key, which is used both to get the SDK instance and as the placement
     * id.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String sdkKey;

        public GridParams() {

        }

        /**
         * The constructor argument is stored as the sdk key, and getParams prints it under the
         * name placement.
         */
        public GridParams(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        @Override
        protected String getParams() {
            return "placement=" + sdkKey;
        }
    }
}
