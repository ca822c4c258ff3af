/*
 * Runs WelreNex interstitials through a manager object created on each fetch, which is attached to
 * the activity and asked to load. Its events drive BaseAdapter's reports. mLoaded guards show: it
 * is false from fetch until adLoaded and again after the dismiss, so each successful load allows
 * one show. Show success is reported on the impression event; the close detaches the manager and
 * never carries a reward.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexInterstitialAdManager;

/**
 * WelreNex interstitials; a new interstitial manager is made on every fetch.
 */
public class WelreNexNonRewardedAdapter extends FullpageAdapter<WelreNexNonRewardedAdapter.GridParams> implements AdEventsListener {

    private WelreNexInterstitialAdManager mInterstitial;
    /**
     * True only between adLoaded and adDismissed.
     */
    private boolean mLoaded;

    public WelreNexNonRewardedAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    @Override
    public void fetch(Activity activity) {
        // Cleared before the new request, so show fails until this load succeeds.
        mLoaded = false;
        mInterstitial = new WelreNexInterstitialAdManager(activity, getPlacementId(), this);
        mInterstitial.onAttached(activity);
        mInterstitial.loadInterstitial();
    }

    @Override
    public void show(Activity activity) {
        // Fails when no fetch has run yet, when the current load has not finished, or when the ad
        // has already been dismissed.
        if (mInterstitial == null || !mLoaded) {
            super.onAdShowFail();
            return;
        }
        mInterstitial.showInterstitial();
    }

    @Override
    public void adLoaded() {
        mLoaded = true;
        super.onAdLoadSuccess();
    }

    @Override
    public void adImpression() {
        super.onAdShowSuccess();
    }

    @Override
    public void adFailedToLoad() {
        // No reason is given, so every failure counts as NO_FILL.
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    public void videoStarted() {
    }

    @Override
    public void videoCompleted(boolean skipped) {
    }

    @Override
    public void adDismissed() {
        // Cleared first so that a second show of the same manager fails; onDetached undoes the
        // onAttached call made in fetch.
        mLoaded = false;
        mInterstitial.onDetached();
        super.onAdClosed(false);
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}
