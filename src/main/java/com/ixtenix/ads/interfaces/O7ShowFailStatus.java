/*
 * Has a single reason, OTHER, so every show failure is reported the same way.
 */
package com.ixtenix.ads.interfaces;

/**
 * Why a loaded ad failed to show.
 */
public enum O7ShowFailStatus {
    OTHER
}
