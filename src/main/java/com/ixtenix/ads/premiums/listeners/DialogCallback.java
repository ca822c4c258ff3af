/*
 * Lets a dialog be closed from a view and its reference dropped.
 */
package com.ixtenix.ads.premiums.listeners;

import android.view.View;

public interface DialogCallback {
	void close(final View callingView);
	
	void removeDialogReference();
}
