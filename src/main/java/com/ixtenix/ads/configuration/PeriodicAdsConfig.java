/*
 * Provider lists and ip that ConfigurationParser.getConfig copies over the matching fields of
 * banner, interstitial and clip configs.
 */
package com.ixtenix.ads.configuration;

import java.util.ArrayList;
import java.util.List;

public class PeriodicAdsConfig {
    public List<String> adProviderPriority = new ArrayList<>();
    public List<String> adRewardsProviders = new ArrayList<>();
    public List<String> fullPageAdProviders = new ArrayList<>();
    public String ip;
}
