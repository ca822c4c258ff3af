/*
 * Serves one Leadbolt interstitial per instance. init requires an appId, then blocks until the
 * Leadbolt session has started on the UI thread. fetchAd makes this instance the session's
 * listener and either reports the ad loaded at once or asks AppTracker to cache the placement;
 * onModuleCached then reports the load. showAd works only once per instance. The Leadbolt manager
 * shared through the Interstitial counts displayed modules through onModuleLoaded and
 * onModuleClosed, and canFetchNewAd asks it whether one is on screen.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.LeadboltSessionManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

/**
 * Interstitial backed by a Leadbolt module cached for the grid's placement.
 */
public class LeadboltInterstitial extends BaseInterstitial.BaseAd<LeadboltInterstitial.GridParams>
        implements AppModuleListener {
    private static final String TAG = "LeadboltInterstitial";

    private final Interstitial mInterstitial;

    public LeadboltInterstitial(Interstitial interstitial) {
        interstitial.super();
        mInterstitial = interstitial;
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String appId;
        /**
         * Used when the grid entry gives no placement.
         */
        public String placement = "inapp";

        @Override
        protected String getParams() {
            return "appId=" + appId + ", placement=" + placement;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /** The Leadbolt session starts on the UI thread; this waits for it. */
    @Override
    public void init() {
        super.init();
        if (getGridParams().appId == null) {
            throw new MissingAdProviderIdException(this);
        }
        // The lock is held before the runnable is posted, and the runnable notifies under the same
        // lock, so its notify cannot arrive before wait() releases the monitor.
        synchronized (this) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (LeadboltInterstitial.this) {
                        LeadboltSessionManager.init(mInterstitial.adManagerCallback, getGridParams().appId);
                        LeadboltInterstitial.this.notify();
                    }
                }
            });
            try {
                wait();
            } catch (InterruptedException e) {
                Logger.debug(TAG, "init interrupted");
            }
        }
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        // adShown makes an instance one-shot, so the next fetch uses a fresh instance that carries
        // this grid entry's params.
        return new LeadboltInterstitial(mInterstitial).copyGridParams(this);
    }

    @Override
    public boolean canFetchNewAd() {
        return mInterstitial.lbManager.canFetchNewAd();
    }

    @Override
    public void fetchAd() {
        // The session keeps one interstitial listener, so the instance that is fetching takes over
        // the callbacks.
        LeadboltSessionManager.setInterstitialListener(this);
        if (AppTracker.isAdReady(getGridParams().placement)) {
            adLoaded();
        } else {
            AppTracker.loadModuleToCache(getActivity().getApplicationContext(), getGridParams().placement);
        }
    }

    @Override
    public boolean haveAd() {
        // All three must hold: this instance has not tried to show, the cache callback has
        // arrived, and AppTracker still reports the placement ready.
        return adShown <= 0 && wasAdLoaded && AppTracker.isAdReady(getGridParams().placement);
    }

    @Override
    public boolean showAd() {
        // adShown is raised before the readiness check, so after a first call, whether it showed
        // or not, this instance refuses every later call. For example, the first call sees 0 and
        // goes on; the second sees 1 and returns false.
        if (adShown++ > 0 || !AppTracker.isAdReady(getGridParams().placement)) {
            return false;
        }
        getAdManager().checkIfInterstitialWillBeShown(getName());
        mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "leadbolt");
        AppTracker.loadModule(getActivity().getApplicationContext(), getGridParams().placement);
        return true;
    }

    @Override
    public void onModuleLoaded(String placement) {
        // In this callback, loaded means the module is being displayed, so it counts as an ad on
        // screen in the shared manager.
        mInterstitial.lbManager.adShown();
    }

    @Override
    public void onModuleFailed(String placement, String error, boolean isCache) {
        // Only a failure to cache fails the fetch; a failure while displaying does not reach
        // adFailed.
        if (isCache) {
            adFailed(3);
        }
    }

    @Override
    public void onModuleClosed(String placement) {
        mInterstitial.lbManager.adHidden();
        logClosedEvent();
    }

    @Override
    public void onModuleClicked(String placement) {
        logClickedEvent();
    }

    @Override
    public void onModuleCached(String placement) {
        adLoaded();
    }

    @Override
    public void onMediaFinished(boolean viewCompleted) {
    }
}
