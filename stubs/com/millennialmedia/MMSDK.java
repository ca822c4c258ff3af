// Stand-in for the Millennial Media SDK (an ad service, not rebuilt here): only the members the
// project calls.
package com.millennialmedia;

import android.app.Activity;
import android.app.Application;

public final class MMSDK {

    /** Stand-in only: the error code every request fails with (null: loaded); 5 is no fill. */
    public static volatile Integer standInLoadError;

    private static boolean initialized;
    private static AppInfo appInfo;

    /**
     * Only sets a flag in this stub, unlike the SDK, which also sets itself up.
     */
    public static void initialize(Activity activity) {
        initialized = true;
    }

    public static void initialize(Application application) {
        initialized = true;
    }

    public static void setAppInfo(AppInfo info) throws MMException {
        if (!initialized) {
            throw new MMException("Millennial Media SDK not initialized");
        }
        appInfo = info;
    }

    static void checkInitialized() throws MMException {
        if (!initialized) {
            throw new MMException("Millennial Media SDK not initialized");
        }
    }
}
