/*
 * Reads the last-shown time from its own private preferences file under a fixed key. That file and
 * key must match wherever the time is stored.
 */
package com.ixtenix.funnetworks.o7interstitial;

import android.content.Context;

/**
 * The app's own (house) interstitial: when it was last shown, for the time between full-page ads.
 */
public class O7InterstitialViewHelper {

    private static final String PREFS = "o7interstitial";
    private static final String LAST_AD_SHOWN = "lastAdShown";

    /** When the house interstitial was last shown (ms), 0 if never. */
    public static long getLastAdShown(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(LAST_AD_SHOWN, 0L);
    }
}
