package com.ixtenix.ads.configuration;

import org.codehaus.jackson.annotate.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner waterfall: the providers in the order they are tried, and how long each may load.
 */
public class BannerConfig extends BaseConfig {
    public List<String> adProviderPriority = new ArrayList<>();
    public Ad ad = new Ad();

    public static class Ad extends BaseConfig.Ad {
        @JsonProperty("bLTS")
        public int bannerLoadTimeoutSeconds = 10;
    }
}
