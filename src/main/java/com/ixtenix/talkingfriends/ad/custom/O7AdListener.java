/*
 * Callbacks an ad view uses to report its outcome; onOk and onFailed pass the view, and onClick
 * passes nothing.
 */
package com.ixtenix.talkingfriends.ad.custom;

/**
 * What an O7AdView tells its provider: an ad is shown, loading failed, or the ad was clicked.
 */
public interface O7AdListener {
    void onOk(O7AdView adView);

    void onFailed(O7AdView adView, String msg, Exception e);

    void onClick();
}
