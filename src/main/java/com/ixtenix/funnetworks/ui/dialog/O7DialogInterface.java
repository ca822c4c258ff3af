/*
 * Besides the two notices, getDialogView returns the view that is put into the dialog.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.view.View;

/**
 * The content view of an O7Dialog, told when the dialog is cancelled or dismissed.
 */
public interface O7DialogInterface {

    void cancel();

    void dismiss();

    View getDialogView();
}
