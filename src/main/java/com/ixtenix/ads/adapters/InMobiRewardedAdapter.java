/*
 * Runs the same InMobi interstitial flow as the non-rewarded adapter: SDK setup with the key, a
 * new load on each fetch, and a readiness check before show. It also remembers whether the SDK
 * reported a completed reward action during the current showing, and it passes that to the base
 * class when the ad is dismissed. Load, display and failure callbacks map to base-class
 * notifications as in the non-rewarded case, but interactions are only logged.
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

public class InMobiRewardedAdapter extends FullpageAdapter<InMobiRewardedAdapter.GridParams> implements
        InMobiInterstitial.InterstitialAdListener2 {

    private static final String TAG = InMobiRewardedAdapter.class.getSimpleName();
    private InMobiInterstitial mRewardedVideoAd;
    /**
     * Links the reward callback to the later dismissal. It is cleared in show, set by
     * onAdRewardActionCompleted, and read and cleared in onAdDismissed.
     */
    private boolean gotReward;

    public InMobiRewardedAdapter(Context context, String adProviderId, O7AdType adControlId) {
        super(context, adProviderId, adControlId);
    }

    @Override
    public void setup(final Activity activity) {
        getLogger().debug("setup()");
        super.setup(activity);
        InmobiManager.initInmobi(this, getGridParams().key);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        InmobiManager.updateGDPR(this);
        // A new interstitial on every fetch, with this adapter as listener. The boxed placement is
        // unboxed here, so it must be set.
        mRewardedVideoAd = new InMobiInterstitial(activity, getGridParams().placement, this);
        mRewardedVideoAd.load();
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        // Cleared before every show attempt, so a reward earned in an earlier display cannot carry
        // over into this one.
        gotReward = false;
        if (!mRewardedVideoAd.isReady()) {
            getLogger().error("showAd: " + TAG + " SDK says we have no ad to show");
            super.onAdShowFail();
        } else {
            mRewardedVideoAd.show();
        }
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
        getLogger().debug("onAdLoadFailed(), err = " + inMobiAdRequestStatus.getStatusCode());
        O7LoadStatus status = O7LoadStatus.OTHER;
        // NO_FILL is the only status mapped to NO_FILL. Any other status code is reported as
        // OTHER.
        if(inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL) {
            status = O7LoadStatus.NO_FILL;
        }
        super.onAdLoadFailed(status);
    }

    @Override
    public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
        getLogger().debug("onAdReceived()");
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
        getLogger().debug("onAdLoadSucceeded()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        getLogger().debug("onAdRewardActionCompleted()");
        // The reward is only recorded here. It reaches the base class when the ad is dismissed.
        gotReward = true;
    }

    @Override
    public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
        getLogger().debug("onAdDisplayFailed()");
        // A display failure is reported as a show failure.
        super.onAdShowFail();
    }

    @Override
    public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
        getLogger().debug("onAdWillDisplay()");
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
        getLogger().debug("onAdDisplayed()");
        super.onAdShowSuccess();
    }

    @Override
    public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        // Unlike the non-rewarded adapter, interactions are not reported as clicks.
        getLogger().debug("onAdInteraction()");
    }

    @Override
    public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
        getLogger().debug("onAdDismissed()");
        // Trace: show clears the flag, the reward callback sets it, and dismissal sees true,
        // clears it and reports onAdClosed(true). A user who closes before the reward callback
        // gets onAdClosed(false).
        if(gotReward) {
            gotReward = false;
            super.onAdClosed(true);
        } else {
            super.onAdClosed(false);
        }
    }

    @Override
    public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
        getLogger().debug("onUserLeftApplication()");
    }

    @Override
    public String getPlacementId() {
        // Unboxes placement, so a null placement is not allowed.
        return Long.toString(getGridParams().placement);
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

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
