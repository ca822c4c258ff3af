/*
 * Declares a paired soft pause and soft resume callback.
 */
package com.ixtenix.ads.s2s.presenters.interfaces;

public interface SoftActionListener {

    void softPause();
    void softResume();

}
