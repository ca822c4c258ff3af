/*
 * setConfig in DefaultAdvertiser calls it only when the enabled flag actually flips.
 */
package com.cybeto.sdk.common;

/**
 * Told when the backend's configuration enables or disables the advertiser or publisher.
 */
public interface OnEnableChangeListener {

    void onEnableChange(boolean enabled);
}
