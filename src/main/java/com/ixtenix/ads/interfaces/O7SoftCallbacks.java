/*
 * SimpleAdManager calls these at most once per pause and resume pair, guarded by its own paused
 * flag.
 */
package com.ixtenix.ads.interfaces;

/**
 * The app's answer to an ad covering it: softPause when a full-screen ad opens, softResume when
 * it closes. o7AdInfo may be null (floaters pass none).
 */
public interface O7SoftCallbacks {
    void softPause(O7AdInfo o7AdInfo);

    void softResume(O7AdInfo o7AdInfo);
}
