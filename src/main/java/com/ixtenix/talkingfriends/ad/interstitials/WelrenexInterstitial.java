/*
 * Adapts WelreNexInterstitialAdManager. The first init creates the one static manager, whose
 * anonymous listener forwards every event to the static mWelrenexListener. Each constructor
 * overwrites that listener, so events reach the newest instance's adLoaded, adFailed and
 * logClosedEvent. onResume and onPause attach and detach the current activity. fetchAd and showAd
 * call the shared manager, which exists only after some instance's init.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexInterstitialAdManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

/**
 * WelreNex adapter; the SDK manager and event target are static, so all instances share one SDK
 * object.
 */
public class WelrenexInterstitial extends BaseInterstitial.BaseAd<WelrenexInterstitial.GridParams> implements AdEventsListener {

    private static final String TAG = "WelrenexInterstitial";

    /**
     * Null until the first init creates it, and never reset in this class, so later inits skip
     * creation.
     */
    private static WelreNexInterstitialAdManager mWelrenexInterstitial;
    private static AdEventsListener mWelrenexListener;

    private final Interstitial mInterstitial;

    public WelrenexInterstitial(Interstitial interstitial) {
        interstitial.super();
        mInterstitial = interstitial;
        // Each new instance takes over event delivery, and earlier instances stop receiving SDK
        // events.
        mWelrenexListener = this;
    }

    @Override
    public synchronized void init() {
        // The check always uses the grid placement, even when test mode will pass the test ID to
        // the manager.
        if (getId(false) == null) {
            throw new MissingAdProviderIdException(this);
        }
        // super.init and SDK creation happen only for the first instance; later instances get only
        // the ID check.
        if (mWelrenexInterstitial == null) {
            super.init();
            Logger.debug(TAG, "init");

            // The SDK manager is shared; events are forwarded to the most recently created instance
            mWelrenexInterstitial = new WelreNexInterstitialAdManager(getActivity().getApplicationContext(), getId(mInterstitial.isTestMode()), new AdEventsListener() {

                @Override
                public void adLoaded() {
                    mWelrenexListener.adLoaded();
                }

                @Override
                public void adImpression() {
                    mWelrenexListener.adImpression();
                }

                @Override
                public void adFailedToLoad() {
                    mWelrenexListener.adFailedToLoad();
                }

                @Override
                public void videoStarted() {
                    mWelrenexListener.videoStarted();
                }

                @Override
                public void videoCompleted(boolean completed) {
                    mWelrenexListener.videoCompleted(completed);
                }

                @Override
                public void adDismissed() {
                    mWelrenexListener.adDismissed();
                }
            });
            mWelrenexInterstitial.onAttached(getActivity());
        }
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
        // The null check covers a resume or pause before any init has created the manager.
        if (mWelrenexInterstitial != null)
            mWelrenexInterstitial.onAttached(getActivity());
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
        if (mWelrenexInterstitial != null)
            mWelrenexInterstitial.onDetached();
    }

    @Override
    public void fetchAd() {
        Logger.debug(TAG, "fetchAd");
        // No null check, so init must have run on some instance first.
        mWelrenexInterstitial.loadInterstitial();
    }

    @Override
    public boolean showAd() {
        Logger.debug(TAG, "showAd()");
        // Asks the owning Interstitial's haveAd, not this adapter's, before the show counter is
        // checked.
        if (!mInterstitial.haveAd()) {
            Logger.error(TAG, "showAd: " + TAG + " SDK says we have no ad to show");
            return false;
        }

        // Post-increment: the first call passes leaving 1, and later calls are refused.
        if (adShown++ > 0) {
            Logger.error(TAG, "showAd: adShown variable is bigger than 0, Returning false. ShowAd Value: " + (adShown - 1));
            return false;
        }

        getAdManager().checkIfInterstitialWillBeShown(getName());
        mWelrenexInterstitial.showInterstitial();
        mInterstitial.getAdManagerCallback().logEvent("FullPageAdShown", "adProvider", "welrenex");
        return true;
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new WelrenexInterstitial(mInterstitial).copyGridParams(this);
    }

    @Override
    public boolean haveAd() {
        // Returns only the base load flag, without the shown-count test that showAd applies.
        return wasAdLoaded;
    }

    private String getId(boolean isTest) {
        String interstitialId;
        if (isTest) {
            interstitialId = AdParams.WelreNex.testInterstitialID;
        } else {
            interstitialId = getGridParams().placement;
        }
        return interstitialId;
    }

    @Override
    public void adImpression() {
        Logger.debug(TAG, "adImpression");
    }

    @Override
    public void adFailedToLoad() {
        Logger.debug(TAG, "adFailedToLoad");
        // Every load failure is reported as code 1.
        adFailed(1);
    }

    @Override
    public void videoStarted() {
        Logger.debug(TAG, "");
    }

    @Override
    public void videoCompleted(boolean success) {
        Logger.debug(TAG, "videoCompleted() success: " + success);
    }

    @Override
    public void adLoaded() {
        Logger.debug(TAG, "adLoaded, ");
        // This one method serves both the AdEventsListener callback and BaseAd's adLoaded, reached
        // via super.
        super.adLoaded();
    }

    @Override
    public void adDismissed() {
        Logger.debug(TAG, "adDismissed");
        // The close is logged on dismissal; this listener has no click callback, so no click event
        // is logged.
        logClosedEvent();
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

        /**
         * The default comes from AdParams and is rendered by getParams as "placement=<value>".
         */
        public String placement = AdParams.WelreNex.interstitialID;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}
