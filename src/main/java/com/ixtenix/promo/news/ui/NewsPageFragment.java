/*
 * Builds one promo news page. createView inflates the layout into the given parent, routes
 * confirmed single taps to the controller callback and starts loading the background creative
 * behind a progress bar. Loading polls the image handler every 500 ms until it is done, decodes
 * the bytes on a worker thread and applies the bitmap on the UI thread; the overlay only starts
 * loading and the play button only gets styled after a background bitmap is shown. A failure falls
 * back to a bundled default image and reports the load failure, deduplicated per creative id
 * through a map shared on NewsPagerController. When auto adjust is on and the background is
 * portrait, the image width is wrapped, the play button is scaled and the measured width is later
 * handed to the page callback.
 */
package com.ixtenix.promo.news.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.funnetworks.promo.news.NewsButtonType;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsPageController;
import com.ixtenix.promo.news.R;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;

import java.util.Locale;

public class NewsPageFragment {

	private Activity newsActivity;

	private NewsInteraction newsInteraction;
	private NewsContext newsContext;
	private NewsCreativeHandler creativeHandler;

	private ViewGroup rootView;
	private ImageView imageViewBackground;
	private ImageView imageViewOverlay;

	private Button buttonPlay;
	private ProgressBar progressBar;

	/**
	 * Receives tap events on the creative; when null, taps are still consumed but ignored.
	 */
	private OnNewsController callback;

	/**
	 * Set separately through setPageCallback and told when an adjusted creative's width has been
	 * measured.
	 */
	private OnNewsPageController pageCallback;

	/**
	 * Becomes true if the view is adjusted to a different width than the original one.
	 * For that to happen, we need auto adjust enabled and the image to be taller than wide.
	 *
	 */
	private boolean viewAdjusted;

	/**
	 * Becomes true if we want the view to be adjusted to accommodate such images.
	 */
	private boolean autoAdjustView;

	/**
	 * Scale of the play button. Stays 1 unless the view was adjusted.
	 */
	private float buttonPlayScale = 1.0f;

	/**
	 * Keeps track of the new width after the view was adjusted
	 */
	private int adjustedWidth = 0;

	public NewsPageFragment(Activity activity, NewsInteraction interaction, NewsContext context, NewsCreativeHandler handler, OnNewsController callback) {
		this.newsActivity = activity;
		this.newsInteraction = interaction;
		this.newsContext = context;
		this.creativeHandler = handler;
		this.callback = callback;
	}

	/**
	 * Must run before anything else, since it creates rootView and all child views used later.
	 * With a missing interaction, context or creative handler it returns the bare inflated layout
	 * with no touch handling, progress bar or creative loading.
	 */
	public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
		rootView = (ViewGroup) layoutInflater.inflate(R.layout.news_page, viewGroup, false);
		rootView.setBackgroundColor(Color.TRANSPARENT);
		viewGroup.addView(rootView);

		if (newsInteraction == null || newsContext == null || creativeHandler == null) {
			return rootView;
		}

