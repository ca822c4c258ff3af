package com.ixtenix.funnetworks.ui;

import android.app.Dialog;

/**
 * Base for show/hide helpers; the shown flag guards every hook so subclasses never see a double
 * show or a hide while hidden.
 */
public abstract class AbstractSoftViewHelper implements SoftViewHelper {

	// //////////////////////////////////////////////////////////////////// //
	// FIELDS
	// //////////////////////////////////////////////////////////////////// //

	private boolean shown;

	private Dialog dialog;

	// //////////////////////////////////////////////////////////////////// //
	// LIFECYCLE
	// //////////////////////////////////////////////////////////////////// //

	public AbstractSoftViewHelper() {
		shown = false;
	}

	// //////////////////////////////////////////////////////////////////// //
	// ABSTRACT METHODS
	// //////////////////////////////////////////////////////////////////// //

	/**
	 * Called every time if view is not currently showing and
	 * {@link #canShow()} is given.
	 * 
	 * @return <code>true</code> if view is available to be shown and pre-show
	 *         checks pass, <code>false</code> otherwise.
	 */
	protected abstract boolean canShowInternal();

	/**
	 * Called every time if view is currently showing and {@link #hide()} is
	 * given.
	 */
	protected abstract void hideInternal();

	/**
	 * Called every time if view is currently showing and {@link #cancel()} is
	 * given.
	 */
	protected abstract void cancelInternal();

	/**
	 * Called every time if view is currently showing and {@link #onBackPressed()}
	 * is given.
	 */
	protected abstract boolean onBackPressedInternal();

	/**
	 * Called every time if view is not currently showing and {@link #show()} is given.
	 */
	protected abstract void showInternal();

	// //////////////////////////////////////////////////////////////////// //
	// GENERAL
	// //////////////////////////////////////////////////////////////////// //

	@Override
	public boolean canShow() {

		if (shown) {
			return false;
		}

		// Only consulted while hidden; a showing helper always answers false.
		boolean canShow = canShowInternal();

		return canShow;
	}

	@Override
	public void show() {

		if (shown) {
			return;
		}

		// showInternal runs first; if it throws, shown stays false and a later show retries.
		showInternal();

		shown = true;
	}

	@Override
	public void hide() {

		if (shown) {

			hideInternal();

			shown = false;
		}
	}

	@Override
	public void cancel() {

		if (shown) {

			// Unlike hide, cancel leaves shown true, so the subclass or a later hide must clear it
			// before show can run again.
			cancelInternal();
		}
	}

	@Override
	public boolean onBackPressed() {

		// When nothing is showing, back is reported unhandled so the caller can apply its default
		// handling.
		if (!shown) {
			return false;
		} else {
			return onBackPressedInternal();
		}
	}

	@Override
	public boolean isShown() {
		return shown;
	}

	// //////////////////////////////////////////////////////////////////// //
	// EVENT LOGGING
	// //////////////////////////////////////////////////////////////////// //

	@Deprecated
	protected void logEvent(String eventID, Object... args) {

	}

	// //////////////////////////////////////////////////////////////////// //
	// GETTERS AND SETTERS
	// //////////////////////////////////////////////////////////////////// //

	@Override
	public void setDialog(Dialog d) {
		dialog = d;
	}

	@Override
	public Dialog getDialog() {
		return dialog;
	}
}
