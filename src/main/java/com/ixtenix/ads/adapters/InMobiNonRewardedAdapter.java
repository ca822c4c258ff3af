/*
 * Adapts an InMobi interstitial to the FullpageAdapter lifecycle. setup initializes the SDK
 * through InmobiManager with the configured key. fetch builds a new InMobiInterstitial for the
 * configured placement and starts loading it, and show displays it only when the SDK reports it
 * ready. The SDK then calls this object back as its listener, and each callback becomes one of the
 * base class's load, show, click or close notifications. Configuration comes from the nested
 * GridParams, read through getGridParams.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.Map;

public class InMobiNonRewardedAdapter extends FullpageAdapter<InMobiNonRewardedAdapter.GridParams>
        implements InMobiInterstitial.InterstitialAdListener2 {

    private static final String TAG = InMobiNonRewardedAdapter.class.getSimpleName();
    /**
     * Replaced on every fetch. show reads it with no null check, so show must follow at least one
     * fetch.
     */
    private InMobiInterstitial adView;

    public InMobiNonRewardedAdapter(Context context, String adProviderId, O7AdType adControlId) {
        super(context, adProviderId, adControlId);
    }

    @Override
    public void setup(final Activity activity) {
        super.setup(activity);
        InmobiManager.initInmobi(this, getGridParams().key);
    }

    @Override
    public void fetch(Activity activity) {
        // Consent state is pushed through InmobiManager before every load request, not only once
        // at setup.
        InmobiManager.updateGDPR(this);
        // Passing this as the listener routes every callback below to this adapter. getID returns
        // a boxed Long that is unboxed here, so placement must be set.
        adView = new InMobiInterstitial(activity, getID(), this);
        adView.load();
    }

    @Override
    public void show(Activity activity) {
        // A not-ready ad is reported as a show failure at once, and the SDK's show is not called.
        if (!adView.isReady()) {
            getLogger().error("showAd: " + TAG + " SDK says we have no ad to show");
            super.onAdShowFail();
        } else {
            adView.show();
        }
    }

    private Long getID() {
        return getGridParams().placement;
    }



    @Override
    public void onAdLoadSucceeded(InMobiInterstitial ad) {
        getLogger().debug("onAdLoadSucceeded");
        super.onAdLoadSuccess();
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus err) {

        getLogger().debug("onAdLoadFailed, err = " + err.getStatusCode());
        // Only the NO_FILL status code maps to NO_FILL. Every other code becomes OTHER, which
        // keeps empty inventory apart from real errors.
        O7LoadStatus loadStatus = O7LoadStatus.OTHER;
        if (InMobiAdRequestStatus.StatusCode.NO_FILL == err.getStatusCode())
            loadStatus = O7LoadStatus.NO_FILL;
        super.onAdLoadFailed(loadStatus);
    }

    @Override
    public void onAdReceived(InMobiInterstitial ad) {
        // Receipt alone is not reported. Load success is signalled only from onAdLoadSucceeded.
        getLogger().debug("onAdReceived");
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial ad) {
        getLogger().debug("onAdDisplayed");
        super.onAdShowSuccess();
    }

    @Override
    public void onAdDismissed(InMobiInterstitial ad) {
        getLogger().debug("onAdDismissed");
        // Always false, because this adapter never grants a reward.
        super.onAdClosed(false);
    }

    @Override
    public void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> stringObjectMap) {
        getLogger().debug( "onAdInteraction");
        // Any interaction the SDK reports counts as a click.
        super.onAdClicked();
    }

    @Override
    public void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> stringObjectMap) {
        // Logged only. A non-rewarded close ignores this callback.
        getLogger().debug("onAdRewardActionCompleted");
    }

    @Override
    public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
        getLogger().debug("onAdDisplayFailed");
        super.onAdShowFail();
    }

    @Override
    public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
        getLogger().debug("onAdWillDisplay");
    }

    @Override
    public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
        getLogger().debug("onUserLeftApplication");
    }

    @Override
    public String getPlacementId() {
        // The boxed placement is unboxed by Long.toString, so it must be non-null here too.
        return Long.toString(getGridParams().placement);
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * Public fields are filled either directly or through the two-argument constructor. getParams
     * renders them for the base class, so placement 123 with key "abc" gives "placement=123,
     * key=abc".
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public Long placement;
        public String key;

        public GridParams() {
        }

        public GridParams(Long placement, String key) {
            this.placement = placement;
            this.key = key;
        }


        @Override
        protected String getParams() {
            return "placement="+ placement +", key=" + key;
        }
    }
}
