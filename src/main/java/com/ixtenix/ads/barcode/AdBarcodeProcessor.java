/*
 * Encodes an ad's country, revenue, time, bundle hash, provider hash and reserved value as seven
 * bit lists, one per field in that order, for the barcode painter to draw.
 */
package com.ixtenix.ads.barcode;

import java.util.ArrayList;
import java.util.List;

/**
 * The data bits of an ad's extended fingerprint barcode, 95 in all (with the painter's 6 check
 * bits, 101): the country (two letters, 5 bits each, 31 for anything else), the revenue in cents
 * (16 bits), the time in minutes since 1970 (32 bits), the app bundle hash (16 bits), the ad
 * provider (16 bits) and a reserved field (5 bits). Each field is its low bits, most significant
 * first.
 */
public class AdBarcodeProcessor {

    public static List<List<Boolean>> getEncodedData(String countryCode, int revenueInCents, long timeInMillis,
                                                     long bundleHash, int adProviderHash, int reserved) {
        List<List<Boolean>> data = new ArrayList<>();
        // A null code counts as empty, so both letters fall back to 31; upper-casing with a fixed
        // locale turns "us" into U=20 and S=18, drawn as 10100 and 10010.
        String cc = countryCode == null ? "" : countryCode.toUpperCase(java.util.Locale.US);
        data.add(bits(letter(cc, 0), 5));
        data.add(bits(letter(cc, 1), 5));
        data.add(bits(revenueInCents, 16));
        // Milliseconds become whole minutes, rounded down, so 90000 ms is 1 minute.
        data.add(bits(timeInMillis / 60000, 32));
        data.add(bits(bundleHash, 16));
        data.add(bits(adProviderHash, 16));
        data.add(bits(reserved, 5));
        return data;
    }

    private static int letter(String cc, int index) {
        // Anything outside A to Z, including a missing second letter, becomes 31, which is 11111
        // in 5 bits.
        if (index < cc.length() && cc.charAt(index) >= 'A' && cc.charAt(index) <= 'Z') {
            return cc.charAt(index) - 'A';
        }
        return 31;
    }

    static List<Boolean> bits(long value, int count) {
        List<Boolean> bits = new ArrayList<>(count);
        // Bits above count are dropped, so 70000 cents in 16 bits comes out as 4464.
        for (int i = count - 1; i >= 0; i--) {
            bits.add(((value >> i) & 1) == 1);
        }
        return bits;
    }
}
