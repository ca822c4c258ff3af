/*
 * Three failure reasons, with OTHER covering anything besides no fill and timeout.
 */
package com.ixtenix.ads.interfaces;

/**
 * Why an ad load failed; logged as the reason of a load-failed event.
 */
public enum O7LoadStatus {
    NO_FILL,
    TIMEOUT,
    OTHER
}
