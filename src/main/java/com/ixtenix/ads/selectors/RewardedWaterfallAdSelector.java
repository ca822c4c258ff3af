/*
 * Binds the generic waterfall selector to clip configs and the REWARDED ad type, supplying its
 * load timeout.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.ClipConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

public class RewardedWaterfallAdSelector extends WaterfallAdSelector<ClipConfig> {

    private static final String TAG = RewardedWaterfallAdSelector.class.getSimpleName();
    public RewardedWaterfallAdSelector(Handler uiHandler, Context context, AgeGateInfo ageGateInfo, BaseEventHandler eventHandler) {
        super(O7AdType.REWARDED, uiHandler, context, ageGateInfo, eventHandler);

    }

    /**
     * Taken directly from rewardedClipLoadTimeoutSeconds in the config's ad section, without a
     * default.
     */
    @Override
    protected long getTimeout(ClipConfig config) {
        return config.ad.rewardedClipLoadTimeoutSeconds;
    }

}
