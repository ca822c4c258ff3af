/*
 * Copies the S2S template URL list out of an ad config, choosing the config class by ad type.
 */
package com.ixtenix.ads.utils;

import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.configuration.ClipConfig;
import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.interfaces.O7AdType;

import java.util.ArrayList;
import java.util.List;

@Workaround
public class S2STemplateUrlsRetrieverWorkaround {
    public static List<String> getTemplateNames(BaseConfig baseConfig, O7AdType adType) {
        List<String> output = null;
        // The config is cast to the class that matches the ad type, so a mismatched pair throws
        // ClassCastException; any other ad type returns null.
        switch (adType) {
            case BANNER:
                // A new ArrayList is returned, so callers may change it without touching the list
                // held by the config.
                output = new ArrayList<>(((BannerConfig) baseConfig).ad.s2sTemplateURLs);
                break;
            case INTERSTITIAL:
                output = new ArrayList<>(((InterstitialConfig) baseConfig).ad.s2sTemplateURLs);
                break;
            case REWARDED:
                output = new ArrayList<>(((ClipConfig) baseConfig).ad.s2sTemplateURLs);
                break;
        }
        return output;
    }

}
