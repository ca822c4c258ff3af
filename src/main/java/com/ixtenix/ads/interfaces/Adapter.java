/*
 * Adds to the adapter info what a network helper needs to load an ad: the logger, age gate info,
 * test and debug flags, and the placement id.
 */
package com.ixtenix.ads.interfaces;

import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.logging.O7AdsLogger;

/**
 * An ad network adapter as the network helpers (AdmobManager, ApplovinManager, ...) see it; T is
 * the adapter's grid parameter class.
 */
public interface Adapter<T> extends O7AdapterInfo {
    O7AdsLogger getLogger();

    AgeGateInfo getAgeGateInfo();

    boolean isTestMode();

    boolean isDebugMode();

    /**
     * The network's placement (unit) id the ad is loaded from.
     */
    String getPlacementId();
}
