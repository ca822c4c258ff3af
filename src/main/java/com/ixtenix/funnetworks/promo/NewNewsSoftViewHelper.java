/*
 * Shows and hides one layout region, found by ID in the given activity, through the soft view
 * helper's internal hooks. Showing is always allowed, cancelling does nothing, and back presses go
 * to the subclass's hideImpl and count as handled.
 */
package com.ixtenix.funnetworks.promo;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;

public abstract class NewNewsSoftViewHelper extends AbstractSoftViewHelper {

    protected Activity main;
    private int includeID;

    public NewNewsSoftViewHelper(Activity main, int includeID) {
        this.main = main;
        this.includeID = includeID;
    }

    @Override
    protected void showInternal() {
        // The lookup repeats on every show and hide, and a missing view makes both calls do
        // nothing rather than fail.
        ViewGroup gridTopLevel = (ViewGroup) main.findViewById(includeID);

        if (gridTopLevel != null) {
            gridTopLevel.setOnTouchListener(new View.OnTouchListener() {

                // Consuming every touch here keeps taps on the region from reaching views
                // underneath it.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // always get the event
                    return true;
                }
            });
            gridTopLevel.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void hideInternal() {
        ViewGroup gridTopLevel = (ViewGroup) main.findViewById(includeID);
        if (gridTopLevel != null) {
            gridTopLevel.setVisibility(View.GONE);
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

    /**
     * Hides the view; called when back is pressed.
     */
    public abstract void hideImpl();
}
