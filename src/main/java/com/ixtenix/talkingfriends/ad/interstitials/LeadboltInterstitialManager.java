/*
 * Keeps a count of interstitials currently showing for package classes; fetching is allowed only
 * while the count is not positive. onNewIntent destroys the AppTracker module and zeroes the
 * count, but only when the current provider is a LeadboltInterstitial.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.apptracker.android.track.AppTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.Interstitial;

public class LeadboltInterstitialManager {

    private Interstitial mInterstitial;
    /**
     * isAdShown tests greater than zero, so a count driven to -1 by an extra hide still reads as
     * not shown.
     */
    int nCBShown;

    public LeadboltInterstitialManager(Interstitial interstitial) {
        mInterstitial = interstitial;
    }

    synchronized void adShown() {
        ++nCBShown;
    }

    synchronized void adHidden() {
        --nCBShown;
    }

    synchronized boolean isAdShown() {
        return nCBShown > 0;
    }

    boolean canFetchNewAd() {
        return !isAdShown();
    }

    public void onNewIntent() {
        if (mInterstitial.getCurrAdProvider() instanceof LeadboltInterstitial) {
            AppTracker.destroyModule();
            nCBShown = 0;
            Logger.debug("LeadboltInterstitial", "destroying Leadbolt module");
        }
    }
}
