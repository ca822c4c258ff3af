/*
 * Renders an app-update banner whose texts and icon come from GridManager's update title, icon and
 * action, or from default strings and the app icon when the title or the icon name is empty. Child
 * views are looked up in init once inflation finishes, so the accessors and setters below work
 * only after that. A custom extra-bold font, when Util.loadCustomFont returns one, uppercases the
 * action text and hides the icon. Visibility changes and posted delays are also adjusted when
 * GridManager reports a privacy update.
 */
package com.ixtenix.funnetworks.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Util;

public class UpdateAppView extends RelativeLayout {

	/**
	 * Kept from construction for the GridManager lookups.
	 */
	private Context context;

	private TextView textNewUpdateAvailable;
	private TextView textUpdateNow;
	private ImageView backgroundImage;
	private ImageView icon;
	private ImageView closeButton;
	private View innerLayout;

	public UpdateAppView(Context context) {
		super(context);
		this.context = context;
	}

	public UpdateAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public UpdateAppView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}

	/**
	 * The lookups must come before shouldShowCustomBanner, which writes into the icon and text
	 * views.
	 */
	private void init() {
		textNewUpdateAvailable = (TextView) this.findViewById(R.id.update_app_text_new_update_available);
		textUpdateNow = (TextView) this.findViewById(R.id.update_app_text_update_now);
		backgroundImage = (ImageView) this.findViewById(R.id.update_app_background);
		icon = (ImageView) this.findViewById(R.id.update_app_icon);
		innerLayout = this.findViewById(R.id.update_app_inner_layout);
		closeButton = (ImageView) this.findViewById(R.id.update_app_close_button);

		if (!shouldShowCustomBanner()) {
			textNewUpdateAvailable.setText(getResources().getString(R.string.app_update_dialog_title));
			textUpdateNow.setText(getResources().getString(R.string.app_update_dialog_button));
			icon.setImageDrawable(getResources().getDrawable(R.drawable.icon));
			icon.setVisibility(View.VISIBLE);
		}

		Typeface typefaceExtraBold = Util.loadCustomFont(
				getContext().getString(R.string.info_web_screen_extra_bold_typeface), getContext().getAssets());
		Typeface typefaceSemiBold = Util.loadCustomFont(
				getContext().getString(R.string.info_web_screen_semi_bold_typeface), getContext().getAssets());

		// Only the extra-bold font decides the custom styling, and the icon is hidden even when
		// the custom banner set one.
		if (typefaceExtraBold != null) {
			// we have a custom font for this app
			textUpdateNow.setText(textUpdateNow.getText().toString().toUpperCase());
			textUpdateNow.setTypeface(typefaceExtraBold);

			textNewUpdateAvailable.setTypeface(typefaceSemiBold);
			icon.setVisibility(View.GONE);
		}

	}

	/**
	 * Clears the images on the background view, the inner layout and the icon, so the view stops
	 * holding references to them.
	 */
	public void destroyView() {
		backgroundImage.setImageDrawable(null);
		innerLayout.setBackgroundDrawable(null);
		icon.setImageDrawable(null);
	}

	/**
	 * Listeners go to the inner layout, not to this view, so only taps on that area trigger them;
	 * innerLayout must already be set by init.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		innerLayout.setOnClickListener(l);
	}

	private boolean shouldShowCustomBanner() {
		// Both the title and the icon name must be non-empty; the action text is optional and its
		// view is hidden without it.
		if (!TextUtils.isEmpty(GridManager.getUpdateTitle(context)) && !TextUtils.isEmpty(GridManager.getUpdateIcon(context))) {

			int id = getResources().getIdentifier(GridManager.getUpdateIcon(context), "drawable", getContext().getPackageName());
			// getIdentifier returns 0 when no drawable has that name, e.g. an unknown icon name
			// leaves the banner without an icon.
			if (id == 0) {
				icon.setVisibility(View.GONE);
			} else {
				icon.setImageDrawable(getResources().getDrawable(id));
				icon.setVisibility(View.VISIBLE);
			}
			getTextNewUpdateAvailable().setText(GridManager.getUpdateTitle(context));

			if (!TextUtils.isEmpty(GridManager.getUpdateAction(context))) {
				getTextUpdateNow().setText(GridManager.getUpdateAction(context));
				getTextUpdateNow().setVisibility(View.VISIBLE);
			} else {
				getTextUpdateNow().setVisibility(View.GONE);
			}
			return true;
		} else {
			return false;
		}
	}

	public TextView getTextUpdateNow() {
		return textUpdateNow;
	}

	public void setTextUpdateNow(String textUpdateNow) {
		this.textUpdateNow.setText(textUpdateNow);
	}

	public void setTextUpdateNow(int textUpdateNowRID) {
		this.textUpdateNow.setText(textUpdateNowRID);
	}

	public TextView getTextNewUpdateAvailable() {
		return textNewUpdateAvailable;
	}

	public void setTextNewUpdateAvailable(String textNewUpdateAvailable) {
		this.textNewUpdateAvailable.setText(textNewUpdateAvailable);
	}

	public void setTextNewUpdateAvailable(int textNewUpdateAvailableRID) {
		this.textNewUpdateAvailable.setText(textNewUpdateAvailableRID);
	}

	public ImageView getBackgroundImage() {
		return backgroundImage;
	}

	/**
	 * The same bitmap feeds both the image view and the inner layout background.
	 */
	public void setBackgroundImage(Bitmap background) {
		backgroundImage.setImageBitmap(background);
		innerLayout.setBackgroundDrawable(new BitmapDrawable(background));
	}

	public void setBackgroundImage(int backgroundRID) {
		backgroundImage.setImageResource(backgroundRID);
		innerLayout.setBackgroundResource(backgroundRID);
	}

	public ImageView getIcon() {
		return icon;
	}

	/**
	 * Replaces only the stored reference, not the view in the layout; later calls such as
	 * destroyView act on the new one.
	 */
	public void setIcon(ImageView icon) {
		this.icon = icon;
	}

	public View getInnerLayout() {
		return innerLayout;
	}

	/**
	 * Later listener, background and destroyView calls target the view passed here.
	 */
	public void setInnerLayout(View innerLayout) {
		this.innerLayout = innerLayout;
	}

	public ImageView getCloseButton() {
		return closeButton;
	}

	/**
	 * Hiding the banner during a privacy update also calls GridManager.getUpdateUrl with true.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.GONE && GridManager.isPrivacyUpdate(getContext())) {
			GridManager.getUpdateUrl(getContext(), true);
		}
	}

	/**
	 * During a privacy update every delayed action waits 5000 ms whatever delay was requested,
	 * e.g. 1000 becomes 5000.
	 */
	@Override
	public boolean postDelayed(Runnable action, long delayMillis) {
		return super.postDelayed(action, GridManager.isPrivacyUpdate(getContext()) ? 5000l : delayMillis);
	}
}
