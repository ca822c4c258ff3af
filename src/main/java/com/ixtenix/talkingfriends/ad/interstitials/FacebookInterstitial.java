/*
 * Wraps the SDK's InterstitialAd as one interstitial provider, with this object serving as the SDK
 * listener. The constructor disables the provider up front from the manager's age gate and ad
 * tracking state. fetchAd reads ad info on a worker thread, then on the UI thread checks tracking
 * again, optionally registers a test device, and builds and loads a new InterstitialAd. The SDK
 * callbacks feed BaseAd's adLoaded/adFailed and the click and close logging. showAd allows one
 * show per instance, and newInstance yields a fresh adapter carrying the same grid params.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.FBAdProvider;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.O7AdInfo;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

/**
 * Registered as the listener on every InterstitialAd it creates, so all load, error, display and
 * click callbacks come back to this instance.
 */
public class FacebookInterstitial extends BaseInterstitial.BaseAd<FacebookInterstitial.GridParams> implements BaseInterstitial.Ads, InterstitialAdListener {

    private static final String TAG = "FacebookInterstitial";
    /**
     * Null until the UI-thread step of the first fetchAd runs, and replaced by a new object on
     * every fetch; showAd reads it only after the wasAdLoaded check passes.
     */
    private InterstitialAd interstitial;
    private Interstitial mInterstitial;

    @Override
    public BaseInterstitial.Ads newInstance() {
        // Copies this adapter's grid params so the placement carries over, while the SDK ad field
        // starts out null in the new object.
        return new FacebookInterstitial(mInterstitial).copyGridParams(this);
    }

    public FacebookInterstitial(final Interstitial interstitial) {
        // BaseAd is an inner class of BaseInterstitial, so its constructor needs an enclosing
        // instance; the Interstitial passed in supplies it.
        interstitial.super();
        mInterstitial = interstitial;

        // 2 = age gate failed, 1 = age gate passed with opt-in
        int ageGateState = mInterstitial.getAdManagerCallback().getAdManager().getAgeGateState();
        // Any one of three conditions disables the provider: state 2, opt-in required while the
        // state is anything but 1, or ad tracking disabled. Example: with opt-in true and state 0
        // it is disabled; with opt-in true and state 1 it falls through to the tracking check.
        if (ageGateState == 2) {
            disable();
        } else if (mInterstitial.getAdManagerCallback().getAdManager().isAgeGateOptIn() &&
                ageGateState != 1) {
            disable();
        } else if (mInterstitial.getAdManagerCallback().getAdManager().isAdTrackingDisabled()) {
            disable();
        }
    }

    @Override
    public void init() {
        super.init();
        // Runs after super.init; a null placement cannot build an InterstitialAd, so init fails at
        // once with MissingAdProviderIdException.
        if (getId() == null) {
            throw new MissingAdProviderIdException(this);
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void fetchAd() {
        /**
         * On background thread, get loading information
         */
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The ad info lookup runs on this worker thread; the result is final so the
                // UI-thread runnable below can read it.
                final O7AdInfo o7AdInfo = mInterstitial.getAdManagerCallback().getAdManager().getAdInfo(mInterstitial.getAdManagerCallback().getActivity());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tracking is read again here as well as in the constructor; either it or
                        // limit-ad-tracking in the ad info ends the fetch with code 3 and no SDK
                        // request.
                        if (mInterstitial.getAdManagerCallback().getAdManager().isAdTrackingDisabled() || o7AdInfo.isLAT) {
                            Logger.debug(TAG, "can't use FB");
                            adFailed(3);
                            return;
                        }
                        Activity activity = mInterstitial.getAdManagerCallback().getActivity();

                        // In test mode the hashed device ID is registered with AdSettings before
                        // the ad is built; a null ID is skipped.
                        if (mInterstitial.getAdManagerCallback().getAdManager().runAdsInTestMode()) {
                            String hashedDeviceId = FBAdProvider.getTestID(activity);
                            if (hashedDeviceId != null) {
                                AdSettings.addTestDevice(hashedDeviceId);
                            }
                        }

                        // The listener is set before loadAd so that onAdLoaded or onError reaches
                        // this object.
                        interstitial = new InterstitialAd(activity, getId());
                        interstitial.setAdListener(FacebookInterstitial.this);
                        interstitial.loadAd();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean showAd() {
        Logger.debug(TAG, "showAd()");

        // The guards run in order: the base load flag, then the SDK's own isAdLoaded, then the
        // show counter. Because adShown++ is a post-increment, the first call sees 0 and passes
        // while leaving 1, and a second call sees 1 and is refused.
        if (!wasAdLoaded) {
            Logger.debug(TAG, "FacebookInterstitial showAd() adWasNotLoaded. Returning");
            return false;
        }

        if (!interstitial.isAdLoaded()) {
            Logger.error(TAG, "showAd: FacebookInterstitial SDK says we have no ad to show");
            return false;
        }

        if (adShown++ > 0) {
            Logger.debug(TAG, "FacebookInterstitial showAd() adShown count is bigger than 0 returning: " + (adShown - 1));
            return false;
        }

        // The manager is told which provider is about to show before the SDK show call.
        getAdManager().checkIfInterstitialWillBeShown(getName());
        interstitial.show();
        mInterstitial.getAdManagerCallback().logEvent("FullPageAdShown", "adProvider", "facebook");
        return true;
    }

    @Override
    public boolean haveAd() {
        // Reports the base load flag unless this instance has already shown once; unlike showAd,
        // it does not ask the SDK.
        boolean returnVal = wasAdLoaded;

        if (adShown > 0) {
            returnVal = false;
        }

        return returnVal;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Logger.debug(TAG, "onError = " + adError.getErrorMessage());
        // The error is compared by identity with AdError.NO_FILL; no fill maps to code 1 and every
        // other error to 3.
        int errCode = adError == AdError.NO_FILL
                ? 1
                : 3;
        adFailed(errCode);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Logger.debug(TAG, "onAdLoaded");
        adLoaded();
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        Logger.debug(TAG, "onInterstitialDisplayed");
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        Logger.debug(TAG, "onInterstitialDismissed");
        // The SDK ad is destroyed on dismissal, and the destroyed object stays in the field until
        // the next fetchAd replaces it.
        interstitial.destroy();
        logClosedEvent();
    }

    @Override
    public void onAdClicked(Ad ad) {
        Logger.debug(TAG, "onAdClicked");
        logClickedEvent();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Logger.debug(TAG, "onLoggingImpression");
    }

    @Override
    public void invalidate() {
        // Leaves this adapter's state alone and only resets the owning Interstitial's shown flag.
        mInterstitial.resetShownFlag();
    }

    public String getId() {
        return getGridParams().placement;
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

        /**
         * The default comes from AdParams; getParams renders it as "placement=<value>".
         */
        public String placement = AdParams.FBAds.interstitialID;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}
