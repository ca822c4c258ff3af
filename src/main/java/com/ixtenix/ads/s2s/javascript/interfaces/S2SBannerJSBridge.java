/*
 * Adds the ad width and height that MRAIDPresenterImpl reads, in dp, to lay out banner views.
 */
package com.ixtenix.ads.s2s.javascript.interfaces;

public interface S2SBannerJSBridge extends S2SBaseJSBridge {
    int adWidth();

    int adHeight();
}
