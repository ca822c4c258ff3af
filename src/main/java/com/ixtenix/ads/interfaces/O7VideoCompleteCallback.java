/*
 * Keeps the app's callback in a static field. Setting a new one replaces the previous one, and the
 * getter returns null until one has been set.
 */
package com.ixtenix.ads.interfaces;

/**
 * Told when a rewarded ad closes with its reward. One callback is registered for the app.
 */
public abstract class O7VideoCompleteCallback {

    private static O7VideoCompleteCallback sVideoCompleteCallback;

    public static O7VideoCompleteCallback getVideoCompleteCallback() {
        return sVideoCompleteCallback;
    }

    public static void setVideoCompleteCallback(O7VideoCompleteCallback callback) {
        sVideoCompleteCallback = callback;
    }

    public abstract void onVideoCompleted(O7AdapterInfo adapterInfo);
}
