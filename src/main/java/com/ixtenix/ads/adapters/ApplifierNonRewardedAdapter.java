/*
 * Shows Unity Ads full-page ads for one fixed placement. setup initializes the shared manager with
 * the app id and test flag, then registers this adapter as its non-rewarded listener. fetch checks
 * readiness at once and reports load success or failure. The SDK callbacks report readiness,
 * playback start, finish and errors back to the base adapter. show plays the ad only when the
 * placement is ready.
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

public class ApplifierNonRewardedAdapter extends FullpageAdapter<ApplifierNonRewardedAdapter.GridParams> implements IUnityAdsListener {

    private static final String TAG = ApplifierNonRewardedAdapter.class.getSimpleName();

    public ApplifierNonRewardedAdapter(Context context, String adapterName, O7AdType type) {
        super(context, adapterName, type);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        ApplifierManager.init(activity, getGridParams().appId, isTestMode());
        ApplifierManager.setNonRewardedListener(this);
    }

    @Override
    public void fetch(Activity activity) {
        // The state is read both for the log line and to choose the failure reason below.
        UnityAds.PlacementState state = UnityAds.getPlacementState(getPlacementId());
        getLogger().debug("fetch(), placement state: " + state);

        // A ready placement counts as loaded; when it is not ready, a NO_FILL state is reported as
        // NO_FILL and every other state as OTHER.
        if (UnityAds.isReady(getPlacementId())) {
            onAdLoadSuccess();
        } else {
            if (UnityAds.PlacementState.NO_FILL == state) {
                super.onAdLoadFailed(O7LoadStatus.NO_FILL);
            } else {
                super.onAdLoadFailed(O7LoadStatus.OTHER);
            }
        }
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");

        // When the placement is not ready, a show failure is reported and the SDK is never asked
        // to show.
        if (!UnityAds.isReady(getPlacementId())) {
            super.onAdShowFail();
            return;
        }

        UnityAds.show(activity, getPlacementId());
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        getLogger().debug("onUnityAdsReady()");
        // This callback reports load success on its own, without a fetch, and it does not check
        // placementId.
        super.onAdLoadSuccess();
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        getLogger().debug("onUnityAdsStart()");
        // Show success is reported when playback starts, not when show is called.
        super.onAdShowSuccess();
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        getLogger().debug("onUnityAdsFinish()");
        // Every finish state closes the ad with false.
        super.onAdClosed(false);
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        getLogger().debug("onUnityAdsError()");
        // Each SDK error is reported as a load failure with OTHER, even one that happens during a
        // show.
        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    @Override
    public String getPlacementId() {
        // The placement is fixed, and the grid params supply only the app id.
        return "defaultVideoAndPictureZone";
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

        public GridParams() {

        }

        public GridParams(String appId) {
            this.appId = appId;
        }
    }
}
