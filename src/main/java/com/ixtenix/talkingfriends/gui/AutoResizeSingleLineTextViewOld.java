/*
 * Single-line TextView that shrinks its text size until the text fits the width left after
 * padding. A size change sets a flag, and the next layout pass, or any layout whose bounds
 * changed, binary-searches between the current size and a lower bound by measuring the text with a
 * copy of the view's paint, then applies the size that fit.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import junit.framework.Assert;

public class AutoResizeSingleLineTextViewOld extends TextView {

    private Paint mTestPaint;

    /**
     * Lower bound for both the usable width and the search; it keeps its default 0f unless
     * assigned.
     */
    private float MIN_WIDTH;
    /**
     * The search stops once the high and low sizes are within this many pixels.
     */
    private float THRESHOLD = 0.5f;
    private static int MAX_ITERATIONS = 30;

    private boolean needResize;

    public AutoResizeSingleLineTextViewOld(final Context context) {
        super(context);
    }

    public AutoResizeSingleLineTextViewOld(final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoResizeSingleLineTextViewOld(final Context context,
            final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {

        // Only records the change; the resize is done during the following onLayout.
        if (w != oldw || h != oldh) {
            needResize = true;
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {


        if (changed || needResize) {
            calculateTextSize(left, top, right, bottom);
        }

        // Passes bounds narrowed by the horizontal padding to the superclass.
        super.onLayout(changed, left + getPaddingLeft(), top, right - getPaddingRight(), bottom);

    }

    private void calculateTextSize(final int left, final int top, final int right, final int bottom) {
        needResize = false;
        final float width = right - left - (getPaddingLeft() + getPaddingRight());
        if (width < MIN_WIDTH) {
            return;
        }

        // getTextSize is in pixels, so the whole search runs in pixel sizes.
        float high = getTextSize();
        float low = MIN_WIDTH;

        // Initialize values
        mTestPaint = new Paint();
        // A copy of the view's paint keeps the typeface and other settings for measuring without
        // changing the text on screen.
        mTestPaint.set(this.getPaint());

        // Keeps the current size when the text already fits at it.
        mTestPaint.setTextSize(high);
        // Text that already fits keeps its size, so the view only ever shrinks text, never
        // enlarges it.
        if (mTestPaint.measureText(this.getText().toString()) < width) {
            return;
        }

        float currentTextWidth;
        float currentTextSizeSp;
        int iterations = 0;

        // binary search for the largest text size that fits the width
        while ((high - low) > THRESHOLD && iterations < MAX_ITERATIONS) {
            iterations++;
            currentTextSizeSp = (high + low) / 2;
            mTestPaint.setTextSize(currentTextSizeSp);
            currentTextWidth = mTestPaint.measureText(this.getText().toString());
            // High stays at a size measured too wide and low at one that fit, e.g. width 100 with
            // high 40 and low 0: size 20 measures 120 so high becomes 20, then size 10 measures 60
            // so low becomes 10.
            if (currentTextWidth >= width) {
                high = currentTextSizeSp;
            } else {
                low = currentTextSizeSp;
            }
        }

        if ((high - low) <= THRESHOLD && iterations >= MAX_ITERATIONS) {
            Assert.fail("Text resizing failed in : " + MAX_ITERATIONS +
                " iterations");
        }

        // Applies low in pixels, the size that last fit or the lower bound, so it is not scaled
        // again as sp.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, low);

    }
}
