// Stand-in for the ironSource mediation SDK (an ad service, not rebuilt here): only the members the
// project calls.
package com.ironsource.mediationsdk.logger;

public interface LogListener {
    void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel);
}
