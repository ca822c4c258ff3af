/*
 * Specializes the shared simple ad manager for native ads: it fixes the ad type to NATIVE_AD,
 * supplies the native config class and reads the game-wall provider list from that config. Showing
 * and closing go to the current adapter cast to NativeAdapter. An adapter found loaded while no
 * load is running is then dropped by a task posted to the manager's handler.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.ixtenix.ads.adapters.NativeAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.configuration.NativeAdsConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.s2s.utils.DeviceSizeProvider;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;

import java.util.List;
import java.util.Map;

public class NativeAdManager extends SimpleAdManager<NativeAdsConfig> {

    public NativeAdManager(Activity activity, ConfigurationParser configurationParser, AdSelector adSelector, AdProvidersRegistry providersRegistry,
                           Handler inHandler, Handler outHandler, DeviceSizeProvider deviceSizeProvider,
                           BaseEventHandler baseEventHandler, AdSummaryEventHandler adSummaryEventHandler) {
        // The ad type is fixed here, so this manager cannot be built for any other type.
        super(activity, configurationParser, adSelector, providersRegistry, inHandler, outHandler, O7AdType.NATIVE_AD,
                deviceSizeProvider, baseEventHandler, adSummaryEventHandler);
    }

    @Override
    public Class<NativeAdsConfig> getManagerConfigClass() {
        return NativeAdsConfig.class;
    }

    @Override
    public List<String> getGridProviderList() {
        return getManagerConfig().gameWallNativeAdProviderList;
    }

    /**
     * Native ads take no action on a soft pause or a soft resume.
     */
    @Override
    public void softPause(O7AdInfo o7AdInfo) {

    }

    @Override
    public void softResume(O7AdInfo o7AdInfo) {

    }

    @Override
    public boolean showNativeAd(final Activity activity, final Map<String, View> adContainerOverlays,
                                   final Map<String, Object> adsSpecificParams) {
        boolean isNativeAdShown = false;
        if (isLoaded()) {
            // The cast assumes this manager's loaded adapter is a NativeAdapter; any other adapter
            // type would throw ClassCastException.
            NativeAdapter nativeAdapter = (NativeAdapter) this.mAdapter;
            // This manager is passed as the third argument, and the adapter's boolean is returned
            // unchanged.
            isNativeAdShown = nativeAdapter.showNativeAd(activity, adContainerOverlays, this);

            return isNativeAdShown;
        }
        // Reached only when nothing is loaded; the failure is reported for this manager's ad type
        // and false is returned.
        onAdShownFail(getAdType());

        //drop the adapter if it is loaded while no load is in progress
        if (!mIsLoading && isLoaded()) {
            resetAdapter();
        }

        return isNativeAdShown;
    }

    @Override
    public void closeNativeAd() {
        if (isLoaded()) {
            NativeAdapter nativeAdapter = (NativeAdapter) this.mAdapter;

            nativeAdapter.closeNativeAd();
        }

        //drop the adapter if it is loaded while no load is in progress
        if (!mIsLoading && isLoaded()) {
            resetAdapter();
        }
    }

    private void resetAdapter() {
        // Posting defers the null assignment to the manager handler, so mAdapter is cleared only
        // when that queued task runs, not before this method returns.
        getManagerHandler().post(new Runnable() {
            @Override
            public void run() {
                getLogger().debug("resetAdapter() Resetting adapter");
                mAdapter = null;
            }
        });
    }

}
