/*
 * Loads one banner per fetch. It builds a new view with the grid's placement as the ad unit and a
 * size chosen by isTablet. Its listener maps loading, failure and leaving the app onto the base
 * adapter's success, no-fill and click callbacks. The request carries the settings from setIBA
 * and, in test mode, this device as a test device. getView returns the latest view, which the
 * caller places on screen.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * AdX banners through Google's publisher (DoubleClick) ad view; LEADERBOARD on tablets, BANNER
 * otherwise. A new view is made on every fetch.
 */
public class AdxBannerAdapter extends BannerAdapter<AdxBannerAdapter.GridParams> {

    private PublisherAdView mAdView;

    public AdxBannerAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    @Override
    public void fetch(Activity activity) {
        // Replaces any earlier view, so getView returns null before the first fetch and afterwards
        // the most recent view, even while it is still loading.
        mAdView = new PublisherAdView(activity);
        mAdView.setAdUnitId(getPlacementId());
        mAdView.setAdSizes(isTablet() ? AdSize.LEADERBOARD : AdSize.BANNER);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The outer class is named because, inside the anonymous listener, plain super
                // would mean AdListener.
                AdxBannerAdapter.super.onAdLoadSuccess();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                getLogger().debug("errorCode: " + errorCode);
                // Every error code is reported as no fill; the code itself is only logged.
                AdxBannerAdapter.super.onAdLoadFailed(O7LoadStatus.NO_FILL);
            }

            @Override
            public void onAdLeftApplication() {
                // Leaving the application is the signal counted as a click.
                AdxBannerAdapter.super.onAdClicked();
            }
        });

        Bundle extras = new Bundle();
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        // The extras bundle goes to setIBA before it is wrapped as network extras, so whatever
        // setIBA puts into it is sent with the request.
        AdxManager.setIBA(this, builder, extras);
        builder.addNetworkExtras(new AdMobExtras(extras));
        if (isTestMode()) {
            // Test devices are registered under the hashed device id from AdxManager.
            builder.addTestDevice(AdxManager.getDeviceIdMd5(getApplicationContext(), null));
        }
        mAdView.loadAd(builder.build());
    }

    @Override
    public View getView() {
        return mAdView;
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
            // Shows the parameters as "placement=" followed by the value; a missing placement
            // prints as null.
            return "placement=" + placement;
        }
    }
}
