/*
 * Shows and hides a news overlay by toggling the visibility of a view found by ID in the activity;
 * subclasses supply hideImpl, which handles the back press.
 */
package com.ixtenix.promo.news;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;

public abstract class AutoNewsSoftViewHelper
    extends
        AbstractSoftViewHelper {

    protected Activity main;

    private int includeID;

    public AutoNewsSoftViewHelper(Activity main, int includeID) {
        this.main = main;
        this.includeID = includeID;
    }

    @Override
    protected void showInternal() {
        // The view is looked up on every call rather than cached; if the activity has no view with
        // this ID, showing silently does nothing.
        ViewGroup topLevel = (ViewGroup) main.findViewById(includeID);
        if (topLevel != null) {
            topLevel.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming every touch that reaches the overlay keeps it from passing through
                    // to the views underneath.
                    return true;
                }
            });
            topLevel.setVisibility(ViewGroup.VISIBLE);
        }
    }

    @Override
    protected void hideInternal() {
        ViewGroup topLevel = (ViewGroup) main.findViewById(includeID);
        if (topLevel != null) {
            topLevel.setVisibility(ViewGroup.GONE);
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
        // Back is delegated to the subclass and is always reported as consumed by returning true.
        hideImpl();
        return true;
    }

    public abstract void hideImpl();
}
