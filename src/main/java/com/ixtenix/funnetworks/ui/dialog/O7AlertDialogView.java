/*
 * Builds a custom alert layout. After inflation it finds its child views, hides every button, and
 * applies fonts and a title background. Callers then set the title, message, icon and button
 * listeners, and call init(Dialog). init gives a touch handler to, and shows, only the buttons
 * whose listener is already set. Each handler passes the stored Dialog to its listener.
 * destroyView, reached through dismiss, clears the listeners, the dialog and the initialised flag,
 * so the handlers stop firing.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

public class O7AlertDialogView extends RelativeLayout implements O7DialogInterface {

	private static final String TAG = "O7AlertDialogView";

	protected TextView title;
	protected TextView message;
	protected View separatorLine;

	protected TextView buttonPositive;
	private OnPositiveButtonListener onPositiveButtonListener;

	protected TextView buttonNeutral;
	private OnNeutralButtonListener onNeutralButtonListener;

	protected TextView buttonNegative;
	private OnNegativeButtonListener onNegativeButtonListener;

	protected ImageView buttonClose;
	private OnCloseButtonListener onCloseButtonListener;

	protected ImageView icon;
	protected Typeface customFont;

	/**
	 * The title's right compound drawable, captured at inflation; setTitle removes it unless
	 * showGC is true, and restores it from here.
	 */
	private Drawable rightDrawable;
	/**
	 * The Dialog handed to the button listeners; set by init and cleared by destroyView, and every
	 * touch handler checks it for null before calling out.
	 */
	private Dialog dialog;

	protected LinearLayout mainLayout;
	protected ImageView bottomSeparatorLine;
	protected ProgressBar spinner;

	protected ImageView middleSeparator;
	/**
	 * True from init until destroyView; exposed through isInitialised so an owner can tell whether
	 * init still has to run.
	 */
	private boolean initialised = false;

	public O7AlertDialogView(Context context) {
		super(context);
	}

	public O7AlertDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public O7AlertDialogView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}

	/**
	 * Runs once the layout is inflated. Each lookup below expects the layout to contain that id; a
	 * missing one yields null, and the first call on it throws.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mainLayout = (LinearLayout) findViewById(R.id.o7DialogMainLayout);

		title = (TextView) findViewById(R.id.o7DialogTitle);
		message = (TextView) findViewById(R.id.o7DialogMessage);
		icon = (ImageView) findViewById(R.id.o7DialogMessageIcon);
		separatorLine = findViewById(R.id.o7DialogSeparatorLine);
		bottomSeparatorLine = (ImageView) findViewById(R.id.o7DialogBottomSeparatorLine);

		spinner = (ProgressBar) findViewById(R.id.o7DialogProgressBarSpinner);
		middleSeparator = (ImageView) findViewById(R.id.O7AlertDialogMiddleSeparator);

		buttonPositive = (TextView) findViewById(R.id.o7DialogButtonPositive);
		buttonNeutral = (TextView) findViewById(R.id.o7DialogButtonNeutral);
		buttonNegative = (TextView) findViewById(R.id.o7DialogButtonNegative);
		buttonClose = (ImageView) findViewById(R.id.o7DialogButtonClose);

		// Every button starts hidden, and init reveals only those that have listeners; the default
		// labels are upper-cased in the default locale.
		buttonPositive.setVisibility(View.GONE);
		buttonPositive.setText(buttonPositive.getText().toString()
				.toUpperCase());

		buttonNeutral.setVisibility(View.GONE);
		buttonNeutral.setText(buttonNeutral.getText().toString().toUpperCase());

		buttonNegative.setVisibility(View.GONE);
		buttonNegative.setText(buttonNegative.getText().toString()
				.toUpperCase());

		buttonClose.setVisibility(View.GONE);

		// Index 2 of getCompoundDrawables is the right drawable (order is left, top, right,
		// bottom). It must be read here, before setTitle below clears the compound drawables.
		rightDrawable = title.getCompoundDrawables()[2];

		// In the layout editor the view fills sample text and shows the neutral and close buttons
		// so the preview has content. At runtime the title and message start hidden, which also
		// selects the headerless background, and the custom font is loaded from an asset path held
		// in strings.
		if (isInEditMode()) {
			setTitle("TTitle");
			setMessage("MMessage");
			buttonNeutral.setVisibility(View.VISIBLE);
			showButtonClose(true);
		} else {
			setTitle(null);
			setMessage(null);
			customFont = Util.loadCustomFont(getContext().getString(
					R.string.O7DialogPathToCustomFont), getContext().getAssets());
		}

		// customFont goes on the title and the three text buttons but not the message.
		if (customFont != null) {
			title.setTypeface(customFont);
			buttonPositive.setTypeface(customFont);
			buttonNeutral.setTypeface(customFont);
			buttonNegative.setTypeface(customFont);
		}

		String fontSemiPath = getContext().getString(
				R.string.info_web_screen_semi_bold_typeface);
		String fontExtraBoldPath = getContext().getString(
				R.string.info_web_screen_extra_bold_typeface);
		Typeface fontSemi = Util
				.loadCustomFont(fontSemiPath, getContext().getAssets());
		Typeface fontExtraBold = Util.loadCustomFont(fontExtraBoldPath,
				getContext().getAssets());

		// The whole block depends only on the semi-bold font loading; the extra-bold face is
		// applied under the same check and replaces customFont. The main layout is then fixed to
		// its background's intrinsic width, so a 600-px-wide background gives a 600-px-wide
		// layout.
		if (fontSemi != null) {
			title.setTypeface(fontExtraBold);
			message.setTypeface(fontSemi);

			buttonPositive.setTypeface(fontExtraBold);
			buttonNegative.setTypeface(fontExtraBold);
			buttonNeutral.setTypeface(fontExtraBold);

			final ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
			params.width = mainLayout.getBackground().getIntrinsicWidth();
			mainLayout.setLayoutParams(params);

		}
	}

	/**
	 * When this view has no background of its own, the parent's width spec is replaced by AT_MOST
	 * the main layout background's intrinsic width. For example, a 720-px background under a
	 * 1080-px parent measures at most 720 px. A background set on this view keeps the normal
	 * measure.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (getBackground() != null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(MeasureSpec.makeMeasureSpec(mainLayout
					.getBackground().getIntrinsicWidth(),
					MeasureSpec.AT_MOST), heightMeasureSpec);
		}
	}

	/**
	 * Cancelling leaves the listeners and dialog in place; only dismiss releases them.
	 */
	@Override
	public void cancel() {
		// nothing;
	}

	@Override
	public void dismiss() {
		destroyView();
	}

	@Override
	public android.view.View getDialogView() {
		return this;
	}

	/**
	 * Must run after the listeners are set. A button gets a touch handler and becomes visible only
	 * if its listener is non-null at this moment, so a listener set later is stored but never
	 * wired. The positive, neutral and negative buttons each have their current background
	 * converted by Util.drawableToBitmap and rewrapped in a new BitmapDrawable.
	 */
	public void init(Dialog dialog) {
		this.dialog = dialog;

		if (onPositiveButtonListener != null) {
			Bitmap bmap = Util.drawableToBitmap(buttonPositive.getBackground());
			BitmapDrawable d = new BitmapDrawable(getResources(), bmap);
			buttonPositive.setBackgroundDrawable(d);

			buttonPositive.setOnTouchListener(new ButtonOnActionTouchListener(
					true) {
				@Override
				public void onRelease(View v, MotionEvent event) {
					super.onRelease(v, event);
					// The listener and dialog are read again at release time, so a touch that ends
					// after destroyView does nothing.
					if (onPositiveButtonListener != null && O7AlertDialogView.this.dialog != null) {
						onPositiveButtonListener
								.onPositiveButton(O7AlertDialogView.this.dialog);
					}
				}

			});

			buttonPositive.setVisibility(View.VISIBLE);
		}

		if (onNeutralButtonListener != null) {

			Bitmap bmap = Util.drawableToBitmap(buttonNeutral.getBackground());
			BitmapDrawable d = new BitmapDrawable(getResources(), bmap);
			buttonNeutral.setBackgroundDrawable(d);

			buttonNeutral.setOnTouchListener(new ButtonOnActionTouchListener(
					true) {
				@Override
				public void onRelease(View v, MotionEvent event) {
					super.onRelease(v, event);
					if (onNeutralButtonListener != null && O7AlertDialogView.this.dialog != null) {
						onNeutralButtonListener
								.onNeutralButton(O7AlertDialogView.this.dialog);

					}
				}

			});

			buttonNeutral.setVisibility(View.VISIBLE);
		}

		if (onNegativeButtonListener != null) {

			Bitmap bmap = Util.drawableToBitmap(buttonNegative.getBackground());
			BitmapDrawable d = new BitmapDrawable(getResources(), bmap);
			buttonNegative.setBackgroundDrawable(d);

			buttonNegative.setOnTouchListener(new ButtonOnActionTouchListener(
					true) {
				@Override
				public void onRelease(View v, MotionEvent event) {
					super.onRelease(v, event);
					if (onNegativeButtonListener != null && O7AlertDialogView.this.dialog != null) {
						onNegativeButtonListener
								.onNegativeButton(O7AlertDialogView.this.dialog);
					}
				}

			});

			buttonNegative.setVisibility(View.VISIBLE);
		}

		// The close button keeps its inflated background and uses the listener's no-argument
		// constructor, unlike the text buttons.
		if (onCloseButtonListener != null) {
			buttonClose
					.setOnTouchListener(new ButtonOnActionTouchListener() {
						@Override
						public void onRelease(View v, MotionEvent event) {
							super.onRelease(v, event);
							if (onCloseButtonListener != null && O7AlertDialogView.this.dialog != null) {
								onCloseButtonListener
										.onCloseButton(O7AlertDialogView.this.dialog);
							}
						}

					});

			buttonClose.setVisibility(View.VISIBLE);
		}

		// The neutral background is then always replaced by a nine-patch whose drawable name comes
		// from strings, overriding the bitmap copy made above.
		buttonNeutral
				.setBackgroundDrawable(Util.displayNinePatch(getResources()
						.getIdentifier(
								getResources()
										.getString(
												R.string.rate_this_app_now_light_button_background),
								"drawable", getContext().getPackageName()),
						getContext()));

		// isInitialised reports true from here until destroyView.
		initialised = true;

		// On API 18 (JELLY_BEAN_MR2) and lower, the neutral button is switched to gray_btn with
		// equal padding on all four sides. The padding dimension is read in pixels, truncated to
		// int and then passed through Util.dpToPx.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			buttonNeutral.setBackgroundDrawable(Util.displayNinePatch(
					R.drawable.gray_btn,
					getContext(),

					new Rect(Util.dpToPx(getContext(),
							(int) getResources().getDimension(
									R.dimen.padding_9patch_api_18_and_lower)),
							Util.dpToPx(getContext(),
									(int) getResources()
											.getDimension(
													R.dimen.padding_9patch_api_18_and_lower)),
							Util.dpToPx(getContext(),
									(int) getResources()
											.getDimension(
													R.dimen.padding_9patch_api_18_and_lower)),
							Util.dpToPx(getContext(),
									(int) getResources()
											.getDimension(
													R.dimen.padding_9patch_api_18_and_lower)))));

		}

	}

	/**
	 * Drops every listener and the dialog and resets initialised, so the touch handlers already
	 * installed become no-ops. A later init can wire the buttons again. The views keep their
	 * handlers and visibility.
	 */
	public void destroyView() {
		onPositiveButtonListener = null;
		onNeutralButtonListener = null;
		onNegativeButtonListener = null;
		onCloseButtonListener = null;
		dialog = null;
		initialised = false;
	}

	public void setTitle(int titleId) {
		setTitle(getResources().getText(titleId));
	}

	public void setTitle(CharSequence title) {
		setTitle(title, false);
	}

	/**
	 * Null hides the title and its separator line. An empty string keeps them visible but still
	 * selects the headerless background; only non-empty text selects the header background. Both
	 * backgrounds are resolved from drawable names stored in string resources.
	 */
	public void setTitle(CharSequence title, boolean showGC) {
		this.title.setText(title);

		if (!showGC) {
			this.title.setCompoundDrawables(null, null, null, null);
		} else {
			this.title.setCompoundDrawables(null, null, rightDrawable, null);
		}

		if (title != null) {
			this.title.setVisibility(View.VISIBLE);
			separatorLine.setVisibility(View.VISIBLE);
		} else {
			this.title.setVisibility(View.GONE);
			separatorLine.setVisibility(View.GONE);
		}

		if (title != null && title.length() != 0) {
			mainLayout.setBackground(getResources().getDrawable(
					getResources().getIdentifier(
							getResources().getString(
									R.string.title_with_header), "drawable",
							getContext().getPackageName())));
		} else {
			mainLayout.setBackground(getResources().getDrawable(
					getResources().getIdentifier(
							getResources().getString(
									R.string.title_without_header), "drawable",
							getContext().getPackageName())));
		}
	}

	public boolean setTitleColor(String colorRGB) {
		return setTextViewColor(this.title, colorRGB);
	}

	public void setMessage(int messageId) {
		setMessage(getResources().getText(messageId));
	}

	/**
	 * Null hides the message view; an empty string leaves it visible but blank.
	 */
	public void setMessage(CharSequence message) {
		this.message.setText(message);
		if (message != null) {
			this.message.setVisibility(View.VISIBLE);
		} else {
			this.message.setVisibility(View.GONE);
		}
	}

	public boolean setMessageColor(String colorRGB) {
		return setTextViewColor(this.message, colorRGB);
	}

	/**
	 * An unknown name resolves to id 0, which hides the icon.
	 */
	public void setIcon(String iconName) {
		int iconId = getResources().getIdentifier(iconName, "drawable",
				getContext().getPackageName());
		setIcon(iconId);
	}

	public void setIcon(int iconId) {
		setIcon(iconId, true);
	}

	/**
	 * Only the bitmap bounds are decoded (inJustDecodeBounds reads no pixels), and they are used
	 * to size the vertical padding. The padding is half the decoded height when density is above
	 * 1.0 and a quarter otherwise. For example, a 96-px decoded height gives 48 px top and bottom
	 * at density 2.0 and 24 px at 1.0. With usePadding false, the padding is reset to 0.
	 */
	public void setIcon(int iconId, boolean usePadding) {
		if (iconId != 0) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), iconId, options);

			int iconOffset = 0;

			if (usePadding) {
				if (getResources().getDisplayMetrics().density > 1.0) {
					iconOffset = options.outHeight / 2;
				} else {
					iconOffset = options.outHeight / 4;
				}
			}

			icon.setImageDrawable(getResources().getDrawable(iconId));

			icon.setPadding(0, iconOffset, 0, iconOffset);

			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike setIcon, this leaves the icon's current padding untouched.
	 */
	public void setIconWithoutPadding(String iconName) {
		int iconId = getResources().getIdentifier(iconName, "drawable",
				getContext().getPackageName());
		if (iconId != 0) {
			icon.setImageDrawable(getResources().getDrawable(iconId));
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}
	}

	/**
	 * Only toggles visibility; the close button responds to touch only after init has wired it,
	 * which needs a close listener.
	 */
	public void showButtonClose(boolean show) {
		if (show) {
			buttonClose.setVisibility(VISIBLE);

		} else {
			buttonClose.setVisibility(GONE);
		}
	}

	public OnPositiveButtonListener getOnPositiveButtonListener() {
		return onPositiveButtonListener;
	}

	public void setOnPositiveButtonListener(
			OnPositiveButtonListener onPositiveButtonListener) {
		this.onPositiveButtonListener = onPositiveButtonListener;
	}

	public OnNeutralButtonListener getOnNeutralButtonListener() {
		return onNeutralButtonListener;
	}

	public void setOnNeutralButtonListener(
			OnNeutralButtonListener onNeutralButtonListener) {
		this.onNeutralButtonListener = onNeutralButtonListener;
	}

	public OnNegativeButtonListener getOnNegativeButtonListener() {
		return onNegativeButtonListener;
	}

	public void setOnNegativeButtonListener(
			OnNegativeButtonListener onNegativeButtonListener) {
		this.onNegativeButtonListener = onNegativeButtonListener;
	}

	public OnCloseButtonListener getOnCloseButtonListener() {
		return onCloseButtonListener;
	}

	public void setOnCloseButtonListener(
			OnCloseButtonListener onCloseButtonListener) {
		this.onCloseButtonListener = onCloseButtonListener;
	}

	public boolean isInitialised() {
		return initialised;
	}

	/**
	 * Each listener receives the Dialog given to init, not this view.
	 */
	public static interface OnPositiveButtonListener {

		public void onPositiveButton(Dialog dialog);
	}

	public static interface OnNeutralButtonListener {

		public void onNeutralButton(Dialog dialog);
	}

	public static interface OnNegativeButtonListener {

		public void onNegativeButton(Dialog dialog);
	}

	public static interface OnCloseButtonListener {

		public void onCloseButton(Dialog dialog);
	}

	public TextView getButtonPositive() {
		return buttonPositive;
	}

	public TextView getButtonNeutral() {
		return buttonNeutral;
	}

	public TextView getButtonNegative() {
		return buttonNegative;
	}

	/**
	 * Logs and returns false when Color.parseColor rejects the string. "#RRGGBB", "#AARRGGBB" and
	 * names such as "red" are accepted; "#12" and null are not. The text color is left unchanged
	 * on failure.
	 */
	boolean setTextViewColor(TextView textView, String colorRGB) {
		try {
			textView.setTextColor(Color.parseColor(colorRGB));
			return true;
		} catch (Exception e) {
			Logger.error(TAG, "", e);
			return false;
		}
	}

	public TextView getTitleView() {
		return title;
	}

	public void setTitleTypeface(Typeface font) {
		title.setTypeface(font);
	}

	public TextView getMessageView() {
		return message;
	}

	public void setDialogBackground(Drawable dwb) {
		mainLayout.setBackgroundDrawable(dwb);
	}

	/**
	 * Arguments are in dp and converted to pixels with Util.dpToPx.
	 */
	public void setMessagePadding(int lp, int tp, int rp, int bp) {

		message.setPadding(Util.dpToPx(getContext(), lp),
				Util.dpToPx(getContext(), tp), Util.dpToPx(getContext(), rp),
				Util.dpToPx(getContext(), bp));

	}

	/**
	 * The size is in raw pixels, not sp, so it does not follow the user's font-scale setting.
	 */
	public void setMessageTextSize(float size) {
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public void showBottomSeparator() {
		bottomSeparatorLine.setVisibility(View.VISIBLE);

	}

	/**
	 * Hides the middle separator even when text is null. Non-null text is upper-cased, and the
	 * button is given LinearLayout params with full width and wrapped height.
	 */
	public void setButtonNeutralText(String text) {

		middleSeparator.setVisibility(View.GONE);

		if (text != null) {
			buttonNeutral.setText(text.toString().toUpperCase());

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			buttonNeutral.setLayoutParams(params);
		}

	}

	/**
	 * An unparseable color is logged and ignored, leaving the current text color.
	 */
	public void setButtonNeutralColor(String colorRGB) {
		try {
			buttonNeutral.setTextColor(Color.parseColor(colorRGB));

		} catch (Exception e) {
			Logger.error(TAG, "", e);

		}
	}

	public ImageView getButtonClose() {
		return buttonClose;
	}

	/**
	 * 0 shows the progress spinner in place of the neutral button, 1 shows the button, and 2 shows
	 * it dimmed and disabled. Any other value only hides the middle separator, which every value
	 * does.
	 */
	public void setSpinner(int val) {

		middleSeparator.setVisibility(View.GONE);

		switch (val) {
		case 0:
			spinner.setVisibility(View.VISIBLE);
			buttonNeutral.setVisibility(View.GONE);
			break;
		case 1:
			spinner.setVisibility(View.GONE);
			buttonNeutral.setVisibility(View.VISIBLE);
			break;
		case 2:
			spinner.setVisibility(View.GONE);
			buttonNeutral.setVisibility(View.VISIBLE);

			// dim the disabled button's background
			PorterDuffColorFilter e = new PorterDuffColorFilter(0x66FFFFFF, PorterDuff.Mode.MULTIPLY);
			// Multiplying by 0x66FFFFFF keeps the colour channels and scales the background to
			// 0x66/0xFF, about 40% opacity. The filter stays on that drawable, and case 1 does not
			// remove it.
			buttonNeutral.getBackground().setColorFilter(e);

			// 102 is 0x66, so the text fades to the same 40% as the background.
			buttonNeutral.setTextColor(buttonNeutral.getTextColors().withAlpha(102));
			buttonNeutral.setEnabled(false);
			buttonNeutral.setClickable(false);
			break;
		default:
			break;

		}
	}

	public ProgressBar getSpinner() {
		return spinner;
	}
}
