// Stand-in for the Chartboost SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.chartboost.sdk.Libraries;

public class CBLogging {
    public enum Level { NONE, INTEGRATION, ALL }
}
