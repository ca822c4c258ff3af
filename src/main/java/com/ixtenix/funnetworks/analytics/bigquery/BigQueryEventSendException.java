/*
 * Unchecked exception that only wraps a cause, adding no message.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

public class BigQueryEventSendException extends RuntimeException {

    public BigQueryEventSendException(Throwable cause) {
        super(cause);
    }

}
