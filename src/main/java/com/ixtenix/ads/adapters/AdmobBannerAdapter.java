/*
 * Loads and exposes one AdMob banner view for a grid configuration. fetch builds a new AdView from
 * the grid's placement and sizes it by device class. It attaches a listener that maps AdMob
 * callbacks onto the BannerAdapter success, failure and click hooks. It then loads a request whose
 * age and child-directed settings come from AdmobManager.setIBA. getView hands out that view
 * afterwards.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class AdmobBannerAdapter extends BannerAdapter<AdmobBannerAdapter.GridParams> {

    private static final String TAG = AdmobBannerAdapter.class.getSimpleName();

    /**
     * Null until the first fetch; each later fetch replaces it with a new AdView.
     */
    private AdView mAdview;
    /**
     * Passed to getDeviceIdMd5 as a precomputed id. While it is null, that method derives the hash
     * from ANDROID_ID itself.
     */
    private static volatile String DEVICE_ID = null;

    public AdmobBannerAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public String getPlacementId() {
        // In test mode this reports an empty string, while fetch still loads using the configured
        // placement.
        if (isTestMode()) {
            return "";
        } else {
            return getGridParams().placement;
        }
    }

    @Override
    public void fetch(final Activity activity) {
        mAdview = new AdView(activity);
        mAdview.setAdUnitId(getGridParams().placement);
        // Tablets get the larger LEADERBOARD size; every other device gets the standard BANNER
        // size.
        mAdview.setAdSize(isTablet() ? AdSize.LEADERBOARD : AdSize.BANNER);
        mAdview.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                getLogger().debug("onAdLoaded()");
                // The qualified super reaches BannerAdapter's hook, because a plain super inside
                // this anonymous class would refer to AdListener.
                AdmobBannerAdapter.super.onAdLoadSuccess();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                getLogger().debug("onAdOpened()");
            }

            @Override
            public void onAdClosed() {
                // Only logs, without calling super or any adapter hook, so closing the ad is not
                // reported upward.
                getLogger().debug("onAdClosed()");
            }

            @Override
            public void onAdFailedToLoad(final int errorCode) {
                super.onAdFailedToLoad(errorCode);
                getLogger().debug("errorCode: " + errorCode);
                // Every error code is reported as NO_FILL, so the code appears only in the debug
                // log.
                AdmobBannerAdapter.super.onAdLoadFailed(O7LoadStatus.NO_FILL);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                getLogger().debug("onAdLeftApplication()");
                // Leaving the app is the only callback here that is reported as a click.
                AdmobBannerAdapter.super.onAdClicked();
            }
        });

        Bundle extra = new Bundle();
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // setIBA writes its consent flag into extra before the bundle is wrapped in AdMobExtras
        // and attached to the builder.
        AdmobManager.setIBA(this, adRequestBuilder, extra);
        AdMobExtras adMobExtras = new AdMobExtras(extra);
        adRequestBuilder.addNetworkExtras(adMobExtras);
        if (super.isTestMode()) {
            // Registers this device's hashed id as a test device, so requests made in test mode
            // are marked as test traffic.
            adRequestBuilder.addTestDevice(AdmobManager.getDeviceIdMd5(getApplicationContext(), DEVICE_ID));
        }
        AdRequest adRequest = adRequestBuilder.build();
        mAdview.loadAd(adRequest);
    }

    @Override
    public View getView() {
        return mAdview;
    }

    /**
     * Holds the single configured value used by fetch.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        public String placement;

        public GridParams() {
        }

        public GridParams(String placement) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            // Formats the placement for display, for example "placement=abc". A placement that was
            // never set prints as "placement=null".
            return "placement=" + placement;
        }

    }

}
