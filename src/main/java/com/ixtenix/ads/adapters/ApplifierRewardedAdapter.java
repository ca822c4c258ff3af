/*
 * setup initializes the shared manager with the grid's app id and test flag, then registers this
 * as the rewarded listener. From then on the SDK loads by itself, so fetch only inspects the fixed
 * rewarded placement: ready means success, the no-fill state means no fill, and anything else is
 * another failure. Readiness that arrives later through onUnityAdsReady also counts as a load
 * success. The start, finish and error events map onto the base adapter's callbacks.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.adapters.managers.ApplifierManager;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/**
 * Unity Ads (Applifier) rewarded videos, on the rewarded placement; ApplifierManager routes that
 * placement's events here. The reward is given when the video was watched to the end.
 */
public class ApplifierRewardedAdapter extends FullpageAdapter<ApplifierRewardedAdapter.GridParams> implements IUnityAdsListener {

    public ApplifierRewardedAdapter(Context context, String adapterName, O7AdType type) {
        super(context, adapterName, type);
    }

    @Override
    public void setup(Activity activity) {
        // Base setup runs before the manager is initialized.
        super.setup(activity);
        ApplifierManager.init(activity, getGridParams().appId, isTestMode());
        ApplifierManager.setRewardedListener(this);
    }

    @Override
    public void fetch(Activity activity) {
        // The state is read for the log and the no-fill check; readiness is tested separately.
        UnityAds.PlacementState state = UnityAds.getPlacementState(getPlacementId());
        getLogger().debug("fetch(), placement state: " + state);

        if (UnityAds.isReady(getPlacementId())) {
            onAdLoadSuccess();
        } else if (UnityAds.PlacementState.NO_FILL == state) {
            super.onAdLoadFailed(O7LoadStatus.NO_FILL);
        } else {
            // Not ready and not in no-fill (for example, still waiting) is reported as OTHER.
            super.onAdLoadFailed(O7LoadStatus.OTHER);
        }
    }

    @Override
    public void show(Activity activity) {
        // Readiness is checked again because it can change between fetch and show.
        if (!UnityAds.isReady(getPlacementId())) {
            super.onAdShowFail();
            return;
        }
        UnityAds.show(activity, getPlacementId());
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        super.onAdLoadSuccess();
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        super.onAdShowSuccess();
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        // Only a COMPLETED finish rewards; a skipped or errored finish closes without a reward.
        super.onAdClosed(finishState == UnityAds.FinishState.COMPLETED);
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        // Any error, whenever it arrives, is reported as a load failure.
        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    @Override
    public String getPlacementId() {
        // The placement comes from the manager's constant, not from the grid, which carries only
        // appId.
        return ApplifierManager.REWARDED_PLACEMENT;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String appId;

        @Override
        protected String getParams() {
            return "appId=" + appId;
        }
    }
}
