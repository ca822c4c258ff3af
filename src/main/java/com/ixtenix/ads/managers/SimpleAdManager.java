/*
 * Sits between the app and the selected adapter. fetch posts a rebuild and selection onto the
 * manager handler and keeps the result in mAdapter. show takes that adapter and posts its show
 * onto the UI handler with this manager as the open-close callback. The adapter's shown, closed
 * and failed calls then drive the app's soft pause and resume.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.ixtenix.ads.adapters.AdOpenCloseCallback;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7AdapterInfo;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.ads.s2s.utils.DeviceSizeProvider;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;

import java.util.Map;

/**
 * A format with one ad at a time: fetch runs the waterfall (the selector) over the providers of
 * the stored config and keeps the adapter that loaded; show shows it once (a banner stays until
 * the next fetch). While a full-screen ad is open the app is soft-paused through its
 * O7SoftCallbacks, and resumed when it closes or fails to show.
 */
public abstract class SimpleAdManager<T extends BaseConfig> extends CommonAdManager<T> implements AdOpenCloseCallback {

    /**
     * In this class it is set by fetch's selection and cleared by show for every format except
     * banner; null means there is nothing to show.
     */
    protected volatile BaseAdapter mAdapter;
    protected volatile boolean mIsLoading;

    private O7SoftCallbacks mSoftCallbacks;
    /**
     * Guarded by this object's lock through the synchronized soft methods, so a second pause or
     * resume in a row does nothing.
     */
    private boolean mAppPaused;
    /**
     * True once a banner has been shown, so the next fetch may replace it even though mAdapter is
     * still set.
     */
    private volatile boolean mBannerShown;

    public SimpleAdManager(Activity activity, ConfigurationParser configurationParser, AdSelector<T> adSelector,
                           AdProvidersRegistry providersRegistry, Handler uiHandler, Handler managerHandler,
                           O7AdType adType, DeviceSizeProvider deviceSizeProvider,
                           BaseEventHandler eventHandler, AdSummaryEventHandler adSummaryEventHandler) {
        super(activity, configurationParser, adSelector, providersRegistry, uiHandler, managerHandler, adType,
                deviceSizeProvider, eventHandler, adSummaryEventHandler);
    }

    public void setSoftCallback(O7SoftCallbacks softCallbacks) {
        mSoftCallbacks = softCallbacks;
    }

    /**
     * Starts the waterfall unless an ad is loaded or loading already; the providers are built
     * from the config stored at this time.
     */
    public void fetch(final Activity activity) {
        // For example, a shown banner stays in mAdapter but mBannerShown is true, so fetch goes
        // ahead; an interstitial that is loaded but not yet shown blocks it.
        if (mIsLoading || (isLoaded() && !mBannerShown)) {
            getLogger().debug("fetch: " + (mIsLoading ? "already loading" : "already loaded"));
            return;
        }
        // Set before posting, so a second fetch made before the runnable runs is turned away.
        mIsLoading = true;
        getManagerHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    loadGridProviders();
                    mAdapter = getAdSelector().selectAd(activity, getManagerConfig(), getGridAndRegisteredProviders());
                    mBannerShown = false;
                } finally {
                    // Kept in finally, so a rebuild or selection that throws still lets later
                    // fetches run.
                    mIsLoading = false;
                }
            }
        });
    }

    public boolean isLoaded() {
        return mAdapter != null;
    }

    public void show(final Activity activity) {
        // Read once into a local, because mAdapter is volatile and is cleared just below.
        final BaseAdapter adapter = mAdapter;
        if (adapter == null) {
            // With nothing loaded the failure path runs at once; its softResume changes nothing
            // unless the app is paused.
            onAdShownFail(getAdType());
            return;
        }
        if (getAdType() != O7AdType.BANNER) {
            // Clearing it means a full-screen ad is shown once and the next fetch loads a new one.
            mAdapter = null;
        } else {
            mBannerShown = true;
        }
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                adapter.show(activity, SimpleAdManager.this);
            }
        });
    }

    /**
     * Only the native ad manager shows native ads.
     */
    public boolean showNativeAd(Activity activity, Map<String, View> adContainerOverlays, Map<String, Object> adsSpecificParams) {
        onAdShownFail(getAdType());
        return false;
    }

    public void closeNativeAd() {
    }

    @Override
    public void softPause() {
        // For formats other than banner, mAdapter is cleared at show, so this reaches either a
        // loaded ad not yet shown or the banner on screen.
        BaseAdapter adapter = mAdapter;
        if (adapter != null) {
            adapter.onPause(getActivity());
        }
    }

    @Override
    public void softResume() {
        BaseAdapter adapter = mAdapter;
        if (adapter != null) {
            adapter.onResume(getActivity());
        }
    }

    @Override
    public synchronized void softPause(O7AdInfo o7AdInfo) {
        // Two shown callbacks in a row pause the app only once. The flag is set even when no
        // callbacks are registered, so the next resume clears it.
        if (!mAppPaused) {
            mAppPaused = true;
            if (mSoftCallbacks != null) {
                mSoftCallbacks.softPause(o7AdInfo);
            }
        }
    }

    @Override
    public synchronized void softResume(O7AdInfo o7AdInfo) {
        if (mAppPaused) {
            mAppPaused = false;
            if (mSoftCallbacks != null) {
                mSoftCallbacks.softResume(o7AdInfo);
            }
        }
    }

    @Override
    public void onAdShownFail(O7AdType adType) {
        getLogger().debug("Ad show failed");
        softResume(null);
    }

    @Override
    public void onAdShown(O7AdapterInfo adapterInfo) {
        getLogger().debug("Ad shown: " + adapterInfo.getName());
        // Banners never pause the app; their close still calls softResume, which does nothing when
        // no pause is outstanding.
        if (getAdType() != O7AdType.BANNER) {
            softPause(new O7AdInfo(getAdType(), adapterInfo));
        }
    }

    @Override
    public void onAdClosed(O7AdapterInfo adapterInfo, boolean isRewarded) {
        getLogger().debug("Ad closed: " + adapterInfo.getName() + ", rewarded: " + isRewarded);
        softResume(new O7AdInfo(getAdType(), adapterInfo));
    }

    @Override
    public void onAdClicked(O7AdapterInfo adapterInfo) {
        getLogger().debug("Ad clicked: " + adapterInfo.getName());
    }
}
