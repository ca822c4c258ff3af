/*
 * Asks the telephony system service for the network operator name and turns both a missing service
 * and a null name into an empty string.
 */
package com.ixtenix.ads.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The mobile carrier's name for ad events; empty when there is none (no SIM, Wi-Fi only).
 */
public class CarrierUtil {
    public static String getCarrier(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = manager == null ? null : manager.getNetworkOperatorName();
        return carrier == null ? "" : carrier;
    }
}
