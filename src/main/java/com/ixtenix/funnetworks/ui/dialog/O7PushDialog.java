/*
 * Inflates its own layout and passes it to the alert dialog base. The getter casts the base's view
 * back, so the layout root must be an O7PushDialogView.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.view.View;

import com.ixtenix.funnetworks.R;

/**
 * The dialog that asks to subscribe to push notifications.
 */
public class O7PushDialog extends O7AlertDialog {

    public O7PushDialog(Context context) {
        super((O7PushDialogView) View.inflate(context, R.layout.o7_dialog_push, null));
    }

    public O7PushDialogView getPushDialogView() {
        return (O7PushDialogView) alertDialogView;
    }
}
