package com.cybeto.sdk.common;

/**
 * An exception thrown if a tampered store is being read.
 */
public class TamperedStoreException  extends RuntimeException {
}
