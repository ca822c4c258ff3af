/*
 * RelativeLayout for the banner area that adds only calcLayout to the framework's layout
 * behaviour.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The banner area of the host's layout: the ad, its barcode and the ad label.
 */
public class O7AdContainer extends RelativeLayout {

    public O7AdContainer(Context context) {
        super(context);
    }

    public O7AdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Lays the children out again after the ad or its label changed size. */
    public void calcLayout() {
        // requestLayout has the children measured again at their new sizes, and invalidate redraws
        // the current frame.
        requestLayout();
        invalidate();
    }
}
