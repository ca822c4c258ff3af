// Stand-in for the InMobi SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.inmobi.ads;

public final class InMobiAdRequestStatus {

    public enum StatusCode { NO_ERROR, NO_FILL, INTERNAL_ERROR, NETWORK_UNREACHABLE }

    private final StatusCode statusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        // Just the code's name here, not InMobi's wording.
        return statusCode.toString();
    }
}
