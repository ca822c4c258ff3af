package com.ixtenix.funnetworks.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Logger;

/**
 * Dialog placeholder view which becomes visible when view or dialog is shown
 * under it to prevent touching to the elements behind the dialog.
 */
public class SoftViewPlaceholderView extends RelativeLayout {

	// //////////////////////////////////////////////////////////////////// //
	// LIFECYCLE
	// //////////////////////////////////////////////////////////////////// //

	public SoftViewPlaceholderView(Context context) {

		super(context);
	}

	public SoftViewPlaceholderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SoftViewPlaceholderView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	// //////////////////////////////////////////////////////////////////// //
	// INITIALISATION
	// //////////////////////////////////////////////////////////////////// //

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}

	private void init() {

		// prevent touch events to pass through the whole screen
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.verbose("");
			}
		});

		setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				Logger.verbose("parent = " + parent + ", child = " + child);

				// view or dialog was shown, make whole screen touch sensitive
				if (!isShown()) {
					setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				Logger.verbose("parent = " + parent + ", child = " + child);

				// view or dialog was removed (hidden or cancelled), make whole
				// screen touch INSENSITIVE again
				if (getChildCount() <= (Build.VERSION.SDK_INT >= 18 ? 0 : 1)) {
					setVisibility(View.GONE);
				}
			}
		});
	}

	// //////////////////////////////////////////////////////////////////// //
	// GENERAL
	// //////////////////////////////////////////////////////////////////// //

	@Override
	public void setVisibility(int visibility) {

		super.setVisibility(visibility);
	}

}