		final GestureDetector gestureDetector = new GestureDetector(newsActivity, new SingleTapConfirm());
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returning true consumes every touch, including the down event, so the detector
				// receives the whole gesture and can confirm single taps.
				return true;
			}
		});

		buttonPlay = (Button) rootView.findViewById(R.id.button_play);

		initializeProgressBar();
		initializeCreatives();

		return rootView;
	}

	private void initializeProgressBar() {
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		// SRC_ATOP tints only the spinner's opaque pixels white.
		progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(newsActivity, R.color.white), PorterDuff.Mode.SRC_ATOP);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs only after a background bitmap is shown, so buttonPlayScale already reflects any auto
	 * adjustment made for that image.
	 */
	private void initializePlayButton() {
		// Lila is the fallback for any button type not listed below; NO_BUTTON maps to -1 to mark
		// that no background should be set.
		int drawable = R.drawable.button_lila;

		switch (creativeHandler.getNewsCreativeData().getButtonType()) {
			case SKY:
				drawable = R.drawable.button_sky;
				break;
			case BLUE:
				drawable = R.drawable.button_blue;
				break;
			case BLUE_WHITE:
				drawable = R.drawable.button_blue_white;
				break;
			case BLUE_GRADIENT:
				drawable = R.drawable.button_blue_gradient;
				break;
			case BLUE_RED:
				drawable = R.drawable.button_blue_red;
				break;
			case DEEP_BLUE:
				drawable = R.drawable.button_deep_blue;
				break;
			case DARK_BLUE:
				drawable = R.drawable.button_dark_blue;
				break;
			case NAVY_BLUE:
				drawable = R.drawable.button_navy_blue;
				break;
			case PINK:
				drawable = R.drawable.button_pink;
				break;
			case PINK_WHITE:
				drawable = R.drawable.button_pink_white;
				break;
			case LILA:
				drawable = R.drawable.button_lila;
				break;
			case VIOLET:
				drawable = R.drawable.button_violet;
				break;
			case VIOLET_WHITE:
				drawable = R.drawable.button_violet_white;
				break;
			case RED:
				drawable = R.drawable.button_red;
				break;
			case LIGHT_RED:
				drawable = R.drawable.button_light_red;
				break;
			case BORDEAUX:
				drawable = R.drawable.button_bordeaux;
				break;
			case WINE:
				drawable = R.drawable.button_wine;
				break;
			case YELLOW:
				drawable = R.drawable.button_yellow;
				break;
			case GOLD:
				drawable = R.drawable.button_gold;
				break;
			case WHITE:
				drawable = R.drawable.button_white;
				break;
			case WHITE_RED:
				drawable = R.drawable.button_white_red;
				break;
			case WHITE_BLACK:
				drawable = R.drawable.button_white_black;
				break;
			case GREY:
				drawable = R.drawable.button_grey;
				break;
			case ORANGE:
				drawable = R.drawable.button_orange;
				break;
			case GREEN:
				drawable = R.drawable.button_green;
				break;
			case TOM_GREEN:
				drawable = R.drawable.button_tom_green;
				break;
			case BLACK:
				drawable = R.drawable.button_black;
				break;
			case NO_BUTTON:
				drawable = -1;
				break;
		}

		String buttonText = creativeHandler.getNewsCreativeData().getButtonText();
		// A background is applied only when a style exists and there is text; a styled type with
		// empty text gets no background but is still made visible below.
		if (drawable != -1 && buttonText != null && !buttonText.isEmpty()) {
			buttonPlay.setText(buttonText);
			if (newsActivity != null) {
				Typeface type = Util.loadCustomFont(newsActivity.getString(R.string.button_play_bold_typeface), newsActivity.getAssets());
				if (type != null) {
					buttonPlay.setTypeface(type);
				}
				buttonPlay.setBackground(ContextCompat.getDrawable(newsActivity, drawable));
			}

		} else {
			buttonPlay.setBackground(null);
		}

		// Here the button is only made visible; for NO_BUTTON it keeps whatever visibility it
		// already has.
		if (creativeHandler.getNewsCreativeData().getButtonType() != NewsButtonType.NO_BUTTON) {
			buttonPlay.setVisibility(View.VISIBLE);
		}

		if (buttonPlayScale != 1) {
			buttonPlay.setScaleX(buttonPlayScale);
			buttonPlay.setScaleY(buttonPlayScale);
			// Scale the bottom margin together with the button
			RelativeLayout.LayoutParams lp =
					(RelativeLayout.LayoutParams) buttonPlay
							.getLayoutParams();
			// The int margin is multiplied and truncated, so a 25 px margin with a 0.8 scale
			// becomes 20 px and the gap stays proportional to the scaled button.
			lp.bottomMargin *= buttonPlayScale;
			buttonPlay.setLayoutParams(lp);
		}

		// The factor variant starts the pulse from the scale just applied instead of snapping back
		// to 1.
		AnimationUtil.pulseXYInfiniteAnimationWithFactor(buttonPlay, 400,
				1.15f);
	}

	private void initializeCreatives() {
		imageViewBackground = (ImageView) rootView.findViewById(R.id.image_creative);
		imageViewOverlay = (ImageView) rootView.findViewById(R.id.image_title);

		PromoCreativeImageHandler backgroundImageHandler = creativeHandler.getBackgroundImageHandler();
		// Without a background handler there is nothing to wait for, so the default creative is
		// shown and the failure is reported at once.
		if (backgroundImageHandler == null) {
			setDefaultCreative(imageViewBackground, false);
		} else {
			checkIfCreativeIsDone(imageViewBackground, backgroundImageHandler, false);
		}
	}

	/**
	 * Must run on a thread with a Looper, here the UI thread, because the Handler binds to the
	 * calling thread; polling repeats every 500 ms with no limit until the handler reports done.
	 */
	private void checkIfCreativeIsDone(final ImageView imageView, final PromoCreativeImageHandler imageHandler, final boolean overlayImage) {
		final Handler handler = new Handler();

		if (!imageHandler.isDone()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!imageHandler.isDone()) {
						handler.postDelayed(this, 500);
					} else {
						checkIfCreativeIsReady(imageView, imageHandler, overlayImage);
					}
				}
			}, 500);
		} else {
			checkIfCreativeIsReady(imageView, imageHandler, overlayImage);
		}
	}

	/**
	 * Done only means loading finished; ready means it succeeded, and otherwise the default
	 * creative takes its place.
	 */
	private void checkIfCreativeIsReady(ImageView imageView, PromoCreativeImageHandler imageHandler, boolean overlayImage) {
		if (!imageHandler.isReady()) {
			setDefaultCreative(imageView, overlayImage);
		} else {
			setCreative(imageView, imageHandler, overlayImage);
		}
	}

	private void setCreative(final ImageView imageView, final PromoCreativeImageHandler handler, final boolean overlayImage) {
		if (overlayImage) {
			// The overlay's parent must be a FrameLayout for this cast; unknown positions fall
			// back to top gravity.
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
			switch (creativeHandler.getNewsCreativeData().getOverlayImagePosition()) {
				case TOP:
					layoutParams.gravity = Gravity.TOP;
					break;
				case CENTER:
					layoutParams.gravity = Gravity.CENTER;
					break;
				case BOTTOM:
					layoutParams.gravity = Gravity.BOTTOM;
					break;
				default:
					layoutParams.gravity = Gravity.TOP;
					break;
			}
			imageView.setLayoutParams(layoutParams);
		}

		// A one-element array lets the worker thread hand the decoded bitmap to the UI runnable,
		// since captured locals must be final.
		final Bitmap[] bitmap = new Bitmap[1];
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Decoding runs off the UI thread; if newsActivity is null the result is dropped
				// and nothing on screen changes.
				bitmap[0] = UnscaledBitmapLoader.decodeByteArray(handler.getImageData());
				if (newsActivity != null) {
					newsActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (bitmap[0] != null) {
								setImageBitmap(imageView, bitmap[0]);
								if (!overlayImage) {
									//Adjust the layout if auto adjust is enabled and the image is taller than wide
									adjustCustomLayout(imageView, bitmap[0]);
									// The overlay loads only after the background succeeds; when
									// the background falls back to the default image, the overlay
									// is cleared instead.
									PromoCreativeImageHandler overlayImageHandler = creativeHandler.getOverlayImageHandler();
									if (overlayImageHandler != null) {
										checkIfCreativeIsDone(imageViewOverlay, overlayImageHandler, true);
									}
									initializePlayButton();
								}
								if (!overlayImage) {
									//Reports the new width only if the view was adjusted
									checkAndPostCustomWidth();
								}

							} else {
								// A null decode counts as a failure and takes the same fallback
								// and reporting path as a handler that is not ready.
								setDefaultCreative(imageView, overlayImage);
							}
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * For the background it picks a bundled image: the zh-CN variant when that locale is active,
	 * and a landscape variant when the resource flag is set and auto adjust is off. For the
	 * overlay it only reports the failure.
	 */
	private void setDefaultCreative(final ImageView imageView, boolean overlayImage) {
		if (!overlayImage) {
			if (newsActivity != null) {
				boolean landscapeMark = newsActivity.getResources().getBoolean(R.bool.promoNewsLandscapeMark);
				int id;
				if (isZhCnLocale()) {
					id = R.drawable.default_promo_creative_cn;
				} else {
					id = R.drawable.default_promo_creative;
				}
				if (landscapeMark && !autoAdjustView) {
					if (isZhCnLocale()) {
						id = R.drawable.default_promo_creative_l_cn;
					} else {
						id = R.drawable.default_promo_creative_l;
					}
				}
				// The cast assumes these resources load as BitmapDrawable; adjusting before the
				// bitmap is set lets a portrait default image also trigger auto adjust.
				Drawable drawable = ContextCompat.getDrawable(newsActivity, id);

				//Adjust the layout if auto adjust is enabled and the image is taller than wide
				adjustCustomLayout(imageView, ((BitmapDrawable)drawable).getBitmap());
				setImageBitmap(imageView, ((BitmapDrawable)drawable).getBitmap());
			}
			buttonPlay.setVisibility(View.GONE);
			imageViewOverlay.setImageBitmap(null);

			//Reports the new width only if the view was adjusted
			checkAndPostCustomWidth();
		}

		if (canAddEvent(creativeHandler.getNewsCreativeData().getId(), overlayImage)) {
			newsInteraction.textureLoadFailed(newsContext, creativeHandler, overlayImage);
		}
	}

	/**
	 * Stores the overlay flag of the first failure per id and never updates it; later calls return
	 * true only when their flag differs, so with a background failure stored, an overlay failure
	 * is reported but another background failure is not.
	 */
	private boolean canAddEvent(String id, boolean overlayImage) {
		boolean result;
		if (NewsPagerController.creativeErrors.get(id) == null) {
			NewsPagerController.creativeErrors.put(id, overlayImage);
			result = true;
		} else {
			boolean isOverlay = NewsPagerController.creativeErrors.get(id);
			result = isOverlay != overlayImage;
		}
		return result;
	}

	/**
	 * Every image set here, background or overlay, also hides the progress bar.
	 */
	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Reports the page as shown each time it becomes visible; a hidden page reports nothing.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			newsInteraction.shown(newsContext, creativeHandler);
		}
	}

	/**
	 * Lets a pager-style owner match a page object to the view it created.
	 */
	public boolean isViewFromObject(View view) {
		return view == rootView;
	}

	private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (callback != null) {
				callback.onNewsCreativeClicked(newsInteraction, newsContext, creativeHandler);
			}
			return true;
		}
	}

	/**
	 * Acts only when auto adjust is on and the bitmap is taller than wide, as with 600x900; a
	 * square or landscape image leaves the layout and button scale untouched.
	 */
	protected void adjustCustomLayout(ImageView backgroundImage, Bitmap bitmap) {
		if (autoAdjustView && bitmap.getWidth() < bitmap.getHeight()) {
			// New RelativeLayout params built from the current ones keep the height while the
			// width switches to wrap content, so the view's width follows its content.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(backgroundImage.getLayoutParams());
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

			backgroundImage.setLayoutParams(lp);

			// The factor comes from a string resource and must parse as a float, otherwise
			// Float.parseFloat throws.
			float scaleF = Float.parseFloat(newsActivity.getString(R.string.promoNewsLandscapeScaleFactor));
			buttonPlayScale = scaleF;

			viewAdjusted = true;
		}
	}

	/**
	 * Does nothing unless adjustCustomLayout changed the layout; the width is read in a later
	 * main-thread message because the new width only appears after layout.
	 */
	protected void checkAndPostCustomWidth() {
		if (viewAdjusted) {
			final NewsPageFragment fragment = this;
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// Wait for the new width to be updated. when it is, we should get it
					adjustedWidth = imageViewBackground.getWidth();
					if (pageCallback != null) {
						// Tell the controller the creative is set so it can use the new width
						pageCallback.onCreativeSet(fragment);
					}
				}
			});
		}
	}

	/**
	 * @return the background image width measured after the view was adjusted
	 */
	public int getAdjustedWidth() {
		return adjustedWidth;
	}

	/**
	 * Must be set before the creative is applied for the adjusted width to be reported; with a
	 * null callback adjustedWidth is still recorded.
	 */
	public void setPageCallback(OnNewsPageController pageCallback) {
		this.pageCallback = pageCallback;
	}

	/**
	 * Must be set before createView, since the layout adjustment and the choice of default image
	 * both read it.
	 */
	public void setAutoAdjustView(boolean autoAdjustView) {
		this.autoAdjustView = autoAdjustView;
	}

	protected boolean isZhCnLocale() {
		// Country CN and language zh must both match, ignoring case, so zh-TW or en-CN get the
		// standard images.
		return Locale.getDefault().getCountry().equalsIgnoreCase("CN") && Locale.getDefault().getLanguage().equalsIgnoreCase("zh");
	}
}
