/*
 * Extends the base presenter with access to its View and an end-card closing routine.
 */
package com.ixtenix.ads.s2s.presenters.interfaces;

import android.view.View;

public interface MRAIDPresenter extends BasePresenter {
    View getView();
    void runDelayedEndCardClosingRoutine();
}
