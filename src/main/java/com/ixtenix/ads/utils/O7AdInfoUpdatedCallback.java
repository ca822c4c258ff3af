/*
 * Single-method callback whose statusUpdated takes no arguments and returns nothing.
 */
package com.ixtenix.ads.utils;

public interface O7AdInfoUpdatedCallback {
    void statusUpdated();
}
