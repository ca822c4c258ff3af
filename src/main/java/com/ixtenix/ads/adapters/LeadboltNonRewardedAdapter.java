/*
 * Drives Leadbolt's AppTracker SDK for non-rewarded full-page ads. The SDK is given one static
 * listener, which forwards every callback to the adapter instance most recently constructed, held
 * in a static field. fetch registers that listener, starts the SDK session once for this class,
 * and asks the SDK to cache a module for the placement. show then loads the module, and the
 * cached, loaded, clicked, closed and failed callbacks become base-class notifications.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class LeadboltNonRewardedAdapter extends FullpageAdapter<LeadboltNonRewardedAdapter.GridParams> {
    /**
     * Static, so startSession runs only on the first fetch of any instance of this class. It uses
     * that instance's appId, and later appIds are ignored.
     */
    private static boolean isLeadBoldInitialised;
    /**
     * Set in the constructor, so each new instance replaces the previous one as the target of
     * every listener callback.
     */
    private static LeadboltNonRewardedAdapter myReference;
    private static final String TAG = LeadboltNonRewardedAdapter.class.getSimpleName();

    /**
     * The static listener has no adapter of its own and reaches one only through myReference. At
     * least one instance must therefore be constructed before any callback arrives.
     */
    private static final AppModuleListener moduleListener = new AppModuleListener() {
        @Override
        public void onMediaFinished(boolean viewCompleted) {
            // Logged only, because this adapter reports no reward.
            myReference.getLogger().debug("onRewardedVideoCompleted(), viewCompleted = " + viewCompleted);
        }

        @Override
        public void onModuleCached(String placement) {
            myReference.getLogger().debug("onModuleCached()");
            // Completing the cache counts as a successful load.
            myReference.onAdLoadSuccess();
        }

        @Override
        public void onModuleLoaded(String placement) {
            myReference.getLogger().debug("onModuleLoaded()");
            // The module loading during show is what counts as a successful show.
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
            myReference.onAdClosed(false);
        }

        @Override
        public void onModuleFailed(String placement, String error, boolean cached) {
            myReference.getLogger().debug("onModuleFailed()");
            // A module that fails while being shown, not while caching, is a show failure. The
            // string "no fill" is the only error mapped to NO_FILL; a null or any other error
            // becomes OTHER.
            if (!cached) {
                myReference.onAdShowFail();
            } else if (error != null && error.equals("no fill")) {
                myReference.onAdLoadFailed(O7LoadStatus.NO_FILL);
            } else {
                myReference.onAdLoadFailed(O7LoadStatus.OTHER);
            }
        }
    };

    public LeadboltNonRewardedAdapter(Context context, String adProviderId, O7AdType adControlId) {
        super(context, adProviderId, adControlId);
        myReference = this;
    }

    @Override
    public void fetch(final Activity activity) {
        getLogger().debug("show()");
        // The listener is registered again on every fetch, before the session start and the cache
        // request.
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
        // Shows the module for the same placement string that fetch cached.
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

    /**
     * getParams renders appId "a" and placement "p" as "appId=a,placement=p". Note that the
     * constructor takes appId first, then placement.
     */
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
