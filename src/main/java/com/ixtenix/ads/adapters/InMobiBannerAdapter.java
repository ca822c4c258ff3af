/*
 * Connects InMobi banners to the banner base. setup starts the shared SDK through InmobiManager
 * with the grid's account key. Each fetch first refreshes the GDPR consent, then builds and loads
 * a fresh InMobiBanner, which getView hands to BannerAdapter.show. Load results and interactions
 * come back through the banner listener. Display, dismiss, leave-app and reward events are
 * ignored.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.Map;

/**
 * InMobi banners; a new banner view is made on every fetch, without auto refresh.
 */
public class InMobiBannerAdapter extends BannerAdapter<InMobiBannerAdapter.GridParams> implements InMobiBanner.BannerAdListener {

    private InMobiBanner mBanner;

    public InMobiBannerAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        // initInmobi ignores every call after the first, so when several InMobi adapters are set
        // up, the first one's key is used.
        InmobiManager.initInmobi(this, getGridParams().key);
    }

    @Override
    public void fetch(Activity activity) {
        // Consent can differ between fetches, so it is pushed to the SDK before each request, not
        // only at init.
        InmobiManager.updateGDPR(this);
        mBanner = new InMobiBanner(activity, getGridParams().placement);
        mBanner.setListener(this);
        // With auto refresh off, each fetch gives exactly one banner load; a new ad comes only
        // with the next fetch.
        mBanner.setEnableAutoRefresh(false);
        mBanner.load();
    }

    @Override
    public View getView() {
        // Null until the first fetch; the returned view may still be loading.
        return mBanner;
    }

    @Override
    public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
        super.onAdLoadSuccess();
    }

    @Override
    public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus status) {
        // InMobi's NO_FILL status code becomes O7LoadStatus.NO_FILL; every other status code
        // becomes OTHER.
        super.onAdLoadFailed(InMobiAdRequestStatus.StatusCode.NO_FILL == status.getStatusCode()
                ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void onAdDisplayed(InMobiBanner inMobiBanner) {
    }

    @Override
    public void onAdDismissed(InMobiBanner inMobiBanner) {
    }

    @Override
    public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
        super.onAdClicked();
    }

    @Override
    public void onUserLeftApplication(InMobiBanner inMobiBanner) {
    }

    @Override
    public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {
    }

    @Override
    public String getPlacementId() {
        // The numeric placement is returned as decimal text, e.g. 1234567890 becomes "1234567890".
        return String.valueOf(getGridParams().placement);
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * placement is InMobi's numeric placement id for the banner; key is the account key passed to
     * initInmobi.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public Long placement;
        public String key;

        @Override
        protected String getParams() {
            return "placement=" + placement + ", key=" + key;
        }
    }
}
