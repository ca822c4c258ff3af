/*
 * Shows a parental gate view, inflated from o7_dialog_parental_gate, in an O7Dialog that touches
 * outside do cancel and that is marked soft-pause. show runs init only while the view reports
 * itself uninitialised. init adds a dismissing close handler unless one is already set, then
 * passes the static count of numbers to the view.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.ixtenix.funnetworks.R;

public class O7ParentalGateDialog extends O7Dialog {

    /**
     * Shared by all instances and read at each init, so setNumberOfShownNumbers affects only gates
     * initialised afterwards.
     */
    private static int numberOfShownNumbers = 3;
    private O7ParentalGateDialogView parentalGateDialogView;

    public O7ParentalGateDialog(Context context) {
        super((O7ParentalGateDialogView)View.inflate(context, R.layout.o7_dialog_parental_gate, null));
        this.parentalGateDialogView = (O7ParentalGateDialogView)getDialogInterface().getDialogView();
        // Overrides the false that O7Dialog's constructor sets.
        setCanceledOnTouchOutside(true);
        setSoftPause(true);
    }

    @Override
    public void show() {
        if (!parentalGateDialogView.isInitialised()) {
            init();
        }
        super.show();

    }

    public void init() {

        if (parentalGateDialogView.getOnCloseButtonListener() == null) {
            parentalGateDialogView.setOnCloseButtonListener(new O7ParentalGateDialogView.OnCloseButtonListener() {

                @Override
                public void onCloseButton(Dialog dialog) {
                    dialog.dismiss();
                }
            });
        }

        parentalGateDialogView.init(this, numberOfShownNumbers);
    }

    public O7ParentalGateDialogView getParentalGateDialogView() {
        return parentalGateDialogView;
    }

    public static void setNumberOfShownNumbers(int numberOfShownNumbers) {
        O7ParentalGateDialog.numberOfShownNumbers = numberOfShownNumbers;
    }
}
