/*
 * Gives every banner network one way of appearing on screen. The subclass loads a view in fetch
 * and exposes it through getView. show attaches that view to the activity's content frame, and
 * hide detaches it. Both go through removeFromParent, so the same view can be moved to another
 * activity or shown again without ending up with two parents. getWidth and getHeight rest on the
 * same tablet test, so a subclass that sizes its request with them always gets a matching pair,
 * either 728 by 90 or 320 by 50.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * Base of the banner adapters: the network's view (getView) is placed at the bottom centre of
 * the activity's content when shown, and taken away when hidden.
 */
public abstract class BannerAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    public BannerAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    /**
     * The loaded banner's view, null before a fetch.
     */
    public abstract View getView();

    /**
     * True for the large and extra-large screen size classes: the masked screenLayout value is
     * compared with SCREENLAYOUT_SIZE_LARGE, so small and normal screens fall below it.
     */
    protected boolean isTablet() {
        return (getApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The banner's width in dp: a leaderboard (728) on tablets, a phone banner (320) otherwise.
     */
    protected int getWidth() {
        return isTablet() ? 728 : 320;
    }

    /**
     * The banner's height in dp, 90 with the leaderboard and 50 with the phone banner.
     */
    protected int getHeight() {
        return isTablet() ? 90 : 50;
    }

    @Override
    public void show(Activity activity) {
        View view = getView();
        // With no fetched view, the failure is reported and nothing is added to the layout.
        if (view == null) {
            onAdShowFail();
            return;
        }
        // A View can have only one parent, and addView throws if it already has one. The view is
        // therefore detached first from wherever an earlier show placed it.
        removeFromParent(view);
        // android.R.id.content is the activity's root content container; the cast expects it to be
        // a FrameLayout.
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        onAdShowSuccess();
    }

    @Override
    public void hide() {
        View view = getView();
        if (view != null) {
            removeFromParent(view);
        }
    }

    private static void removeFromParent(View view) {
        // getParent may be null or a ViewParent that is not a ViewGroup; in both cases nothing is
        // removed.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
