/*
 * Binds the generic waterfall selector to floater configs and the FLOATER ad type, with a fixed
 * load timeout.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.FloaterConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

public class FloaterWaterfallAdSelector extends WaterfallAdSelector<FloaterConfig> {
    public FloaterWaterfallAdSelector(Handler uiHandler, Context context, AgeGateInfo ageGateInfo, BaseEventHandler eventHandler) {
        super(O7AdType.FLOATER, uiHandler, context, ageGateInfo, eventHandler);
    }

    /**
     * Always 0 regardless of the config; how 0 is treated is up to WaterfallAdSelector.
     */
    @Override
    protected long getTimeout(FloaterConfig config) {
        return 0;
    }
}
