/*
 * Shows Unity Ads full-screen ads inside the interstitial waterfall. init reads appId from the
 * grid params, registers this object as the listener and starts the SDK through ApplifierManager.
 * fetchAd starts no load: it reports at once whether the SDK's placement is ready. showAd shows
 * the placement at most once per instance, and the finish callback logs the close.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ApplifierManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/**
 * Interstitial backed by Unity Ads' default placement. Readiness is polled from the SDK.
 */
public class ApplifierInterstitials extends BaseInterstitial.BaseAd<ApplifierInterstitials.GridParams>
        implements IUnityAdsListener {
    private static final String TAG = "ApplifierInterstitials";
    /**
     * The placement id passed to every isReady and show call.
     */
    private static final String ZONE_ID = "defaultZone";

    private final Interstitial mInterstitial;

    public ApplifierInterstitials(Interstitial interstitial) {
        // BaseAd is an inner class of BaseInterstitial, so each instance is created with the
        // interstitial as its enclosing object.
        interstitial.super();
        mInterstitial = interstitial;
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String appId;

        @Override
        protected String getParams() {
            return "appId=" + appId;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void init() {
        super.init();
        String appId = getGridParams().appId;
        // Without an appId, init throws instead of starting the SDK.
        if (appId == null) {
            throw new MissingAdProviderIdException(this);
        }
        ApplifierManager.setInterstitialListener(this);
        ApplifierManager.init(mInterstitial.adManagerCallback, appId);
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        // The copy shares this instance's grid params, but its adShown starts at 0.
        return new ApplifierInterstitials(mInterstitial).copyGridParams(this);
    }

    @Override
    public void fetchAd() {
        // The answer only depends on whether the SDK already has the placement ready; if it is not
        // ready, code 1 (no fill) is reported at once, so the waterfall does not wait out the
        // timeout.
        if (UnityAds.isReady(ZONE_ID)) {
            adLoaded();
        } else {
            adFailed(1);
        }
    }

    @Override
    public boolean haveAd() {
        // An instance that has shown once never reports an ad again.
        return adShown <= 0 && UnityAds.isReady(ZONE_ID);
    }

    @Override
    public boolean showAd() {
        // adShown goes up even when the ad is not ready, so a failed attempt also uses up this
        // instance.
        if (adShown++ > 0 || !UnityAds.isReady(ZONE_ID)) {
            return false;
        }
        // Registered again before showing, so the finish callback reaches this instance rather
        // than the one init registered.
        ApplifierManager.setInterstitialListener(this);
        getAdManager().checkIfInterstitialWillBeShown(getName());
        mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "applifier");
        UnityAds.show(getActivity(), ZONE_ID);
        return true;
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        Logger.debug(TAG, "onUnityAdsReady");
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        Logger.debug(TAG, "onUnityAdsStart");
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        Logger.debug(TAG, "onUnityAdsFinish: " + finishState);
        // Every finish state logs the close event, whether the ad was skipped or completed.
        logClosedEvent();
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        Logger.debug(TAG, "onUnityAdsError: " + message);
    }
}
