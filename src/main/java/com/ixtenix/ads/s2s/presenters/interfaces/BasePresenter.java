/*
 * Declares loading and showing an ad for an activity, plus a failure hook.
 */
package com.ixtenix.ads.s2s.presenters.interfaces;

import android.app.Activity;

public interface BasePresenter {

    boolean loadAd(Activity activity);
    boolean showAd(Activity activity);
    void fail();

}
