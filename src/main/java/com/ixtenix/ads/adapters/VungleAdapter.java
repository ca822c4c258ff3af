/*
 * Drives Vungle through the single VunglePub instance. setup registers this adapter as an event
 * listener. fetch initialises the SDK with this placement if needed, then checks for an ad or
 * requests one. show plays the ad with the global ad config. Every registered adapter hears every
 * event, so each callback first compares the placement id. mLoading ties fetch to
 * onAdAvailabilityUpdate: it is true only while a load started here waits for an answer, so
 * availability changes outside a fetch report nothing.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

/**
 * Vungle interstitials and rewarded videos: the ad type alone tells them apart, and a rewarded ad
 * gives its reward for a successful (complete) view. The Vungle SDK is shared, so each adapter
 * only takes the events of its own placement.
 */
public class VungleAdapter extends FullpageAdapter<VungleAdapter.GridParams> implements VungleAdEventListener {

    private final VunglePub mVunglePub = VunglePub.getInstance();
    /**
     * True from fetch until the first load result for this placement: a ready ad, an availability
     * update or an init failure.
     */
    private boolean mLoading;

    public VungleAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        mVunglePub.addEventListeners(this);
    }

    @Override
    public void fetch(Activity activity) {
        // Set before any SDK call, so a result that arrives during those calls is still taken.
        mLoading = true;
        // Once the SDK is initialised, later fetches go straight to load without initialising
        // again.
        if (mVunglePub.isInitialized()) {
            load();
            return;
        }
        // The init list holds only this adapter's placement; the listener below continues with
        // load or reports the failure.
        mVunglePub.init(activity, getGridParams().appId, new String[]{getPlacementId()}, new VungleInitListener() {
            @Override
            public void onSuccess() {
                load();
            }

            @Override
            public void onFailure(Throwable e) {
                getLogger().debug("Vungle init failed: " + e);
                mLoading = false;
                // Inside the anonymous listener, plain super would refer to the listener's own
                // base, so VungleAdapter.super is needed to reach the adapter's base method.
                VungleAdapter.super.onAdLoadFailed(O7LoadStatus.OTHER);
            }
        });
    }

    private void load() {
        // An ad already playable for the placement is reported at once; otherwise the result comes
        // later through onAdAvailabilityUpdate.
        if (mVunglePub.isAdPlayable(getPlacementId())) {
            mLoading = false;
            super.onAdLoadSuccess();
        } else {
            mVunglePub.loadAd(getPlacementId());
        }
    }

    @Override
    public void show(Activity activity) {
        // show depends on the SDK's current state, not on the earlier load result.
        if (!mVunglePub.isAdPlayable(getPlacementId())) {
            super.onAdShowFail();
            return;
        }
        mVunglePub.playAd(getPlacementId(), mVunglePub.getGlobalAdConfig());
    }

    @Override
    public void onAdAvailabilityUpdate(String placementReferenceId, boolean isAdAvailable) {
        // Updates for other placements, or for this one when no fetch is waiting, are ignored.
        if (getPlacementId().equals(placementReferenceId) && mLoading) {
            mLoading = false;
            if (isAdAvailable) {
                super.onAdLoadSuccess();
            } else {
                super.onAdLoadFailed(O7LoadStatus.NO_FILL);
            }
        }
    }

    @Override
    public void onAdStart(String placementReferenceId) {
        if (getPlacementId().equals(placementReferenceId)) {
            super.onAdShowSuccess();
        }
    }

    @Override
    public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
        if (getPlacementId().equals(placementReferenceId)) {
            // The click is reported before the close of the same view.
            if (wasCallToActionClicked) {
                super.onAdClicked();
            }
            // For example, a rewarded ad with a successful view closes with true, while an
            // interstitial always closes with false, even after a full view.
            super.onAdClosed(getAdType() == O7AdType.REWARDED && wasSuccessfulView);
        }
    }

    @Override
    public void onUnableToPlayAd(String placementReferenceId, String reason) {
        if (getPlacementId().equals(placementReferenceId)) {
            getLogger().debug("Unable to play: " + reason);
            super.onAdShowFail();
        }
    }

    @Override
    public void onPause(Activity activity) {
        // Forwarded to the shared SDK; with several Vungle adapters registered, each one forwards
        // the same event.
        mVunglePub.onPause();
    }

    @Override
    public void onResume(Activity activity) {
        mVunglePub.onResume();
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
     * appId is used only when this adapter initialises the SDK; placement is the reference id used
     * for loads and plays and to filter events.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String appId;
        public String placement;

        @Override
        protected String getParams() {
            return "appId=" + appId + ", placement=" + placement;
        }
    }
}
