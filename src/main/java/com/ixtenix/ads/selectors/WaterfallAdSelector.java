/*
 * selectAd walks the list on the caller's thread, calling checkAdapter and then fetch for each
 * adapter. fetch posts setup and fetching to the UI handler and parks the caller on a condition
 * until the adapter's callback calls loadDone or the timeout runs out. The lock, the condition and
 * mLoadResult are shared by every fetch of this selector. The first adapter that reports success
 * is returned, and the adapters after it are never asked.
 */
package com.ixtenix.ads.selectors;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.util.Util;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tries the adapters in the order given (the grid's order) until one loads. An adapter is skipped,
 * with its reason logged, when it may not run for this user: IBA (13plus) adapters need the age
 * gate passed with tracking allowed, adapters with an age limit need a user over it, and an
 * adapter whose grid parameters are incomplete has no placement. Each fetch may take the
 * format's load timeout (getTimeout, seconds); after it the adapter is timed out and the next one
 * tried. Blocks the calling thread, which must not be the UI thread: the adapters are set up and
 * fetched on the UI handler.
 */
public abstract class WaterfallAdSelector<T extends BaseConfig> implements AdSelector<T> {

    private final O7AdType mAdType;
    private final Handler mUiHandler;
    private final AgeGateInfo mAgeGateInfo;
    private final BaseEventHandler mEventHandler;
    private final O7AdsLogger mLogger;
    /**
     * Handed to each adapter right before its fetch.
     */
    private boolean mDebugMode;

    private final Lock mLock = new ReentrantLock();
    private final Condition mLoadDone = mLock.newCondition();
    /**
     * Null while a fetch is pending; loadDone sets it on the UI thread, and the waiting thread
     * reads it under the same lock.
     */
    private Boolean mLoadResult;

    public WaterfallAdSelector(O7AdType adType, Handler uiHandler, Context context, AgeGateInfo ageGateInfo, BaseEventHandler eventHandler) {
        mAdType = adType;
        mUiHandler = uiHandler;
        mAgeGateInfo = ageGateInfo;
        mEventHandler = eventHandler;
        mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);
    }

    /**
     * Seconds one adapter may take to load.
     */
    protected abstract long getTimeout(T config);

    @Override
    public AgeGateInfo getAgeGateInfo() {
        return mAgeGateInfo;
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    /**
     * Returns the first adapter that loaded, or null when none did.
     */
    @Override
    public BaseAdapter selectAd(final Activity activity, T config, List<BaseAdapter> adapters) {
        // The wait below needs the UI thread free to run the posted fetch and deliver its
        // callback; waiting on the UI thread would block both.
        Util.ensureNotUiThread();
        if (mEventHandler != null) {
            mEventHandler.onWaterfallStarted();
        }
        // An empty list gives null right after the started event.
        for (final BaseAdapter adapter : adapters) {
            AdapterSkipReason reason = checkAdapter(adapter);
            if (reason != AdapterSkipReason.PASSED) {
                // The adapter gets the skip reason, and the loop moves on without fetching.
                adapter.skipFetch(reason);
                continue;
            }
            // The timeout is read from the config again for each adapter.
            if (fetch(activity, adapter, getTimeout(config))) {
                mLogger.debug(mAdType + " selected " + adapter.getName());
                return adapter;
            }
        }
        mLogger.debug(mAdType + " waterfall ended without an ad");
        return null;
    }

    /**
     * Whether the adapter may be asked for an ad; the first failing rule gives the reason.
     */
    AdapterSkipReason checkAdapter(BaseAdapter adapter) {
        // Order matters: the IBA check runs first, then the provider age limit, then the grid
        // parameters, and only the first failure is returned.
        if (adapter.isIBAMode()) {
            AdapterSkipReason reason = mAgeGateInfo.canTrackAndShowAgeGatePassedAds(adapter.getNetworkName().toString());
            if (reason != AdapterSkipReason.PASSED) {
                return reason;
            }
        }
        if (!mAgeGateInfo.isProviderAgeGatePassed(adapter.getAdProviderAgeLimit())) {
            return AdapterSkipReason.PROVIDER_AGE_GATE_FAIL;
        }
        if (!adapter.checkGridParams()) {
            return AdapterSkipReason.NO_PLACEMENT_FAIL;
        }
        return AdapterSkipReason.PASSED;
    }

    private boolean fetch(final Activity activity, final BaseAdapter adapter, long timeoutSeconds) {
        // The adapter is reset and given the debug flag on the calling thread, before its work is
        // posted.
        adapter.resetOperationCount();
        adapter.setDebugMode(mDebugMode);
        mLock.lock();
        try {
            // The reset and the post both happen under the lock. loadDone blocks until awaitNanos
            // releases it, so a callback cannot set a result between the reset and the wait.
            mLoadResult = null;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Setup runs only while the adapter does not report setup as done, and is then
                    // marked, so later fetches of the same adapter go straight to fetch.
                    if (!adapter.isSetupDone()) {
                        adapter.setup(activity);
                        adapter.markSetupDone();
                    }
                    adapter.fetch(activity, new AdSelectorCallback() {
                        @Override
                        public void adLoadSuccess(String adSource) {
                            loadDone(true);
                        }

                        @Override
                        public void adLoadFailed(String adSource) {
                            loadDone(false);
                        }
                    });
                }
            });
            // For example 5 s becomes 5,000,000,000 ns. awaitNanos returns what is left, so after
            // a spurious wake-up the loop waits only for the rest, and it ends at 0 or below.
            long waitNanos = TimeUnit.SECONDS.toNanos(timeoutSeconds);
            while (mLoadResult == null && waitNanos > 0) {
                waitNanos = mLoadDone.awaitNanos(waitNanos);
            }
            // Still null means no callback came in time; the adapter is told it timed out and
            // selectAd tries the next one.
            if (mLoadResult == null) {
                mLogger.debug(adapter.getName() + " timed out after " + timeoutSeconds + " s");
                adapter.timeout();
                return false;
            }
            return mLoadResult;
        } catch (InterruptedException e) {
            // An interrupted wait is treated like a timeout, and selectAd moves on to the next
            // adapter.
            adapter.timeout();
            return false;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Called from the adapter's callback; signal wakes the thread waiting in fetch.
     */
    private void loadDone(boolean loaded) {
        mLock.lock();
        try {
            mLoadResult = loaded;
            mLoadDone.signal();
        } finally {
            mLock.unlock();
        }
    }
}
