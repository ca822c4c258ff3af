/*
 * Ties WelreNex banner views to the banner base. fetch builds a new WelreNexBannerView on the
 * activity, attaches it and starts a load with the placement and refresh time from the grid. That
 * view is what getView hands to BannerAdapter.show. Only the loaded and failed events are
 * reported; impression, video and dismiss events are ignored for banners.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexBannerView;

/**
 * WelreNex banners; a new banner view is made on every fetch, with the grid's refresh time.
 */
public class WelreNexBannerAdapter extends BannerAdapter<WelreNexBannerAdapter.GridParams> implements AdEventsListener {

    /**
     * Null before the first fetch; each fetch replaces it, and the new view may still be loading.
     */
    private WelreNexBannerView mBannerView;

    public WelreNexBannerAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    @Override
    public void fetch(Activity activity) {
        mBannerView = new WelreNexBannerView(activity);
        // onAttached runs right after the view is created and before loadAd, whether or not show
        // has added the view to a layout yet.
        mBannerView.onAttached(activity);
        mBannerView.loadAd(getPlacementId(), getGridParams().refreshSeconds, this);
    }

    @Override
    public View getView() {
        return mBannerView;
    }

    @Override
    public void adLoaded() {
        super.onAdLoadSuccess();
    }

    @Override
    public void adImpression() {
    }

    @Override
    public void adFailedToLoad() {
        // The callback carries no reason, so every load failure is reported as NO_FILL.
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
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * placement is passed to loadAd; refreshSeconds is the refresh time given with it.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;
        /**
         * 0: the banner is not refreshed by WelreNex; a new one comes with the next fetch.
         */
        public Integer refreshSeconds = 0;

        @Override
        protected String getParams() {
            return "placement=" + placement + ", refreshSeconds=" + refreshSeconds;
        }
    }
}
