/*
 * Wraps InMobiInterstitial in two variants chosen by the is13plus flag. The flag sets the provider
 * name, the fallback placement, the age-gate check in the constructor and the age and gender
 * targeting call. Each fetchAd initialises the SDK, builds a new InMobiInterstitial bound to the
 * current activity and loads it. The listener callbacks feed BaseAd's adLoaded/adFailed and the
 * click and close logging. showAd applies the same one-show-per-instance guard as the other
 * adapters, while haveAd asks the SDK for readiness directly.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.InmobiManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Passes itself as the listener when creating each InMobiInterstitial in setup.
 */
public class InmobiInterstitial extends BaseInterstitial.BaseAd<InmobiInterstitial.GridParams> implements BaseInterstitial.Ads, InMobiInterstitial.InterstitialAdListener2 {

    private final String TAG = "InMobiInterstitial";

    private InMobiInterstitial adView;
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();

    private Interstitial mInterstitial;
    /**
     * Fixed at construction and passed on by newInstance, so copies keep the same variant.
     */
    private final boolean mIs13plus;
    private final String mName;

    public InmobiInterstitial(Interstitial interstitial, boolean is13plus) {
        interstitial.super();
        mInterstitial = interstitial;
        mIs13plus = is13plus;
        mName = is13plus ? "InMobi-13plus" : "InMobi";

        // Only the 13plus variant is checked against canUseOver13AdPositions; the plain variant is
        // never disabled here.
        if (is13plus) {
            AdManager am = mInterstitial.getAdManagerCallback().getAdManager();
            if (! am.canUseOver13AdPositions()) {
                Logger.debug(TAG, "Age gate not passed. Disabling interstitial: " + mName);
                disable();
            }
        }
    }

    @Override
    public void init() {
        super.init();
        // getID falls back to an AdParams constant when no placement is configured, so this throws
        // only if that fallback is null too.
        if (getID() == null) {
            throw new MissingAdProviderIdException(this);
        }
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new InmobiInterstitial(mInterstitial, mIs13plus).copyGridParams(this);
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * Runs on every fetch: the SDK is initialised with the debug flag and current activity, then a
     * new InMobiInterstitial replaces any previous one.
     */
    private synchronized void setup() {
        Activity act = mInterstitial.getAdManagerCallback().getActivity();

        // Init InMobi SDK
        InmobiManager.initInMobi(mInterstitial.getAdManagerCallback().isInDebugMode(),  act);

        adView = new InMobiInterstitial(act, getID(), this);
    }

    private Long getID() {
        // A configured placement wins regardless of variant. Example: placement null with is13plus
        // true gives interstitialPlacement13Plus, while placement 123 gives 123 for either
        // variant.
        return getGridParams().placement != null ? getGridParams().placement : mIs13plus ? AdParams.InMobi.interstitialPlacement13Plus : AdParams.InMobi.interstitialPlacement;
    }

    @Override
    public void fetchAd() {
        setup();
        // Targeting is applied after setup has built the ad and before load is called.
        InmobiManager.setInMobiAgeAndGenderMaybe(mIs13plus, getAdManager());
        adView.load();
    }

    @Override
    public boolean showAd() {
        Logger.debug(TAG, "showAd()");

        if (!wasAdLoaded) {
            Logger.debug(TAG, TAG + " showAd() adWasNotLoaded. Returning");
            return false;
        }

        // adView exists only after setup, which the wasAdLoaded check ahead of it implies has run.
        if (!adView.isReady()) {
            Logger.error(TAG, "showAd: " + TAG + " SDK says we have no ad to show");
            return false;
        }

        // Post-increment: the first call sees 0 and passes, and any later call on this instance is
        // refused.
        if (adShown++ > 0) {
            Logger.debug(TAG, TAG + " showAd() adShown count is bigger than 0 returning: " + (adShown - 1));
            return false;
        }

        Logger.debug(TAG, "InMobi ShowAd");
        mInterstitial.getAdManagerCallback().logEvent("FullPageAdShown", "adProvider", "inmobi");
        getAdManager().checkIfInterstitialWillBeShown(getName());
        adView.show();
        return true;
    }

    @Override
    public boolean haveAd() {
        // Does not read wasAdLoaded; it needs adView, so it is meaningful only after fetchAd has
        // run.
        return adView.isReady() && adShown <= 0;
    }

    /**
     * The manager calls and logging use this name, so the two variants are reported separately.
     */
    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial ad) {
        Logger.debug(TAG, "onAdLoadSucceeded");
        adLoaded();
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus inMobiAdRequestStatus) {
        Logger.debug(TAG, "onAdLoadFailed, err = " + inMobiAdRequestStatus.getStatusCode());

        // The status code is compared with NO_FILL; a match maps to 1 and anything else to 3.
        int errCode = inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL
                ? 1
                : 3;
        adFailed(errCode);
    }

    /**
     * Left empty, so success is reported only from onAdLoadSucceeded.
     */
    @Override
    public void onAdReceived(InMobiInterstitial ad) {
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial ad) {
        Logger.debug(TAG, "onAdDisplayed");
    }

    @Override
    public void onAdDismissed(InMobiInterstitial ad) {
        Logger.debug(TAG, "onAdDismissed");
        // Only logs the close; the SDK object is kept until the next setup replaces it.
        logClosedEvent();
    }

    @Override
    public void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdInteraction");
        // Any interaction is counted as a click.
        logClickedEvent();
    }

    @Override
    public void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdRewardActionCompleted");
    }

    @Override
    public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDisplayFailed");
    }

    @Override
    public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdWillDisplay");
    }

    @Override
    public void onUserLeftApplication(InMobiInterstitial ad) {
        Logger.debug(TAG, "onUserLeftApplication");
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        /**
         * Null by default, which makes getID use the variant's AdParams placement.
         */
        public Long placement;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}
