/*
 * Implemented by the format managers; SimpleAdManager forwards both calls to its current adapter.
 */
package com.ixtenix.ads.interfaces;

/**
 * An ad format manager the app can pause and resume around a full-screen ad of its own.
 */
public interface O7Ad {
    void softPause();

    void softResume();
}
