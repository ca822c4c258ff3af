/*
 * Turns a view's raw touch stream into at most one press, then one release or cancel, calling the
 * three methods the subclass supplies. The only state kept between events is the id of the chosen
 * pointer.
 */
package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

/**
 * Like DefaultOnActionTouchListener, but follows whichever finger pressed first, so a button
 * works while other fingers touch the screen.
 */
public abstract class MultiTouchOnActionTouchListener implements OnActionTouchListener, View.OnTouchListener {

    /**
     * -1 means no pointer is tracked; any other value is the id of the pointer that pressed.
     */
    private int pointerId = -1;

    public boolean onTouch(View v, MotionEvent event) {
        int actionCode = event.getActionMasked();
        int index = event.getActionIndex();

        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger going down while one is tracked is consumed but starts no new
                // press.
                if (pointerId == -1) {
                    pointerId = event.getPointerId(index);
                    onPress(v, event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger other than the tracked one leaves the press alive.
                if (pointerId != -1 && event.getPointerId(index) == pointerId) {
                    pointerId = -1;
                    onRelease(v, event);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (pointerId != -1) {
                    pointerId = -1;
                    onCancel(v, event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                int i = pointerId == -1 ? -1 : event.findPointerIndex(pointerId);
                if (i >= 0) {
                    float x = event.getX(i);
                    float y = event.getY(i);
                    // Moving outside the view's bounds cancels, and the tracked id is cleared. A
                    // later lift of that finger therefore gives no release.
                    if (x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
                        pointerId = -1;
                        onCancel(v, event);
                    }
                }
                return true;
            default:
                return false;
        }
    }
}
