/*
 * Wraps the Millennial Media SDK's InterstitialAd as one interstitial provider for the shared
 * Interstitial manager, with MMType choosing among four ad flavours that share the same code. init
 * checks that a non-test id exists. fetchAd configures the SDK, creates an InterstitialAd for the
 * resolved id and starts loading, and the SDK listener callbacks report back through adLoaded,
 * adFailed and the click and close loggers. showAd displays at most one ad per instance, so
 * newInstance builds a fresh copy with the same grid params for the next cycle.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMLog;
import com.millennialmedia.MMSDK;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

public class MillennialmediaInterstitial extends
        BaseInterstitial.BaseAd<MillennialmediaInterstitial.GridParams> implements BaseInterstitial.Ads,
        InterstitialAd.InterstitialListener {

    private static final String TAG = "MillennialmediaInterstitial";

    /**
     * Created anew by each fetchAd and null until the first fetch, which haveAd checks before
     * asking the SDK whether it is ready.
     */
    InterstitialAd interstitial;

    private Interstitial mInterstitial;
    /**
     * Fixed per instance and passed on by newInstance, so a copy fetches the same flavour of ad.
     */
    private final MMType type;

    @Override
    public BaseInterstitial.Ads newInstance() {
        // The copy shares the manager and type and takes this object's grid params, but starts
        // with a fresh adShown count for the next ad.
        final MillennialmediaInterstitial ads = new MillennialmediaInterstitial(mInterstitial,
                type);
        return ads.copyGridParams(this);
    }

    public MillennialmediaInterstitial(Interstitial interstitial, MMType type) {
        // Qualified superclass call: the given Interstitial becomes the enclosing instance of the
        // inner BaseAd class.
        interstitial.super();
        mInterstitial = interstitial;
        this.type = type;
    }

    @Override
    public void init() {
        super.init();
        // Only the non-test id is checked, so a type with neither a placement param nor a built-in
        // id is rejected at setup rather than at fetch time.
        if (type.getId(this, false) == null) {
            throw new MissingAdProviderIdException("WARNING: Missing "
                    + type.analyticsName + " interstitial id");
        }
    }

    @Override
    public void fetchAd() {
        try {
            // SDK setup repeats on every fetch. App info carries the site id from getNexageDCN,
            // which is null for the MMEDIA types without a dcn param, and a COPPA flag taken from
            // the ad manager's useCMAds setting.
            MMSDK.initialize(mInterstitial.adManagerCallback.getActivity());
            MMSDK.setAppInfo(new AppInfo().setSiteId(type
                            .getNexageDCN(this))
                            .setCoppa(
                                    AdManager.getAdManagerCallback()
                                            .getAdManager().useCMAds()));
            String id = type.getId(this, mInterstitial.isTestMode());
            Logger.debug(TAG, "type: " + type + ", ID: " + id);

            // 2 = verbose, 5 = warn
            if (mInterstitial.adManagerCallback.getAdManager().isInDebugMode()) {
                MMLog.setLogLevel(2);
            } else {
                MMLog.setLogLevel(5);
            }

            interstitial = InterstitialAd.createInstance(id);
            interstitial.setListener(this);

            interstitial.load(mInterstitial.adManagerCallback.getActivity(), null);
        } catch (final Exception e) {
            // Any exception from SDK setup, creation or load lands here and is reported as failure
            // code 3, the same code used for load errors other than 5.
            adFailed(3);
            Logger.error(TAG, "", e);
        }
    }

    @Override
    public boolean showAd() {
        boolean ret = false;
        Logger.debug(TAG, "showAd()");
        if (!interstitial.isReady()) {
            Logger.error(TAG,
                    "showAd: MillennialmediaInterstitial SDK says we have no ad to show");
        } else {
            // Post-increment: the first call sees 0, bumps adShown to 1 and shows. A second call
            // sees 1, bumps it to 2 and only logs 1, so each instance shows at most once.
            if (adShown++ > 0) {
                Logger.debug(TAG,
                        "MillennialmediaInterstitial showAd() adShown count is bigger than 0 returning: "
                                + (adShown - 1));
            } else {
                try {
                    // The manager is told before show, under this provider's analytics name. An
                    // MMException from show leaves ret false, but adShown stays incremented.
                    getAdManager().checkIfInterstitialWillBeShown(getName());
                    interstitial.show(mInterstitial.adManagerCallback.getActivity());
                    mInterstitial.adManagerCallback.logEvent("FullPageAdShown",
                            "adProvider", "millennialmedia");
                    ret = true;
                } catch (final MMException e) {
                    Logger.error(TAG, "", e);
                }
            }
        }
        return ret;
    }

    @Override
    public boolean haveAd() {
        // Mirrors showAd's checks, so this is true only while a loaded ad exists and this instance
        // has not shown one yet.
        return (interstitial != null && interstitial.isReady() && adShown <= 0);
    }

    @Override
    public String getName() {
        final String name = type.analyticsName;
        Logger.debug(TAG, name);
        return name;
    }

    @Override
    public void onLoaded(final InterstitialAd interstitialAd) {
        Logger.debug(TAG, "");
        adLoaded();
    }

    @Override
    public void onLoadFailed(final InterstitialAd interstitialAd,
            final InterstitialAd.InterstitialErrorStatus errorStatus) {
        Logger.debug(TAG, "error: " + errorStatus);
        // SDK error code 5 is passed on as failure code 1, which the MoPub provider also uses for
        // NO_FILL; every other status becomes 3.
        adFailed(errorStatus.getErrorCode() == 5 ? 1 : 3);
    }

    @Override
    public void onShown(final InterstitialAd interstitialAd) {
        Logger.debug(TAG, "");
    }

    @Override
    public void onShowFailed(final InterstitialAd interstitialAd,
            final InterstitialAd.InterstitialErrorStatus errorStatus) {
        // A failed show only logs. Because adShown was already incremented in showAd, this
        // instance keeps reporting no ad.
        Logger.debug(TAG, "error: " + errorStatus);
    }

    @Override
    public void onClosed(final InterstitialAd interstitialAd) {
        Logger.debug(TAG, "");
        logClosedEvent();
    }

    @Override
    public void onClicked(final InterstitialAd interstitialAd) {
        Logger.debug(TAG, "");
        logClickedEvent();
    }

    @Override
    public void onAdLeftApplication(final InterstitialAd interstitialAd) {
        Logger.debug(TAG, "");
    }

    @Override
    public void onExpired(final InterstitialAd interstitialAd) {
        Logger.debug(TAG, "");
    }

    @Override
    protected MillennialmediaInterstitial.GridParams newGridParams() {
        return new MillennialmediaInterstitial.GridParams();
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

        /**
         * When set, placement overrides the built-in id for non-test fetches, and dcn overrides
         * the built-in site id in every mode.
         */
        public String placement;
        public String dcn;

        @Override
        protected String getParams() {
            // Renders the params as text, for example placement=abc,dcn=null when only placement
            // is set.
            return "placement=" + placement + ",dcn=" + dcn;
        }
    }

    public enum MMType {

        MMEDIA("MMAds"),
        MMEDIA_PREMIUM("MMAds-premium"),
        NEXAGE("NexageAds"),
        NEXAGE_RTB("NexageAds-RTB");

        /**
         * Returned by getName and used in the missing-id message thrown by init.
         */
        private String analyticsName;

        MMType(String analyticsName) {
            this.analyticsName = analyticsName;
        }

        String getId(MillennialmediaInterstitial interstitial, boolean testMode) {
            String s = null;

            // Test mode always uses the built-in ids, even when a placement param is set.
            if(testMode || interstitial.getGridParams().placement == null) {
                switch (this) {
                    case MMEDIA:
                        s = testMode ? AdParams.MillennialMedia.testInterstitialID : AdParams.MillennialMedia.interstitialID;
                        break;

                    case MMEDIA_PREMIUM:
                        s = testMode ? AdParams.MillennialMedia.testInterstitialID : AdParams.MillennialMedia.interstitialIDPremium;
                        break;

                    case NEXAGE:
                        // For example, NEXAGE yields test_ followed by the configured position in
                        // test mode and the position alone otherwise. MMEDIA_PREMIUM shares the
                        // MMEDIA test id.
                        s = (testMode ? "test_" : "") + AdParams.Nexage.interstitialPosition;
                        break;

                    case NEXAGE_RTB:
                        s = (testMode ? "test_" : "") + AdParams.Nexage.interstitialRTBPosition;
                        break;
                }
            } else {
                s = interstitial.getGridParams().placement;
            }

            return s;
        }

        String getNexageDCN(MillennialmediaInterstitial interstitial) {
            String dcn = null;
            // A dcn grid param wins for every type. Otherwise only the two NEXAGE types get the
            // configured DCN, and the MMEDIA types return null.
            if (interstitial.getGridParams().dcn != null) {
                return interstitial.getGridParams().dcn;
            }
            switch (this) {
                case NEXAGE:
                case NEXAGE_RTB:
                    dcn = AdParams.Nexage.DCN;
                    break;
            }

            return dcn;
        }
    }
}
