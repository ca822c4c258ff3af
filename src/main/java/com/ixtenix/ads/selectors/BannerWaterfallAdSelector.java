/*
 * Binds the generic waterfall selector to banner configs and the BANNER ad type; the load timeout
 * is its only customisation.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

public class BannerWaterfallAdSelector extends WaterfallAdSelector<BannerConfig> {
    public BannerWaterfallAdSelector(Handler uiHandler, Context context, AgeGateInfo ageGateInfo, BaseEventHandler eventHandler) {
        super(O7AdType.BANNER, uiHandler, context, ageGateInfo, eventHandler);
    }

    /**
     * Read straight from the config's ad section with no default or clamping; a null config or ad
     * section throws.
     */
    @Override
    protected long getTimeout(BannerConfig config) {
        return config.ad.bannerLoadTimeoutSeconds;
    }
}
