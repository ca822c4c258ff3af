/*
 * Binds the generic waterfall selector to interstitial configs and the INTERSTITIAL ad type,
 * supplying its load timeout.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

public class NonRewardedWaterfallAdSelector extends WaterfallAdSelector<InterstitialConfig> {
    public NonRewardedWaterfallAdSelector(Handler uiHandler, Context context, AgeGateInfo ageGateInfo, BaseEventHandler eventHandler) {
       super(O7AdType.INTERSTITIAL, uiHandler, context, ageGateInfo, eventHandler);
    }

    /**
     * Taken directly from interstitialLoadTimeoutSeconds in the config's ad section, without a
     * default.
     */
    @Override
    protected long getTimeout(InterstitialConfig config) {
        return config.ad.interstitialLoadTimeoutSeconds;
    }
}
