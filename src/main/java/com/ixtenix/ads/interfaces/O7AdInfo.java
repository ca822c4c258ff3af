/*
 * Immutable pair of ad format and adapter, built by SimpleAdManager when an ad is shown or closed.
 */
package com.ixtenix.ads.interfaces;

/**
 * Which ad (type and adapter) a soft pause or resume is about.
 */
public class O7AdInfo {
    public final O7AdType adType;
    public final O7AdapterInfo adapterInfo;

    public O7AdInfo(O7AdType adType, O7AdapterInfo adapterInfo) {
        this.adType = adType;
        this.adapterInfo = adapterInfo;
    }
}
