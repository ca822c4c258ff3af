/*
 * Reports why an offer did not start, with the click URL, the status code and the reason when a
 * URL was involved.
 */
package com.cybeto.sdk.publisher;

/**
 * An offer could not be started; when its click URL failed, with the URL, the HTTP status and why.
 */
public class AppOfferStartException extends Exception {

    public final String reason;
    public final int errorCode;
    public final String clickUrl;

    public AppOfferStartException(String message) {
        // For failures without a click URL: reason repeats the message, errorCode is 0 and
        // clickUrl is empty rather than null.
        this(message, message, 0, "");
    }

    public AppOfferStartException(String message, String reason, int errorCode, String clickUrl) {
        super(message);
        this.reason = reason;
        this.errorCode = errorCode;
        this.clickUrl = clickUrl;
    }
}
