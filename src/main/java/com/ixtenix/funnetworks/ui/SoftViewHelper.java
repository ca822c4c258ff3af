/*
 * Contract for a showable, hideable, cancellable view with back handling and a Dialog.
 */
package com.ixtenix.funnetworks.ui;

import android.app.Dialog;

public interface SoftViewHelper {

	boolean canShow();

	void show();

	void hide();

	void cancel();

	boolean onBackPressed();

	boolean isShown();

	void setDialog(Dialog dialog);

	Dialog getDialog();

}
