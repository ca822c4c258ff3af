/*
 * Wraps a view supplied through O7DialogInterface in a full-screen dialog using O7DialogTheme,
 * which touches outside do not cancel. cancel and dismiss forward to the interface first. dismiss
 * then notifies its own list of dismiss listeners, calls the platform dismiss, and drops both the
 * interface and the list, so a second dismiss takes the plain platform path. softPause and
 * intrusive are flags stored for callers.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.DialogInterface;
import android.view.WindowManager;

import com.ixtenix.funnetworks.R;

import java.util.LinkedList;

public class O7Dialog extends ImmersiveDialog {

    private boolean softPause = false;
    private boolean intrusive = false;

    private O7DialogInterface dialogInterface;
    private LinkedList<DialogInterface.OnDismissListener> dismissListeners = new LinkedList<DialogInterface.OnDismissListener>();

    public O7Dialog(O7DialogInterface dialogInterface) {
        super(dialogInterface.getDialogView().getContext(), R.style.O7DialogTheme);
        this.dialogInterface = dialogInterface;
        setContentView(dialogInterface.getDialogView());
        setCanceledOnTouchOutside(false);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void cancel() {
        if (dialogInterface != null) {
            dialogInterface.cancel();
        }
        super.cancel();
    }

    @Override
    public void dismiss() {
        // After the first dismiss the interface is null, so later calls only reach the platform
        // dismiss, and listeners are not notified twice.
        if (dialogInterface == null) {
            super.dismiss();
        } else {
            dialogInterface.dismiss();

            // Listeners run after the interface's dismiss but before the platform dismiss.
            for (DialogInterface.OnDismissListener listener : dismissListeners) {
                listener.onDismiss(this);
            }

            dismissListeners.clear();

            super.dismiss();

            dismissListeners = null;
            dialogInterface = null;
        }
    }

    /**
     * Must be called before dismiss, since the list is set to null once dismiss has run.
     */
    public void addOnDismissListener(android.content.DialogInterface.OnDismissListener e) {
        dismissListeners.add(e);
    }

    public O7DialogInterface getDialogInterface() {
        return dialogInterface;
    }

    public boolean isSoftPause() {
        return softPause;
    }

    public void setSoftPause(boolean softPause) {
        this.softPause = softPause;
    }

    public boolean isIntrusive() {
        return intrusive;
    }

    public void setIntrusive(boolean intrusive) {
        this.intrusive = intrusive;
    }
}
