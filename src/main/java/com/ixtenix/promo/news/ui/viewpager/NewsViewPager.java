/*
 * A ViewPager whose touch handling can be switched off and whose page-change animation can be
 * stretched or shortened. One flag gates swiping in both touch hooks. The first
 * setScrollDurationFactor call puts a private Scroller subclass into the pager through reflection.
 * Later calls only change the factor on that same scroller.
 */
package com.ixtenix.promo.news.ui.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * The news pager: swiping can be turned off, and page scrolls can be slowed by a factor.
 */
public class NewsViewPager extends ViewPager {

    private boolean swipable = true;
    private ScrollerCustomDuration scroller;

    public NewsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPagerSwipable(boolean swipable) {
        this.swipable = swipable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With swiping off the pager never intercepts, so child views still receive their touches;
        // with it on, the normal ViewPager decision applies.
        return swipable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipable && super.onTouchEvent(event);
    }

    /**
     * The pager's own scroller is swapped for one that stretches each scroll's duration.
     */
    public void setScrollDurationFactor(double factor) {
        // Reflection runs only until it succeeds. If a field is missing or can't be accessed, the
        // method returns without applying the factor, and the next call tries again.
        if (scroller == null) {
            try {
                Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
                scrollerField.setAccessible(true);
                Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
                interpolatorField.setAccessible(true);
                // Reusing the pager's own static interpolator changes only the timing of a scroll,
                // not its easing.
                scroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolatorField.get(null));
                scrollerField.set(this, scroller);
            } catch (Exception e) {
                return;
            }
        }
        scroller.factor = factor;
    }

    private static class ScrollerCustomDuration extends Scroller {

        double factor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration is scaled and truncated: 250 ms gives 500 with factor 2 and 75 with
            // factor 0.3, while the default factor 1 leaves it unchanged.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
