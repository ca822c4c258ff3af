/*
 * Extends the base presenter with cleanup and access to the VASTCommunication interface it
 * exposes.
 */
package com.ixtenix.ads.s2s.presenters.interfaces;

import com.ixtenix.ads.s2s.presenters.vast.interfaces.VASTCommunication;

public interface VASTPresenter extends BasePresenter {

    void cleanUp();
    VASTCommunication getVASTCommunicationInterface();

}
