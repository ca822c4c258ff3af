/*
 * Rewarded twin of the Leadbolt non-rewarded adapter. It uses the same single static listener
 * routed through the most recently constructed instance, the same one-time session start, and the
 * same cache-then-load flow. It also records whether the media finished playing and reports that
 * as the reward when the module closes. The reward flag is cleared in show, set from
 * onMediaFinished, and read and cleared in onModuleClosed.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class LeadboltRewardedAdapter extends FullpageAdapter<LeadboltRewardedAdapter.GridParams> {
    /**
     * This class has its own static flag, separate from the non-rewarded class's flag, so each
     * class starts a session on its own first fetch.
     */
    private static boolean isLeadBoldInitialised;
    private static LeadboltRewardedAdapter myReference;
    private static final String TAG = LeadboltRewardedAdapter.class.getSimpleName();
    /**
     * An instance field, but the static listener writes it through myReference. The reward
     * therefore belongs to whichever instance was constructed last.
     */
    private boolean gotReward;

    private static final AppModuleListener moduleListener = new AppModuleListener() {
        @Override
        public void onMediaFinished(boolean viewCompleted) {
            myReference.getLogger().debug("onRewardedVideoCompleted(), viewCompleted = " + viewCompleted);
            // Stored as given, so a later false report overwrites an earlier true one and no
            // reward is granted.
            myReference.gotReward = viewCompleted;
        }

        @Override
        public void onModuleCached(String placement) {
            myReference.getLogger().debug("onModuleCached()");
            myReference.onAdLoadSuccess();
        }

        @Override
        public void onModuleLoaded(String placement) {
            myReference.getLogger().debug("onModuleLoaded()");
            myReference.onAdShowSuccess();
        }

        @Override
        public void onModuleClicked(String placement) {
            myReference.getLogger().debug("onModuleClicked()");
            myReference.onAdClicked();
        }

        @Override
        public void onModuleClosed(String placement) {
            myReference.getLogger().debug("onModuleClosed()");
            // Trace: show clears the flag, onMediaFinished(true) sets it, and close reports
            // onAdClosed(true) and clears it. With onMediaFinished(false) or no media callback,
            // close reports false.
            if(myReference.gotReward) {
                myReference.gotReward = false;
                myReference.onAdClosed(true);
            } else {
                myReference.onAdClosed(false);
            }
        }

        @Override
        public void onModuleFailed(String placement, String error, boolean cached) {
            myReference.getLogger().debug("onModuleFailed()");
            // A module that fails while being shown, not while caching, is a show failure. Only the
            // exact error "no fill" maps to NO_FILL; a null or any other text becomes OTHER.
            if (!cached) {
                myReference.onAdShowFail();
            } else if (error != null && error.equals("no fill")) {
                myReference.onAdLoadFailed(O7LoadStatus.NO_FILL);
            } else {
                myReference.onAdLoadFailed(O7LoadStatus.OTHER);
            }
        }
    };

    public LeadboltRewardedAdapter(Context context, String adProviderId, O7AdType adControlId) {
        super(context, adProviderId, adControlId);
        myReference = this;
    }

    @Override
    public void fetch(final Activity activity) {
        getLogger().debug("show()");
        // Registered again on every fetch, before the session start and the cache request.
        AppTracker.setModuleListener(moduleListener);

        if(false == isLeadBoldInitialised) {
            AppTracker.startSession(activity, getGridParams().appId);
            isLeadBoldInitialised = true;
        }

        AppTracker.loadModuleToCache(activity, getGridParams().placement);
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        // Cleared before loading the module, so a reward from an earlier showing cannot leak into
        // this one.
        gotReward = false;
        AppTracker.loadModule(activity, getGridParams().placement);
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;
        public String appId;

        public GridParams() {}

        public GridParams(String appId, String placement) {
            this.placement = placement;
            this.appId = appId;
        }

        @Override
        protected String getParams() {
            return "appId=" + appId + ",placement=" + placement;
        }
    }
}
