package com.ixtenix.funnetworks.exceptions;

/**
 * Exception thrown by a watch-dog thread in case of an ANR in the main (UI) thread.
 *
 */
public class ANRException extends IllegalStateException {

    /**
     * Custom exception to be thrown from ANR watch-dog thread.
     *
     * @param detailMessage
     */
    public ANRException(final String detailMessage) {
        // Extends IllegalStateException, so any handler catching that type also catches an ANR
        // report.
        super(detailMessage);
    }

}
