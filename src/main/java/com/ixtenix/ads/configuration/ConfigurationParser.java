/*
 * Loads an ad configuration object of a requested class from the stored JSON response. When a
 * periodic-ads configuration is available, it replaces the provider settings in that object with
 * the periodic ones.
 */
package com.ixtenix.ads.configuration;

import android.content.Context;
import android.support.annotation.Nullable;

import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;

public class ConfigurationParser {
    private static final String TAG = ConfigurationParser.class.getSimpleName();
    private final Context mApplicationContext;
    private final O7AdsLogger mLogger;

    public ConfigurationParser(Context applicationContext) {
        this.mApplicationContext = applicationContext;
        this.mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);
    }

    /**
     * Returns null when reading the JSON throws IOException. Otherwise ip is taken from the
     * periodic config for any class, while the provider list is swapped only when configClass is
     * exactly BannerConfig, InterstitialConfig or ClipConfig; the == test does not match
     * subclasses.
     */
    @Nullable
    public <T extends BaseConfig> T getConfig(Class<T> configClass) {
        T config = null;

        try {
            config = Util.JSONToObj(mApplicationContext, "jsonResponse", configClass);
            PeriodicAdsConfig periodicAds = com.ixtenix.ads.utils.Util.usePeriodicAdsOverGridAds(mApplicationContext, PeriodicAdsConfig.class);
            if (periodicAds != null) {
                config.ip = periodicAds.ip;
                if (BannerConfig.class == configClass) {
                    ((BannerConfig)config).adProviderPriority = periodicAds.adProviderPriority;
                } else if (InterstitialConfig.class == configClass) {
                    ((InterstitialConfig)config).fullPageAdProviders = periodicAds.fullPageAdProviders;
                } else if (ClipConfig.class == configClass) {
                    ((ClipConfig)config).adRewardsProviders = periodicAds.adRewardsProviders;
                }
            }
        } catch (IOException e) {
            // The failure is only logged, so callers get a null result instead of an exception.
            mLogger.error(TAG, "Error occurred whilst trying to get grid JSON.", e);
            e.printStackTrace();
        }
        return config;
    }

}
