/*
 * Wraps an AppLovin interstitial as one ad source of the shared Interstitial, with this object
 * acting as its own load, display and click listener. fetchAd asks the AppLovin ad service for the
 * next interstitial; adReceived stores the ad and calls adLoaded, while failedToReceiveAd clears
 * it and reports a failure code. showAd shows the stored ad once. The display callbacks disable
 * the host's menu and pause it while the ad is up, then reverse both when it hides. Every write to
 * mAppLovinAd is made under this instance's lock.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ApplovinManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

public class ApplovinInterstitial extends BaseInterstitial.BaseAd<ApplovinInterstitial.GridParams>
        implements AppLovinAdDisplayListener, AppLovinAdLoadListener, AppLovinAdClickListener {
    private static final String TAG = "ApplovinInterstitial";

    private final Interstitial mInterstitial;
    private final BaseAdManager.AdManagerCallback mAdManagerCallback;
    /**
     * Selects the 13-plus variant, which brings a separate default key, a "-13plus" name suffix
     * and event label, and the age-gate check in the constructor.
     */
    private final boolean mIs13plus;
    private AppLovinAd mAppLovinAd;

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String sdkKey;

        @Override
        protected String getParams() {
            return "sdkKey=" + sdkKey;
        }
    }


    public ApplovinInterstitial(Interstitial interstitial, boolean is13plus) {
        interstitial.super();
        mInterstitial = interstitial;
        mIs13plus = is13plus;
        // The callback is taken once and used for SDK access, the activity, and pausing and
        // resuming the host.
        mAdManagerCallback = mInterstitial.getAdManagerCallback();
        if (is13plus) {
            mAdManagerCallback.getAdManager();
            if (AdManager.canUseOver13AdPositions() == false) {
                Logger.warning(TAG, "Age gate not passed. Disabling interstitial: ApplovinInterstitial");
                disable();
            }
        }
    }


    private String getId() {
        String id;

        // A grid sdkKey overrides the built-in key for either variant.
        if (mIs13plus) {
            id = getGridParams().sdkKey == null ?
                    "YOUR_APPLOVIN_SDK_KEY_13PLUS" : getGridParams().sdkKey;
        } else {
            id = getGridParams().sdkKey == null ?
                    "YOUR_APPLOVIN_SDK_KEY" : getGridParams().sdkKey;
        }

        return id;
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new ApplovinInterstitial(mInterstitial, mIs13plus).copyGridParams(this);
    }

    @Override
    public void init() {
        super.init();
        // Initialize the AppLovin SDK early.
        String id = getId();
        if (id == null) {
            throw new MissingAdProviderIdException(this);
        }

        // fetchAd and showAd later obtain the SDK through this same manager call with the same
        // key.
        ApplovinManager.getInstance(mAdManagerCallback, id);
    }

    @Override
    public void fetchAd() {
        Logger.debug(TAG, "fetchAd");
        AppLovinSdk sdk = ApplovinManager.getInstance(mAdManagerCallback, getId());
        Logger.debug(TAG, "AppLovin SDK hash: " + sdk.hashCode());
        AppLovinAdService adService = sdk.getAdService();
        // Passing this as the load listener routes the result to adReceived or failedToReceiveAd.
        adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
    }

    @Override
    public boolean showAd() {
        boolean returnValue = false;

        Logger.debug(TAG, "showAd");
        // Race condition workarounds
        synchronized (this) {
            if (mAppLovinAd == null) {
                Logger.error(TAG, "showAd: mAppLovinAd object is null. " +
                        "Meaning we do not have an ad");
                return returnValue;
            }
        }

        if (wasAdLoaded == false) {
            Logger.error(TAG, "showAd: wasAdLoaded variable is false");
            return returnValue;
        }
        // Show.
        AppLovinInterstitialAdDialog interstitialAd = AppLovinInterstitialAd.create(ApplovinManager.getInstance(mAdManagerCallback, getId()),
                mAdManagerCallback.getActivity());
        interstitialAd.setAdDisplayListener(this);
        interstitialAd.setAdClickListener(this);

        // Refuse if this ad was already shown.
        if (adShown++ > 0) {
            Logger.error(TAG, "showAd: adShown variable is bigger than 0. Value: " + (adShown - 1));
            return returnValue;
        }

        // A non-video creative is still shown; the check only logs a warning.
        if (mAppLovinAd.isVideoAd() == false) {
            Logger.warning(TAG, "showAd: Applovin creative is not a video and and thus will not be shown in activity.");
        }
        getAdManager().checkIfInterstitialWillBeShown(getName());
        interstitialAd.showAndRender(mAppLovinAd);
        returnValue = true;

        return returnValue;
    }

    @Override
    public boolean haveAd() {
        Logger.debug(TAG, "");
        // Once the ad has been shown this reports no ad, even though wasAdLoaded stays true.
        return (adShown > 0 ? false : wasAdLoaded);
    }

    @Override
    public String getName() {
        return super.getName() + (mIs13plus ? "-13plus" : "");
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");
        // Log we started displaying.
        // Race condition workaround.
        synchronized (this) {
            // Clearing the stored ad as soon as it displays makes a later showAd stop at the null
            // check.
            mAppLovinAd = null;
        }
        // adHidden undoes both of these calls, so every display must be followed by a hide before
        // the menu is enabled again and the host resumes.
        mAdManagerCallback.incMenuDisabled();
        mAdManagerCallback.softPause();
        mAdManagerCallback.logEvent("FullPageAdShown", "adProvider", "applovin" + (mIs13plus ? "-13plus" : ""));
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");
        // Log we finished displaying.
        // Race condition workaround.
        synchronized (this) {
            mAppLovinAd = null;
        }
        mAdManagerCallback.decMenuDisabled();
        mAdManagerCallback.softResume();
        logClosedEvent();
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");
        // Race condition workaround.
        synchronized (this) {
            // The ad is stored before adLoaded is called, so anything triggered by that call
            // already finds it in mAppLovinAd.
            mAppLovinAd = appLovinAd;
        }
        adLoaded();
    }

    @Override
    public void failedToReceiveAd(int reason) {
        Logger.debug(TAG, "");
        // Race condition workaround.
        synchronized (this) {
            // Clearing the ad on failure keeps showAd from reusing an earlier one.
            mAppLovinAd = null;
        }
        // 204: no fill, -102: fetch timeout
        if (reason == 204) {
            adFailed(1);
        } else if (reason == -102) {
            adFailed(2);
        } else {
            adFailed(3);
        }
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");
        logClickedEvent();
    }
}
