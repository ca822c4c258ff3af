/*
 * Sets up a two-button alert. Positive reports onYes and negative reports onNo, and each then
 * dismisses; a cancel reports onCancel. A null callback only skips the reports.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;

public class O7CommonYesNoAlertDialog extends O7AlertDialog {
    private YesNoDialogCallback callback;

    public O7CommonYesNoAlertDialog(Context context, YesNoDialogCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void init() {
        // Both buttons end with dismiss rather than cancel, so the cancel listener below does not
        // also report onCancel after onYes or onNo.
        alertDialogView.setOnPositiveButtonListener(
                new O7AlertDialogView.OnPositiveButtonListener() {

                    @Override
                    public void onPositiveButton(Dialog dialog) {
                        if (callback != null) {
                            callback.onYes();
                        }
                        dialog.dismiss();
                    }
                });
        alertDialogView.setOnNegativeButtonListener(new O7AlertDialogView.OnNegativeButtonListener() {

            @Override
            public void onNegativeButton(Dialog dialog) {
                if (callback != null) {
                    callback.onNo();
                }
                dialog.dismiss();
            }
        });

        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        // Listeners are set before super.init() because the view's init shows only buttons whose
        // listeners exist at that point.
        super.init();
    }
}
