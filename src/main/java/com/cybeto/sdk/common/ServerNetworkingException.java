package com.cybeto.sdk.common;

/**
 * An exception thrown when an error occurs while communicating with back end.
 */
public class ServerNetworkingException extends Exception {

    /**
     * Constructs a new {@code ServerNetworkingException} exception with the
     * current stack trace and the specified cause.
     *
     * @param throwable the cause of this exception.
     */
    public ServerNetworkingException(final Throwable throwable) {
        // The cause is kept so the networking failure beneath stays in the stack trace.
        super(throwable);
    }
}
