/*
 * Serves Vungle interstitials through the VungleManager singleton, which starts the SDK and passes
 * on the events for its interstitial placement. init copies this grid entry's appId and placement
 * into the manager's static settings, checks that a placement id exists for the current test mode,
 * registers this instance as the listener and starts the manager. fetchAd reports a load at once
 * when one is ready, otherwise it asks the manager to load. The SDK's availability and end events
 * then drive adLoaded and the click and close logging.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.VungleManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.vungle.publisher.VungleAdEventListener;

/**
 * Interstitial backed by Vungle's interstitial placement; the shared VungleManager starts the SDK
 * and routes the placement's events here.
 */
public class VungleInterstitial extends BaseInterstitial.BaseAd<VungleInterstitial.GridParams>
        implements VungleAdEventListener {
    private static final String TAG = "VungleInterstitial";

    private final Interstitial mInterstitial;

    public VungleInterstitial(Interstitial interstitial) {
        interstitial.super();
        mInterstitial = interstitial;
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String appId;
        public String placement;

        @Override
        protected String getParams() {
            return "appId=" + appId + ", placement=" + placement;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void init() {
        super.init();
        // Only values that are present overwrite the static settings, so an entry without them
        // keeps whatever was set before.
        if (getGridParams().appId != null) {
            VungleManager.appId = getGridParams().appId;
        }
        if (getGridParams().placement != null) {
            VungleManager.interstitialPlacement = getGridParams().placement;
        }
        VungleManager manager = VungleManager.getInstance();
        // Checked after the copy, so an id from this entry or one set earlier both satisfy it; the
        // test-mode flag is passed, so the id may differ between test and live runs.
        if (manager.getInterstitialPlacementID(mInterstitial.isTestMode()) == null) {
            throw new MissingAdProviderIdException(this);
        }
        manager.setInterstitialEventListener(this);
        manager.init();
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new VungleInterstitial(mInterstitial).copyGridParams(this);
    }

    @Override
    public void fetchAd() {
        VungleManager manager = VungleManager.getInstance();
        // The manager holds one interstitial listener, so the fetching instance takes it again in
        // case another instance registered since init.
        manager.setInterstitialEventListener(this);
        if (manager.haveInterstitial()) {
            adLoaded();
        } else {
            manager.loadAdvert(false);
        }
    }

    @Override
    public boolean haveAd() {
        // True only while this instance has not tried to show and the manager has an interstitial
        // ready.
        return adShown <= 0 && VungleManager.getInstance().haveInterstitial();
    }

    @Override
    public boolean showAd() {
        // Same one-shot rule as the other interstitials: the counter rises before the show, so a
        // second call always returns false.
        if (adShown++ > 0) {
            return false;
        }
        boolean shown = VungleManager.getInstance().showInterstitial(getAdManager());
        if (shown) {
            mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "vungle");
        }
        return shown;
    }

    @Override
    public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
        // Both are reported from the end event, the click before the close.
        if (wasCallToActionClicked) {
            logClickedEvent();
        }
        logClosedEvent();
    }

    @Override
    public void onAdStart(String placementId) {
        Logger.debug(TAG, "onAdStart");
    }

    @Override
    public void onUnableToPlayAd(String placementId, String reason) {
        Logger.debug(TAG, "onUnableToPlayAd: " + reason);
    }

    @Override
    public void onAdAvailabilityUpdate(String placementId, boolean isAdAvailable) {
        // Only a change to available is reported; losing availability does not fail the fetch.
        if (isAdAvailable) {
            adLoaded();
        }
    }
}
