/*
 * A TextView that scales itself down to a resource-defined percentage while a finger is down. It
 * restores full size when the gesture ends or is cancelled, and still hands every event to
 * TextView.
 */
package com.cybeto.gamewall.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cybeto.gamewall.R;

public class Bee7TextView extends TextView {

    /**
     * Set from bee7_touch_effect_scale_percent by every constructor; a value of 80 would scale the
     * view to 80/100f = 0.8.
     */
    private int scaleFactor;

    public Bee7TextView(Context context) {
        super(context);
        scaleFactor = getResources().getInteger(R.integer.bee7_touch_effect_scale_percent);
    }

    public Bee7TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleFactor = getResources().getInteger(R.integer.bee7_touch_effect_scale_percent);
    }

    public Bee7TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleFactor = getResources().getInteger(R.integer.bee7_touch_effect_scale_percent);
    }

    /**
     * Scales the view down while it is touched; false always restores the scale to 1.
     */
    public void applyTouchScale(boolean isTouched) {
        if (isTouched) {
            // Dividing by 100f keeps the result fractional; with integer division a percentage
            // under 100 would give 0.
            setScaleX(scaleFactor/100f);
            setScaleY(scaleFactor/100f);
            invalidate();
        } else {
            setScaleX(1);
            setScaleY(1);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent){
        // Only down, up and cancel touch the scale; moves keep whatever scale is current.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            applyTouchScale(true);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            applyTouchScale(false);
        }
        // The result comes from TextView, so the scaling never decides whether the event is
        // consumed.
        return super.onTouchEvent(motionEvent);
    }
}
