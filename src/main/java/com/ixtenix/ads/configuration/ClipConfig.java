/*
 * The field ad here and BaseConfig's ad must be one rewarded Ad object, whose clip load timeout
 * defaults to 20 seconds.
 */
package com.ixtenix.ads.configuration;

import org.codehaus.jackson.annotate.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewarded waterfall: the providers in the order they are tried, and how long each may load.
 */
public class ClipConfig extends BaseConfig {
    public List<String> adRewardsProviders = new ArrayList<>();
    public Ad ad = new Ad();

    {
        // Runs after the field initializer above and replaces BaseConfig's default Ad, because the
        // ad field here hides the inherited one.
        super.ad = ad;
    }

    /**
     * Keeps BaseConfig's view of the ad settings, which the S2S presenters read, the same object.
     */
    public void setAd(Ad ad) {
        this.ad = ad;
        super.ad = ad;
    }

    public static class Ad extends BaseConfig.Ad {
        @JsonProperty("rCLTS")
        public int rewardedClipLoadTimeoutSeconds = 20;
    }
}
