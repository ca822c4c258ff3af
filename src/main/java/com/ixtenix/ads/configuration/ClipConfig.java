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

    public static class Ad extends BaseConfig.Ad {
        @JsonProperty("rCLTS")
        public int rewardedClipLoadTimeoutSeconds = 20;
    }
}
