/*
 * Shows a three-button prompt asking the user to rate the app, and records the user's choice in
 * the grid shared preferences. onFinishInflate looks up the title and buttons inside the main
 * layout, and init must run after that because it styles those views and attaches their touch
 * listeners. Each button first reports a reason string to the optional listener, then updates
 * preferences and dismisses the dialog passed to init. Rating opens the store URL stored under
 * "rateAppUrl". Rating or disliking sets "rateDialogCanShowAgain" to false, while "not now" only
 * records a timestamp.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

public class RateThisAppNowView extends RelativeLayout implements O7DialogInterface, NonObfuscatable {

	public static boolean debugMode = false;

	private Dialog dialog;
	private SharedPreferences settings;

	private ViewGroup mainLayout;
	private boolean initialised = false;

	private TextView titleText;
	private TextView rateItNowButton;
	private TextView notNowButton;
	private TextView notLikeItButton;
	/**
	 * Receives "rate-it", "not-now" or "dont-like". When null, no reason is reported.
	 */
	private RateThisAppNowDialog.OnDismissReasonListener onDismissReasonListener;

	public RateThisAppNowView(Context context) {
		super(context);
	}

	public RateThisAppNowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RateThisAppNowView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The child lookups are scoped to this layout, and init dereferences all four results, so
		// they must exist in the inflated layout.
		mainLayout = (ViewGroup)findViewById(R.id.rateNowMainLayout);

		titleText = (TextView) mainLayout.findViewById(R.id.rateItNowTitleText);
		rateItNowButton = (TextView) mainLayout.findViewById(R.id.rateItNowButton);
		notNowButton = (TextView) mainLayout.findViewById(R.id.notNowButton);
		notLikeItButton = (TextView) mainLayout.findViewById(R.id.notLikeButton);
	}

	@Override
	public View getDialogView() {
		return this;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void dismiss() {
		// Only clears the field. No preference is written on a plain dismiss.
		dialog = null;	
	}

	@SuppressWarnings("deprecation")
	public void init(final Dialog dialog, String rateMarketMessage) {
		settings = Util.getGridSharedPreferences(getContext());
		Typeface extraBoldTypeface = Util.loadCustomFont(getContext().getString(R.string.info_web_screen_extra_bold_typeface), getContext().getAssets());
		Typeface semiBoldTypeface = Util.loadCustomFont(getContext().getString(R.string.info_web_screen_semi_bold_typeface), getContext().getAssets());

		// Upper-casing and both custom fonts are applied only when the extra-bold font loads.
		// Otherwise every text keeps its layout spelling and default typeface.
		if(extraBoldTypeface != null) {
			// Title uses the semibold typeface.
			titleText.setTypeface(semiBoldTypeface);

			rateItNowButton.setText(rateItNowButton.getText().toString().toUpperCase());
			notNowButton.setText(notNowButton.getText().toString().toUpperCase());
			notLikeItButton.setText(notLikeItButton.getText().toString().toUpperCase());

			rateItNowButton.setTypeface(extraBoldTypeface);
			notNowButton.setTypeface(extraBoldTypeface);
			notLikeItButton.setTypeface(extraBoldTypeface);
		}

		// Drawable names come from string resources and are resolved by name with getIdentifier.
		// The rate button gets the light background and the other two get the dark one.
		rateItNowButton.setBackgroundDrawable(Util.displayNinePatch(getResources().
				getIdentifier(getContext().getString(R.string.rate_this_app_now_light_button_background), "drawable", getContext().getPackageName()), getContext()));
		notNowButton.setBackgroundDrawable(Util.displayNinePatch(getResources().
				getIdentifier(getContext().getString(R.string.rate_this_app_now_dark_button_background), "drawable", getContext().getPackageName()), getContext()));
		notLikeItButton.setBackgroundDrawable(Util.displayNinePatch(getResources().
				getIdentifier(getContext().getString(R.string.rate_this_app_now_dark_button_background), "drawable", getContext().getPackageName()), getContext()));

		rateItNowButton.setOnTouchListener(new ButtonOnActionTouchListener() {

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);

				if(onDismissReasonListener != null) {
					onDismissReasonListener.onDismissReason("rate-it");
				}

				// Marks the prompt as never-show only if the store activity actually starts.
				rateOnMarket();

				if(dialog != null) {
					dialog.dismiss();
				}
			}
		});

		notNowButton.setOnTouchListener(new ButtonOnActionTouchListener() {

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);

				if(onDismissReasonListener != null) {
					onDismissReasonListener.onDismissReason("not-now");
				}

				// set last displayed timestamp
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("rateDialogLastDisplayedTimestamp", System.currentTimeMillis());
				editor.commit();

				if(dialog != null) {
					dialog.dismiss();
				}
			}
		});

		notLikeItButton.setOnTouchListener(new ButtonOnActionTouchListener() {

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);

				if(onDismissReasonListener != null) {
					onDismissReasonListener.onDismissReason("dont-like");
				}

				// The dialog checked here is the init argument. A null argument skips both the
				// preference write and the dismiss.
				if(dialog != null) {
					neverShowAgain();

					dialog.dismiss();
				}
			}
		});

		// Set last, so isInitialised lets callers tell whether the listeners are attached.
		initialised = true;
	}

	/**
	 * Start store activity.
	 */
	private void rateOnMarket() {
		// The URL is read from preferences at click time, not cached.
		Uri marketUri = Uri.parse(getStoreUrl());
		Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);

		try {
			getContext().startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			// Returning early when no app can handle the view intent skips neverShowAgain, so the
			// prompt may show again.
			return;
		}

		neverShowAgain();
	}

	/**
	 * Set flag never to show again rate this app now dialog.
	 */
	private void neverShowAgain() {
		// never show rate now dialog again
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("rateDialogCanShowAgain", false);
		editor.commit();
	}

	/**
	 * Reads preferences directly instead of using the settings field, so it also works before
	 * init. The result is null when "rateAppUrl" was never stored.
	 */
	public String getStoreUrl() {
		return Util.getGridSharedPreferences(getContext()).getString("rateAppUrl", null);
	}

	public boolean isInitialised() {
		return initialised;
	}

	public void setOnDismissReasonListener(RateThisAppNowDialog.OnDismissReasonListener onDismissReasonListener) {
		this.onDismissReasonListener = onDismissReasonListener;
	}
}
