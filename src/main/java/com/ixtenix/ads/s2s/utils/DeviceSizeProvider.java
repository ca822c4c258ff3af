/*
 * Supplies screen width and height in two variants, plus the DPI.
 */
package com.ixtenix.ads.s2s.utils;

public interface DeviceSizeProvider {
    int getScreenWidth();
    int getScreenHeight();
    int getScreenWidthLP();
    int getScreenHeightLP();
    float getDPI();
}
