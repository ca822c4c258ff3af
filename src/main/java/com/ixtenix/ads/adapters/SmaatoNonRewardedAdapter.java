/*
 * Wraps a Smaato SDK Interstitial as a non-rewarded full-page ad and turns its listener callbacks
 * into FullpageAdapter load, show and close events. setup must run before fetch or show. It
 * creates the Interstitial, registers this adapter as its listener and sets the adspace and
 * publisher ids from the grid params, or 0 for both in test mode. fetch starts an asynchronous
 * load, and the result comes back through onReadyToShow or onFailedToLoadAd. show reports success
 * or failure at once, based on the SDK's readiness flag.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

public class SmaatoNonRewardedAdapter extends FullpageAdapter<SmaatoNonRewardedAdapter.GridParams> implements InterstitialAdListener {

    private final static String TAG = SmaatoNonRewardedAdapter.class.getSimpleName();

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public Integer publisherId;
        public Integer placement;

        public GridParams() {
        }

        public GridParams(Integer publisherId, Integer placement) {
            this.publisherId = publisherId;
            this.placement = placement;
        }

        protected String getParams() {
            return "placement=" + placement + ", publisherId=" + publisherId;
        }

    }

    /**
     * Created in setup and used by fetch and show, so it stays null until setup has run.
     */
    private Interstitial smaatoInterstitial;

    public SmaatoNonRewardedAdapter(Context context, String gridName, O7AdType adTypeName) {
        super(context, gridName, adTypeName);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        smaatoInterstitial = new Interstitial(activity);
        smaatoInterstitial.setInterstitialAdListener(this);
        smaatoInterstitial.getAdSettings().setAdspaceId(getAdspaceId(isTestMode()));
        smaatoInterstitial.getAdSettings().setPublisherId(getPublisherId(isTestMode()));
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        // Hands this interstitial's user settings to SmaatoManager.setIBA before every load
        // request.
        SmaatoManager.setIBA(this, smaatoInterstitial.getUserSettings());
        smaatoInterstitial.asyncLoadNewBanner();
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        // Success is reported right after the SDK's show() call returns, not from onWillShow,
        // which only logs.
        if (!smaatoInterstitial.isInterstitialReady()) {
            super.onAdShowFail();
        } else {
            smaatoInterstitial.show();
            super.onAdShowSuccess();
        }
    }

    private Integer getPublisherId(boolean testMode) {
        // In test mode the publisher id is 0 whatever the grid params hold; otherwise the
        // configured publisherId is used.
        return testMode ? 0 : getGridParams().publisherId;
    }

    private Integer getAdspaceId(boolean testMode) {
        return testMode ? 0 : getGridParams().placement;
    }

    @Override
    public void onReadyToShow() {
        getLogger().debug("onReadyToShow()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onWillShow() {
        getLogger().debug("onWillShow()");
    }

    @Override
    public void onWillOpenLandingPage() {
        getLogger().debug("onWillOpenLandingPage()");
    }

    @Override
    public void onWillClose() {
        getLogger().debug("onWillClose()");
        // Every close is reported unrewarded, since this adapter never grants a reward.
        super.onAdClosed(false);
    }

    @Override
    public void onFailedToLoadAd() {
        getLogger().debug("onFailedToLoadAd()");
        // The callback carries no reason, so every load failure is reported as NO_FILL.
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    public String getPlacementId() {
        // Reports the configured placement even in test mode, where the SDK was given adspace id 0
        // instead.
        return Integer.toString(getGridParams().placement);
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
