/*
 * Base for views toggled by showView and hideView: subclasses do the real work and report success,
 * and the shown state changes only when they succeed. An optional one-time initialisation runs on
 * the first show when initViewOnFirstShow is set. A background image view registered through
 * setLoadUnloadBackgroundView gets its bitmap decoded on each successful show and cleared on each
 * successful hide.
 */
package com.ixtenix.funnetworks.ui;

import android.view.View;
import android.widget.ImageView;

import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;

public abstract class ViewHelper {

	// //////////////////////////////////////////////////////////////////// //
	// FIELDS
	// //////////////////////////////////////////////////////////////////// //

	protected boolean initViewOnFirstShow;

	/**
	 * Set right after initViewInternal runs, so that runs at most once per instance.
	 */
	protected boolean viewInitialised;
	private boolean isShown;

	// //////////////////////////////////////////////////////////////////// //
	// OPTIONAL
	// //////////////////////////////////////////////////////////////////// //

	private ImageView backgroundImageView;
	/**
	 * Drawable resource decoded into backgroundImageView on show; unused while that view is null.
	 */
	private int backgroundImageDrawableRID;

	// //////////////////////////////////////////////////////////////////// //
	// VIEW REFERENCES AND DATA
	// //////////////////////////////////////////////////////////////////// //

	protected View mainView;

	// //////////////////////////////////////////////////////////////////// //
	// ABSTRACT METHODS
	// //////////////////////////////////////////////////////////////////// //

	/**
	 * Called on first view show, only when initViewOnFirstShow flag is true.
	 */
	protected void initViewInternal() {

	}

	/**
	 * Called every time showView() is called.
	 * 
	 * @return true if everything went ok on show.
	 */
	protected abstract boolean showViewInternal();

	/**
	 * Called every time hideView() is called.
	 * 
	 * @return true if everything went ok on hide.
	 */
	protected abstract boolean hideViewInternal();

	// //////////////////////////////////////////////////////////////////// //
	// GENERAL
	// //////////////////////////////////////////////////////////////////// //

	public boolean showView() {
		// A call while already shown does nothing and returns true.
		if (!isShown) {
			if (initViewOnFirstShow && !viewInitialised) {
				initViewInternal();
				viewInitialised = true;
			}
			// On failure isShown stays false and no background is loaded, so the next call retries
			// showViewInternal without repeating the initialisation.
			if (showViewInternal()) {
				if (backgroundImageView != null) {
					// Takes resources from mainView, so mainView must be set before a background
					// view is registered.
					backgroundImageView.setImageBitmap(
							UnscaledBitmapLoader.decodeResource(mainView.getResources(), backgroundImageDrawableRID));
				}
				isShown = true;
			}
		}
		return isShown;
	}

	public boolean hideView() {
		if (isShown) {
			// A failed hide keeps the view marked shown with its background loaded, and true is
			// returned.
			if (hideViewInternal()) {
				if (backgroundImageView != null) {
					backgroundImageView.setImageDrawable(null);
				}
				isShown = false;
			}
		}
		return isShown;
	}

	// //////////////////////////////////////////////////////////////////// //
	// OPTIONAL
	// //////////////////////////////////////////////////////////////////// //

	public void setLoadUnloadBackgroundView(ImageView backgroundImageView, int backgroundImageDrawableRID) {
		// Passing a null view turns the background loading and clearing off.
		this.backgroundImageView = backgroundImageView;
		this.backgroundImageDrawableRID = backgroundImageDrawableRID;
	}

	// //////////////////////////////////////////////////////////////////// //
	// EVENT LOGGING
	// //////////////////////////////////////////////////////////////////// //

	@Deprecated
	public void logEvent(String eventID, Object... args) {

	}

	// //////////////////////////////////////////////////////////////////// //
	// GETTERS AND SETTERS
	// //////////////////////////////////////////////////////////////////// //

	public boolean isShown() {
		return isShown;
	}

	public View getMainView() {
		return mainView;
	}
}
