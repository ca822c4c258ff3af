package com.ixtenix.ads.s2s;

/**
 * Container for possible types of server to server data fetches.
 */
public enum O7S2SAdType {
    /**
     * Banner ad type.
     */
    BANNER(0),
    /**
     * Interstitial ad type.
     */
    INTERSTITIAL(1),
    /**
     * VIDEO_INTERSTITIAL ad type.
     */
    VIDEO_INTERSTITIAL(2),
    /**
     * VIDEO_REWARDED ad type.
     */
    VIDEO_REWARDED(3),
    /**
     * VPAID_INTERSTITIAL ad type.
     */
    VPAID_INTERSTITIAL(4),
    /**
     * VPAID_REWARDED ad type.
     */
    VPAID_REWARDED(5),
    /**
     * INTERSTITIAL_REWARDED ad type.
     */
    INTERSTITIAL_REWARDED(6);

    /**
     * Gives the S2S ad type.
     * @return The S2S ad type.
     */
    public int getS2SAdType() {
        // This is the number passed to server-to-server requests, not ordinal(); keep each
        // constant's value fixed even if the order changes.
        return adType;
    }

    private final int adType;

    O7S2SAdType(int adType) {
        this.adType = adType;
    }
}
