/*
 * A RelativeLayout that adds no behavior; the one-argument constructor passes a null attribute
 * set, as when the frame is built in code.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Simple frame layout for ad content.
 */
public class O7AdFrame extends RelativeLayout {
    
    private static final String TAG = O7AdFrame.class.getName();
    
    public O7AdFrame(Context context) {
        this(context, null);
    }
    
    public O7AdFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
