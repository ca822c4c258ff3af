/*
 * Binds the generic waterfall selector to native-ad configs and the NATIVE_AD ad type, supplying
 * its load timeout.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.NativeAdsConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

public class NativeAdWaterfallAdSelector extends WaterfallAdSelector<NativeAdsConfig> {
    public NativeAdWaterfallAdSelector(Handler uiHandler, Context context, AgeGateInfo ageGateInfo, BaseEventHandler eventHandler) {
        super(O7AdType.NATIVE_AD, uiHandler, context, ageGateInfo, eventHandler);
    }

    /**
     * Native ads reuse the gameWallLoadTimeoutSeconds field, so changing that value affects this
     * selector too.
     */
    @Override
    protected long getTimeout(NativeAdsConfig config) {
        return config.ad.gameWallLoadTimeoutSeconds;
    }
}
