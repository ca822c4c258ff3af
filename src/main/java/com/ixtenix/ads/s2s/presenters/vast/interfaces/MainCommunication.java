/*
 * Declares what the other side of a VAST view can query and request: the player, close and reward
 * flags, click URL, payload, fingerprint and timestamp, plus running JS and registering a
 * VASTCommunication target.
 */
package com.ixtenix.ads.s2s.presenters.vast.interfaces;

import o7.org.nexage.sourcekit.vast.VASTPlayer;

public interface MainCommunication {
    VASTPlayer getVastPlayer();
    boolean closeUponCompletion();
    boolean isRewarded();
    boolean getUseExtendedBarcode();
    String getClickUrl();
    int getPayload();
    void registerTarget(VASTCommunication target);
    void execJS(String js);
    int getFingerprint();
    long getTimestamp();
    void runEndCardDelayedClosingRoutine();
}
