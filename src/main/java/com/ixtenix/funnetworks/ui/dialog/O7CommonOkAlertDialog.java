/*
 * Sets up a single-button alert. The neutral button reports onOk and then dismisses, while the
 * close button and any cancel report onCancel. All three handlers are registered before the
 * parent's init runs. With anythingClosesIt set, any touch event reaching the dialog's
 * onTouchEvent cancels it.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.ixtenix.talkingfriends.gui.dialog.OkDialogCallback;

public class O7CommonOkAlertDialog extends O7AlertDialog {
	private OkDialogCallback callback;
	private boolean anythingClosesIt = false;

	public O7CommonOkAlertDialog(Context context, OkDialogCallback callback, boolean anythingClosesIt) {
		super(context);
		this.callback = callback;
		this.anythingClosesIt = anythingClosesIt;
	}

	@Override
	public void init() {

		alertDialogView.setOnNeutralButtonListener(new O7AlertDialogView.OnNeutralButtonListener() {

			@Override
			public void onNeutralButton(Dialog dialog) {
				if (callback != null) {
					callback.onOk();
				}

				dialog.dismiss();
			}

		});

		alertDialogView.setOnCloseButtonListener(new O7AlertDialogView.OnCloseButtonListener() {

			// Close goes through cancel rather than dismiss, so the cancel listener set below
			// reports onCancel.
			@Override
			public void onCloseButton(Dialog dialog) {
				dialog.cancel();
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

		// Registered first because the view's own init reveals and wires only buttons whose
		// listeners already exist.
		super.init();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (! anythingClosesIt) {
			return super.onTouchEvent(event);
		} else {
			cancel();
			return true;
		}
	}

}
