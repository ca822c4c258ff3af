/*
 * In MultiTouchOnActionTouchListener each press is followed by exactly one of the other two calls,
 * never both.
 */
package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch as a button sees it: pressed, then released on it or cancelled.
 */
public interface OnActionTouchListener {

    void onPress(View v, MotionEvent event);

    void onRelease(View v, MotionEvent event);

    void onCancel(View v, MotionEvent event);
}
