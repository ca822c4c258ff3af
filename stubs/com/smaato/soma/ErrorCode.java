// Stand-in for the Smaato SOMA SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.smaato.soma;

public enum ErrorCode { NO_ERROR, NO_AD_AVAILABLE, NETWORK_ERROR, UNKNOWN_ERROR }
