/*
 * Holds a fetch time, taken from the system clock in milliseconds when the object is built, and a
 * payload that this constructor always sets to 0.
 */
package com.ixtenix.ads.barcode;

/**
 * What an ad's fingerprint barcode carries besides the provider: when the ad was fetched and the
 * revenue figure (in cents) the app knows for it, none on the device.
 */
public class FingerprintPayload {
    public final long timestamp;
    public final int payload;

    public FingerprintPayload() {
        timestamp = System.currentTimeMillis();
        payload = 0;
    }
}
