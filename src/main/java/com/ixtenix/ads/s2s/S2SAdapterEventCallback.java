package com.ixtenix.ads.s2s;

import com.ixtenix.ads.interfaces.O7LoadStatus;

/**
 * Provides a way for S2S adapters to call their adapter's appropriate methods through this object.
 */

public interface S2SAdapterEventCallback {
    /**
     * Callback method for when the ad has loaded.
     */
    void adLoaded();

    /**
     * Callback method for when the the ad has failed.
     * @param reason - text message.
     * @param status - ad loading status.
     */
    void adLoadFailed(final String reason, final O7LoadStatus status);

    /**
     * Callback method for when the ad has shown.
     */
    void adShown();

    /**
     * Callback method for when the ad is clicked.
     */
    void adClicked();

    /**
     * Callback method for when the ad has closed.
     */
    void adClosed(final boolean rewarded);

    /**
     * Callback method for when the ad has failed to show.
     * @param reason - text message.
     */
    void adShowFailed(final String reason);

    /**
     * Gives the timeout flag.
     * @return True if timeout has already been called.
     */
    boolean isTimeoutCalled();
}
