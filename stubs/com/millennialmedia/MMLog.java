// Stand-in for the Millennial Media SDK (an ad service, not rebuilt here): only the members the
// project calls.
package com.millennialmedia;

public class MMLog {
    /**
     * The level is ignored in this stub, unlike the SDK, which sets its log detail.
     */
    public static void setLogLevel(int level) {
    }
}
