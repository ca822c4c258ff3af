/*
 * Starts the ironSource SDK only once per process, whichever Supersonic adapter is set up first.
 * The flag is set under the class lock before init is called.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.LogListener;

/**
 * The ironSource (Supersonic) SDK shared by the Supersonic adapters: initialised once with the
 * app key; in debug mode the adapter that starts it gets the SDK's log.
 */
public class SupersonicManager {

    private static boolean sInitialised;

    static synchronized void init(BaseAdapter adapter, Activity activity, String appKey) {
        if (!sInitialised) {
            sInitialised = true;
            // Only an adapter that also implements LogListener can receive the log; any other
            // adapter starts the SDK without one.
            if (adapter.isDebugMode() && adapter instanceof LogListener) {
                IronSource.setLogListener((LogListener) adapter);
            }
            IronSource.init(activity, appKey);
        }
    }
}
