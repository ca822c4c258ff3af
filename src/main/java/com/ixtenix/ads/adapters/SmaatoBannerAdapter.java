/*
 * Wraps the ad SDK's BannerView as a banner adapter. setup creates the view with default
 * dimensions, ids from the grid params (0 in test mode) and auto-reload off. fetch applies user
 * and consent settings through SmaatoManager and starts one asynchronous load, and onReceiveAd
 * turns the result into load success or NO_FILL. setup must run before fetch, because fetch uses
 * the view it creates.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.smaato.soma.AdDimension;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerView;
import com.smaato.soma.ErrorCode;
import com.smaato.soma.ReceivedBannerInterface;

public class SmaatoBannerAdapter extends BannerAdapter<SmaatoBannerAdapter.GridParams> implements AdListenerInterface {

    private static final String TAG = SmaatoBannerAdapter.class.getSimpleName();

    private BannerView adView;

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        /**
         * Publisher and adspace ids sent with requests; getParams renders them as
         * "publisherId=..., placement=...".
         */
        public Integer publisherId;
        public Integer placement;

        public GridParams() {
        }

        public GridParams(final Integer publisherId, final Integer placement) {
            this.publisherId = publisherId;
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "publisherId=" + publisherId + ", placement=" + placement;
        }
    }

    public SmaatoBannerAdapter(final Context appContext, final String provider, final O7AdType adType) {
        super(appContext, provider, adType);
    }

    private Integer getPublisherId(boolean testMode) {

        // Test mode sends 0 for both ids instead of the configured values.
        return testMode ? Integer.valueOf(0) : getGridParams().publisherId;
    }

    private Integer getAdspaceId(boolean testMode) {

        return testMode ? Integer.valueOf(0) : getGridParams().placement;
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void setup(Activity context) {

        super.setup(context);

        adView = new BannerView(context);
        adView.addAdListener(this);
        adView.getAdSettings().setAdDimension(AdDimension.DEFAULT);
        adView.getAdSettings().setPublisherId(getPublisherId(isTestMode()));
        adView.getAdSettings().setAdspaceId(getAdspaceId(isTestMode()));
        // Auto-reload is off so a new banner loads only when fetch asks for one.
        adView.setAutoReloadEnabled(false);
    }

    @Override
    public void fetch(Activity context) {
        getLogger().debug("fetch()");
        // Settings are applied just before each request, so current age-gate and consent state is
        // used.
        SmaatoManager.setIBA(this, adView.getUserSettings());
        adView.asyncLoadNewBanner();
    }

    @Override
    public void onReceiveAd(@SuppressWarnings("rawtypes") final AdDownloaderInterface adDownloaderInterface, final ReceivedBannerInterface receivedBannerInterface) {
        // Any error code, not only an empty response, is reported as NO_FILL.
        if (receivedBannerInterface.getErrorCode() != ErrorCode.NO_ERROR) {
            getLogger().debug("onReceiveAd() - error received: " + receivedBannerInterface.getErrorCode().toString());
            super.onAdLoadFailed(O7LoadStatus.NO_FILL);
        } else {
            super.onAdLoadSuccess();
        }
    }

    @Override
    public String getPlacementId() {
        // placement is unboxed here, so a null placement throws NullPointerException.
        return Integer.toString(getGridParams().placement);
    }
}
