/*
 * Declares controls invoked on a VAST view: replay and mute buttons, close button, click, closing,
 * blanking, and its Context.
 */
package com.ixtenix.ads.s2s.presenters.vast.interfaces;

import android.content.Context;

public interface VASTCommunication {
    void disableReplayButton();
    void enableReplayButton();
    void disableMuteButton();
    void enableMuteButton();
    void enableCloseButton();
    void enableClick();
    void close();
    void makeBlank();
    Context getContext();
}
