/*
 * Hosts ad views in a full-screen, non-cancelable dialog whose only content is a frame layout that
 * fills it. Views enter and leave through addView and removeView, and removing any view from that
 * layout dismisses the dialog and tells the DialogCallback to drop its reference. Closing, whether
 * by the back key or close(), does not dismiss directly but hands the frame layout to the
 * callback. show() copies the owning activity's system UI visibility onto the dialog before
 * display, so the context must be an Activity.
 */
package com.ixtenix.ads.premiums;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ixtenix.ads.premiums.listeners.DialogCallback;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;

public class FloaterDialog extends Dialog {

    private O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(getClass()
            .getSimpleName());

    private Activity main;
    private FloaterFrameLayout frameLayout;
    private DialogCallback dialogCallback;

    FloaterDialog(Context context, int theme, DialogCallback dialogCallback) {
        // A theme of 0 falls back to the translucent, no-title, full-screen platform theme; any
        // other value is used as given.
        super(context, theme == 0 ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : theme);

        this.dialogCallback = dialogCallback;
        // The cast throws ClassCastException unless the context is an Activity, whose decor view
        // show() later reads.
        main = (Activity)context;

        frameLayout = new FloaterFrameLayout(getContext());

        setContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Neither the back key nor an outside touch cancels the dialog; back is routed through the
        // overridden onBackPressed instead.
        setCancelable(false);
        // Disable search button while the dialog is showing,
        // so it won't pop up search user interface.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Only the first search key event, with repeat count 0, is consumed; repeats and
                // all other keys get normal handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0;
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    void addView(View v) {
        frameLayout.addView(v);
    }

    void removeView(View v) {
        frameLayout.removeView(v);
    }

    @Override
    public void show() {
        // Show without focus first so the system UI visibility of the activity can be copied
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        getWindow().getDecorView().setSystemUiVisibility(
                main.getWindow().getDecorView().getSystemUiVisibility());
        super.show();
        // Focus is restored right after showing so the dialog can receive key events such as back.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    // Support HW back within dialog
    @Override
    public void onBackPressed() {
        close();
    }

    void close() {
        // The callback decides how to close; the dialog itself is dismissed only when a view is
        // removed from the frame layout.
        dialogCallback.close(this.frameLayout);
    }

    private class FloaterFrameLayout extends FrameLayout {

        FloaterFrameLayout(Context context) {
            super(context);
        }

        @Override
        public void addView(View v) {
            super.addView(v);
            mLogger.debug("==1190==", "addView = " + v);
        }

        @Override
        public void removeView(View v) {
            super.removeView(v);
            mLogger.debug("==1190==", "removeView = " + v);

            // Any removal, not just of the last child, dismisses the dialog and clears the owner's
            // reference to it.
            dismiss();
            dialogCallback.removeDialogReference();
        }
    }
}
