/*
 * Native ad settings in which the short JSON keys gWAPs and gWLTS map to the provider list and the
 * nested load timeout, which defaults to 15 seconds.
 */
package com.ixtenix.ads.configuration;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class NativeAdsConfig extends BaseConfig{
    @JsonProperty("gWAPs")
    public List<String> gameWallNativeAdProviderList = new ArrayList<>();
    public Ad ad = new Ad();

    public static class Ad {
        @JsonProperty("gWLTS")
        public int gameWallLoadTimeoutSeconds = 15;
    }
}
