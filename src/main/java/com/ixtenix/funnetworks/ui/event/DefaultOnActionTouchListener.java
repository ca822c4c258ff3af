/*
 * Turns raw touch events on a view into onPress, onRelease and onCancel calls, with at most one
 * release or cancel after each press. The finished flag records whether the current gesture has
 * already ended.
 */
package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

/**
 * Implementations should only override methods from {@link OnActionTouchListener}
 */
public abstract class DefaultOnActionTouchListener implements OnActionTouchListener, View.OnTouchListener {
    private boolean finished = false;

    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        // Get the x,y position
        float evx = event.getX();
        float evy = event.getY();
        int w = v.getWidth();
        int h = v.getHeight();

        // Bounds are in view coordinates: for a 100x50 view, x = 120 or y = -3 counts as outside.
        boolean inside = evx >= 0 && evy >= 0 && evx < w && evy < h;

        // Events are acted on only while the pointer at index 0 has id 0, that is, the first
        // finger of the gesture is still the primary one.
        boolean isFirst = event.getPointerId(0) == 0;
        if (isFirst) {
            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                    finished = false;
                    onPress(v, event);
                    return true;
                case MotionEvent.ACTION_UP:
                    // Skips the release when a cancel already ended the gesture.
                    if (finished) return true;
                    finished = true;
                    onRelease(v, event);
                    return true;
                // A second finger landing cancels the press just like a system cancel.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_CANCEL:
                    finished = true;
                    onCancel(v, event);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Dragging out of the view cancels once; later moves and the final ACTION_UP
                    // are then ignored.
                    if (!finished && !inside) {
                        finished = true;
                        onCancel(v, event);
                    }
                    break;
            }
        }

        // Moves and unhandled events are consumed only while the touch lies inside the view.
        return inside;
    }

}
