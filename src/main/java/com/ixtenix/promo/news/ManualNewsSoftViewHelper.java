/*
 * Shows and hides an overlay in the same way as the auto helper, and adds a non-classic mode:
 * showNonClassic records a placement ID and a flag and then shows the overlay, and hiding clears
 * the flag.
 */
package com.ixtenix.promo.news;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;

public abstract class ManualNewsSoftViewHelper
    extends
        AbstractSoftViewHelper {

    protected Activity main;

    private int includeID;

    /**
     * Set to true by showNonClassic and reset to false by hideInternal.
     */
    protected boolean nonClassicEnabled;
    /**
     * Kept after hiding; only the next showNonClassic call replaces it.
     */
    protected String placementId;

    public ManualNewsSoftViewHelper(Activity main, int includeID) {
        this.main = main;
        this.includeID = includeID;
    }

    @Override
    protected void showInternal() {
        ViewGroup topLevel = (ViewGroup) main.findViewById(includeID);
        if (null != topLevel) {
            topLevel.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes touches that reach the overlay, so they don't fall
                    // through to the views beneath.
                    return true;
                }
            });

            topLevel.setVisibility(ViewGroup.VISIBLE);
        }
    }

    @Override
    protected void hideInternal() {
        ViewGroup topLevel = (ViewGroup) main.findViewById(includeID);
        if (null != topLevel) {
            topLevel.setVisibility(ViewGroup.GONE);

            // Reset only when the view exists; if no view is found, the flag stays true.
            this.nonClassicEnabled = false;
        }
    }

    @Override
    protected boolean canShowInternal() {
        return true;
    }

    @Override
    protected void cancelInternal() {
    }

    @Override
    protected boolean onBackPressedInternal() {
        hideImpl();
        return true;
    }

    public abstract void hideImpl();

    public void showNonClassic(String plId) {
        // Both fields are set before show(), so the show path already sees them.
        this.nonClassicEnabled = true;
        this.placementId = plId;

        show();
    }
}
