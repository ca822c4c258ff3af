/*
 * Holds the inflated alert view and initialises it lazily. show runs init only while the view
 * reports it isn't initialised, and init hands this dialog to the view.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.view.View;

import com.ixtenix.funnetworks.R;

/**
 * An O7Dialog showing an O7AlertDialogView; subclasses set the view's listeners in init before
 * calling super.init, which wires the buttons.
 */
public class O7AlertDialog extends O7Dialog {

    protected final O7AlertDialogView alertDialogView;

    public O7AlertDialog(Context context) {
        // The layout's root must be an O7AlertDialogView, or the cast fails while the dialog is
        // being built.
        this((O7AlertDialogView) View.inflate(context, R.layout.o7_dialog_alert, null));
    }

    protected O7AlertDialog(O7AlertDialogView view) {
        super(view);
        alertDialogView = view;
    }

    @Override
    public void show() {
        if (!alertDialogView.isInitialised()) {
            init();
        }
        super.show();
    }

    public void init() {
        alertDialogView.init(this);
    }

    public O7AlertDialogView getAlertDialogView() {
        return alertDialogView;
    }
}
