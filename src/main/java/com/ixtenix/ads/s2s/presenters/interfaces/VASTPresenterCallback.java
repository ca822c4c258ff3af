/*
 * Stores and fetches a VASTPresenter and triggers the end-card delayed closing routine.
 */
package com.ixtenix.ads.s2s.presenters.interfaces;

public interface VASTPresenterCallback {

    void storePresenter(VASTPresenter presenter);
    VASTPresenter fetchPresenter();
    void runEndCardDelayedClosingRoutine();

}
