/*
 * Each format has a fixed fingerprint number, from 0 for BANNER to 4 for FLOATER, set in its
 * constructor, so reordering the constants leaves the numbers unchanged.
 */
package com.ixtenix.ads.interfaces;

/**
 * The ad formats the library serves; each has its own manager, selector and provider list. The
 * fingerprint type is the format's number in an ad's fingerprint.
 */
public enum O7AdType {
    BANNER(0),
    INTERSTITIAL(1),
    REWARDED(2),
    NATIVE_AD(3),
    FLOATER(4);

    private final int fingerprintType;

    O7AdType(int fingerprintType) {
        this.fingerprintType = fingerprintType;
    }

    public int getFingerprintType() {
        return fingerprintType;
    }
}
