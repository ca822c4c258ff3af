/*
 * Extends the base provider with full-page settings: click URL, end-card display,
 * close-on-completion and close-button delay.
 */
package com.ixtenix.ads.s2s.javascript.interfaces;

public interface S2SFullpageAdapterJSInfoProvider extends S2SBaseAdapterJSInfoProvider{

    void setClickUrl(String url);

    void showEndCard(String endCardSDK);

    void setCloseUponCompletion(boolean value);

    void setCloseButtonDelayedSeconds(int closeButtonDelaySeconds);

}
