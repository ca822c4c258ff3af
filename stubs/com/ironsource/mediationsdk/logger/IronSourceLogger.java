// Stand-in for the ironSource mediation SDK (an ad service, not rebuilt here): only the members the
// project calls.
package com.ironsource.mediationsdk.logger;

public abstract class IronSourceLogger {
    public enum IronSourceTag { API, ADAPTER_API, CALLBACK, ADAPTER_CALLBACK, NETWORK, INTERNAL, NATIVE }
}
