/*
 * Inert provider: it never fetches, never has an ad and refuses every show, and newInstance
 * returns another such adapter for the same Interstitial.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;

public class JinkeInterstitial extends BaseInterstitial.BaseAd {

    private Interstitial mInterstitial;

    public JinkeInterstitial(Interstitial interstitial) {
        interstitial.super();
        mInterstitial = interstitial;
    }

    @Override
    protected BaseAdManager.GridParams newGridParams() {
        // No params object exists, and newInstance accordingly does not call copyGridParams.
        return null;
    }

    @Override
    public void fetchAd() {
    }

    @Override
    public boolean showAd() {
        return false;
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new JinkeInterstitial(mInterstitial);
    }

    @Override
    public boolean haveAd() {
        return false;
    }
}
