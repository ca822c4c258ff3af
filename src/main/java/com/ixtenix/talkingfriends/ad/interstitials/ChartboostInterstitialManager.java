/*
 * Keeps the Chartboost SDK in step with the host activity, but only once the SDK has been started;
 * before that, lifecycle calls only record the started flag. init is the one path that sets
 * initialised. It runs the SDK start on the UI thread, and a caller on any other thread blocks on
 * this object's monitor until the start is done. The same monitor guards the on-screen counter:
 * adShown raises it, adHidden lowers it, onNewIntent clears it, and canFetchNewAd reads it.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ChartboostManager;
import com.ixtenix.talkingfriends.ad.Interstitial;

/**
 * Keeps Chartboost in step with the host activity (started, stopped, destroyed), starts the SDK on
 * the first fetch and counts the Chartboost ads on screen; a new fetch is allowed only when none
 * are.
 */
public class ChartboostInterstitialManager {

    private final Interstitial mInterstitial;
    /**
     * Set by onStart and onStop even before the SDK starts, so isStarted always reflects the
     * activity.
     */
    private boolean started;
    /**
     * Volatile because the UI-thread runnable in init writes it, while the lifecycle methods and
     * init's early return read it without the lock.
     */
    private volatile boolean initialised;
    /**
     * Changed only under this object's monitor.
     */
    private int nCBShown;

    public ChartboostInterstitialManager(Interstitial interstitial) {
        mInterstitial = interstitial;
    }

    private Activity getActivity() {
        return mInterstitial.adManagerCallback.getActivity();
    }

    public void onStart() {
        started = true;
        if (initialised) {
            Chartboost.onStart(getActivity());
        }
    }

    public void onStop() {
        started = false;
        if (initialised) {
            Chartboost.onStop(getActivity());
        }
    }

    public void onDestroy() {
        if (initialised) {
            Chartboost.onDestroy(getActivity());
        }
    }

    /** A new intent closes whatever Chartboost showed, so none is on screen any more. */
    public void onNewIntent() {
        synchronized (this) {
            nCBShown = 0;
        }
    }

    boolean isStarted() {
        return started;
    }

    boolean isInitialised() {
        return initialised;
    }

    /** Starts the SDK once, on the UI thread; the caller waits for it unless it is that thread. */
    void init(final String appId, final String appSignature) {
        if (initialised) {
            return;
        }
        // The runnable checks initialised again under the lock, so a second queued run does not
        // start the SDK twice. It calls notifyAll in every case, so a waiter wakes even when an
        // earlier run already did the start.
        final Runnable start = new Runnable() {
            @Override
            public void run() {
                synchronized (ChartboostInterstitialManager.this) {
                    if (!initialised) {
                        ChartboostManager.init(mInterstitial.adManagerCallback, appId, appSignature);
                        Chartboost.onStart(getActivity());
                        initialised = true;
                    }
                    ChartboostInterstitialManager.this.notifyAll();
                }
            }
        };
        // The runnable needs the UI thread, so waiting on that thread would never end; there it
        // runs directly instead.
        if (Util.isUiThread()) {
            start.run();
            return;
        }
        // The lock is held before the runnable is posted, and the runnable needs the same lock.
        // Its notifyAll therefore cannot come before wait() releases the monitor, and the loop
        // waits again after any wakeup that leaves initialised false.
        synchronized (this) {
            getActivity().runOnUiThread(start);
            while (!initialised) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupted caller returns with initialised possibly still false; the
                    // queued runnable still completes the start later.
                    return;
                }
            }
        }
    }

    synchronized void adShown() {
        ++nCBShown;
    }

    synchronized void adHidden() {
        --nCBShown;
    }

    synchronized boolean isAdShown() {
        return nCBShown > 0;
    }

    boolean canFetchNewAd() {
        return !isAdShown();
    }
}
