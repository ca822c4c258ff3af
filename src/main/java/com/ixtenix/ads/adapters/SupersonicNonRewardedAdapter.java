/*
 * Drives ironSource interstitials through the static IronSource API as a non-rewarded full-page
 * ad. setup initializes the SDK via SupersonicManager with the configured appId and registers this
 * adapter as the interstitial listener. fetch calls loadInterstitial, and the result returns
 * through onInterstitialAdReady or onInterstitialAdLoadFailed. show either displays the ready ad
 * or fails at once, while success, close and click are reported from the SDK's callbacks. onResume
 * and onPause pass the activity lifecycle on to IronSource.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class SupersonicNonRewardedAdapter extends FullpageAdapter<SupersonicNonRewardedAdapter.GridParams> implements InterstitialListener {

    private final static String TAG = SupersonicNonRewardedAdapter.class.getSimpleName();

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String appId;

        public GridParams() {
        }

        public GridParams(String appId) {
            this.appId = appId;
        }

        protected String getParams() {
            return "appId=" + appId;
        }

    }

    public SupersonicNonRewardedAdapter(Context context, String gridName, O7AdType adTypeName) {
        super(context, gridName, adTypeName);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        getLogger().debug("setup()");
        // Passes the appId from getPlacementId, so the grid params must already be loaded when
        // setup runs.
        SupersonicManager.init(this, activity, getPlacementId());
        // The listener is set on the static IronSource class, not on an ad object, so interstitial
        // events reach this adapter through that class.
        IronSource.setInterstitialListener(this);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        IronSource.loadInterstitial();
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        // If the interstitial is not ready, show failure is reported to the caller.
        if (IronSource.isInterstitialReady()) {
            // Success is not reported here; it follows from onInterstitialAdShowSucceeded, or
            // onInterstitialAdShowFailed reports failure.
            IronSource.showInterstitial();
        } else {
            super.onAdShowFail();
        }
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        getLogger().debug("onResume()");
        // Each lifecycle change is handled by the base class first and then passed on to
        // IronSource with the same activity.
        IronSource.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        getLogger().debug("onPause()");
        IronSource.onPause(activity);
    }

    private String getId(boolean testMode) {
        final String testId = "YOUR_IRONSOURCE_TEST_APP_KEY";
        return testMode ? testId : getGridParams().appId;
    }

    @Override
    public String getPlacementId() {
        return getGridParams().appId;
    }

    @Override
    public void onInterstitialAdReady() {
        getLogger().debug("onInterstitialAdReady()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        getLogger().debug("onInterstitialAdLoadFailed()");
        // Error code 509 maps to NO_FILL and every other code to OTHER; for example, code 510
        // gives OTHER.
        O7LoadStatus s = ironSourceError.getErrorCode() == 509 ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER;
        super.onAdLoadFailed(s);
    }

    @Override
    public void onInterstitialAdOpened() {
        // Opening only logs; show success comes from onInterstitialAdShowSucceeded.
        getLogger().debug("onInterstitialAdOpened()");
    }

    @Override
    public void onInterstitialAdClosed() {
        getLogger().debug("onInterstitialAdClosed()");
        // Interstitials grant no reward, so the close is reported unrewarded.
        super.onAdClosed(false);
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        getLogger().debug("onInterstitialAdShowSucceeded()");
        super.onAdShowSuccess();
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        getLogger().debug("onInterstitialAdShowFailed()");
        super.onAdShowFail();
    }

    @Override
    public void onInterstitialAdClicked() {
        getLogger().debug("onInterstitialAdClicked()");
        // Clicks are passed on to the base class; the rewarded ironSource adapter does not report
        // them.
        super.onAdClicked();
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
