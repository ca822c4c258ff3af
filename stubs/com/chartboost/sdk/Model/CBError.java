// Stand-in for the Chartboost SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.chartboost.sdk.Model;

public final class CBError {
    public enum CBImpressionError { INTERNAL, NO_AD_FOUND, NETWORK_FAILURE }

    public enum CBClickError { URI_INVALID, URI_UNRECOGNIZED, INTERNAL }
}
