/*
 * Adds a hold-time rule on top of the button feedback. After onPress a background thread waits
 * minPressedMs and, if the button is still held, reports onMaturePress on the view's UI thread and
 * removes the dimming. Releasing earlier interrupts the wait and reports onPrematureRelease, while
 * a cancel only interrupts it.
 */
package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a press only after the button has been held for at least {@code minPressedMs}.
 */
public abstract class DelayedButtonOnActionTouchListener extends ButtonOnActionTouchListener {
    private final long minPressedMs;

    private long pressedStartMillis;
    private boolean released;
    private Thread waitThread;

    public DelayedButtonOnActionTouchListener(long minPressedMs) {
        this.minPressedMs = minPressedMs;
    }

    public void onPress(final View v, MotionEvent event) {
        super.onPress(v, event);

        pressedStartMillis = System.currentTimeMillis();
        released = false;
        Runnable reportButtonRunnable = new Runnable() {
            public void run() {
                try {
                    // When interrupted, only the dimming is removed, posted to the UI thread
                    // because views must be changed there.
                    Thread.sleep(minPressedMs);
                } catch (InterruptedException e) {
                    v.post(new Runnable() {
                        public void run() {
                            removeColorFilter(v);
                        }
                    });
                    return;
                }

                // released is set by onRelease and onCancel; if neither ran during the wait, the
                // press counts as mature.
                if (!released) {
                    v.post(new Runnable() {
                        public void run() {
                            onMaturePress(v);
                            removeColorFilter(v);
                        }
                    });
                }
            }
        };

        waitThread = new Thread(reportButtonRunnable);
        waitThread.start();
    }

    public void onRelease(View pressedButton, MotionEvent event) {
        super.onRelease(pressedButton, event);
        released = true;
        // Example: with minPressedMs 500, a press at 1000 ms and a release at 1300 give 1500 >
        // 1300, so it is premature; a release at 1600 reports nothing here.
        if (pressedStartMillis + minPressedMs > System.currentTimeMillis()) {
            if (waitThread != null) {
                waitThread.interrupt();
            }

            onPrematureRelease(pressedButton);
        }
    }

    @Override
    public void onCancel(View v, MotionEvent event) {
        super.onCancel(v, event);
        released = true;
        // A cancel never reports a premature release; it only stops a pending mature report.
        if (waitThread != null) {
            waitThread.interrupt();
        }
    }

    public abstract void onMaturePress(View v);

    public abstract void onPrematureRelease(View v);
}
