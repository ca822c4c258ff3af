/*
 * Extends the base bridge for full-page ads; MRAIDPresenterImpl casts to it to read the end-card
 * impression trackers when presenting an end card.
 */
package com.ixtenix.ads.s2s.javascript.interfaces;

import com.ixtenix.ads.s2s.presenters.interfaces.VASTPresenter;

public interface S2SFullpageJSBridge extends S2SBaseJSBridge{

    String[] getEndcardImpressionTrackers();
    void setCurrentVASTPresenter(VASTPresenter vastPresenter);
    void exec(String method);
    void isVast(boolean isVast);
    String[] getEndcardClickTrackers();

}
