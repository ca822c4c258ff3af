/*
 * Implemented by the app; FloaterEventHandler passes one to its parent handler.
 */
package com.ixtenix.ads.interfaces;

import com.ixtenix.ads.events.enums.O7EventType;

/**
 * Receives each ad event with its flattened [key, value, ...] parameters.
 */
public interface O7EventLogger {
    void logEvent(O7EventType eventType, String... params);
}
