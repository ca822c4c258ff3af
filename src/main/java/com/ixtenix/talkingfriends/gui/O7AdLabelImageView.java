/*
 * Image view whose measured height is forced to adHeight once that is positive; the width is
 * measured as usual.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The "ad" label beside the banner; it is as high as the banner (adHeight, in pixels) once that is
 * known.
 */
public class O7AdLabelImageView extends ImageView {

    public int adHeight;

    public O7AdLabelImageView(Context context) {
        super(context);
    }

    public O7AdLabelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 0, the default, leaves the parent's spec alone; adHeight 50 makes the height exactly 50
        // px, whatever the parent offered.
        if (adHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
