/*
 * Runs a five-star rating dialog through up to three screens: star selection, then either a store
 * prompt or a comment form. init wires every listener and starts analytics on "Rate2RatingScr".
 * Touches on the star strip update selectedStarIndex through selectStars. The rate button then
 * calls onRateButtonPressed, which swaps screens, marks the dialog as rated in preferences and
 * updates currentScreen. dismiss reads currentScreen, selectedStarIndex and settings to log the
 * exit and bump the display count and timestamp, so init must run before dismiss.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

public class RateThisAppView extends RelativeLayout implements O7DialogInterface, NonObfuscatable {

	private static final String TAG = RateThisAppView.class.getSimpleName();
	
	/**
	 * Background alpha on the 0–255 scale for the disabled send button. The enabled state uses
	 * 255.
	 */
	private static final int SEND_BUTTON_DISABLED_ALPHA_VALUE = 100;
	
	public static boolean debugMode = false;
	
	/**
	 * Array order is star order. Index i in stars matches index i here, and the rating sent or
	 * logged is i + 1.
	 */
	private static final int[] STAR_IDS = {
		R.id.rate_star1,
		R.id.rate_star2,
		R.id.rate_star3,
		R.id.rate_star4,
		R.id.rate_star5,
	};
	
	private Dialog dialog;
	private SharedPreferences settings;

	private ViewGroup mainLayout;
	private View buttonClose;

	private ViewGroup rateMainLayout;
	private View[] stars;
	/**
	 * -1 means no star chosen yet. Otherwise it holds 0–4.
	 */
	private int selectedStarIndex = -1;
	private ViewGroup starsLayout;
	private View rateButton;
	
	private ViewGroup rateGoodRatingLayout;
	private TextView rateGoodRatingOnMarketText;
	private View rateGoodRatingButton;
	
	private ViewGroup rateBadRatingLayout;
	private EditText rateBadRatingEditText;
	private View rateBadRatingButton;
	private boolean initialised = false;

	private Rect padding = new Rect();
	/**
	 * Analytics screen name. It is set by init and onRateButtonPressed and read by dismiss.
	 */
	private String currentScreen;

	/**
	 * Compared with the zero-based star index. With the default 4, only the fifth star (index 4)
	 * reaches the store screen, and four stars (index 3) get the comment form.
	 */
	private int minimumStarsForGPlay = 4;
	
	public RateThisAppView(Context context) {
		super(context);
	}

	public RateThisAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RateThisAppView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mainLayout = (ViewGroup)findViewById(R.id.o7DialogMainLayout);
		buttonClose = findViewById(R.id.rateButtonClose);

		rateMainLayout = (ViewGroup)findViewById(R.id.rateMainLayout);
		
		stars = new View[STAR_IDS.length];
		for (int i = 0; i < stars.length; i++) {
			stars[i] = findViewById(STAR_IDS[i]);
		}
		starsLayout = (ViewGroup)findViewById(R.id.rateMainStarLayout);
		rateButton = findViewById(R.id.rateMainButton);
		
		rateGoodRatingLayout = (ViewGroup)findViewById(R.id.rateGoodRatingLayout);
		rateGoodRatingOnMarketText = (TextView)findViewById(R.id.rateGoodRatingOnMarketText);
		rateGoodRatingButton = findViewById(R.id.rateGoodRatingButton);
		
		rateBadRatingLayout = (ViewGroup)findViewById(R.id.rateBadRatingLayout);
		rateBadRatingEditText = (EditText)findViewById(R.id.rateBadRatingEditText);
		rateBadRatingButton = findViewById(R.id.rateBadRatingButton);

		if (isInEditMode()) {
			// Makes the rate button visible in the layout editor preview. At runtime, selectStars
			// makes it visible.
			rateButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fills padding from the background drawable's padding. The width ignores the incoming
		// spec: e.g. padding 20 and 20 with 40px stars gives 20 + 40*5 + 20 = 240, and a 300px
		// background makes the limit max(300, 240) = 300. Star 0 must be an ImageView with a
		// drawable.
		mainLayout.getBackground().getPadding(padding);

		int starLayoutMinimumWidth = (
				padding.left + 
				((ImageView)stars[0]).getDrawable().getIntrinsicWidth() * 
				stars.length + 
				padding.right
				);

		int minimumWidth = mainLayout.getBackground().getIntrinsicWidth();
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(Math.max(minimumWidth, starLayoutMinimumWidth), MeasureSpec.AT_MOST), 
				heightMeasureSpec
				);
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
		String _dismissText = "close";
		// Only on the rating screen with a star chosen does the exit count as "rated_but_closed".
		// Every other case logs "close".
		if(currentScreen.equals("Rate2RatingScr") && selectedStarIndex > -1) {
			// stars selected but closed before rating
			_dismissText = "rated_but_closed";
		}
		
		Analytics.logEvent(currentScreen, new Object[]{"action", _dismissText});
		
		// increase rate dialog displayed count and set last displayed timestamp
		int rateDialogDisplayedCount = settings.getInt("rateDialogDisplayedCount", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("rateDialogDisplayedCount", ++rateDialogDisplayedCount);
		editor.putLong("rateDialogLastDisplayedTimestamp", System.currentTimeMillis());
		editor.commit();

		// Hides any keyboard left open by the comment field.
		Util.hideSoftKeyboard(getContext(), this);

		dialog = null;	
	}

	@SuppressWarnings("deprecation")
	public void init(final Dialog dialog, String rateMarketMessage) {
		this.dialog = dialog;
		
		// Each init restarts analytics on the rating screen.
		currentScreen = "Rate2RatingScr";
		
		settings = Util.getGridSharedPreferences(getContext());

		buttonClose.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				dialog.dismiss();
			}
		});
		
		// select stars
		starsLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Rect drawRect = new Rect();
				v.getDrawingRect(drawRect);
				
				if (drawRect.contains((int)event.getX(), (int)event.getY())) {
					// Maps x to an index by proportion: width 250 and x 120 give 120/250*5 = 2.4,
					// which truncates to 2, the third star. Rect.contains excludes the right edge,
					// so the index stays at most 4. Returning true consumes moves as well, so
					// dragging updates the selection.
					selectStars((int)(event.getX() / v.getWidth() * stars.length));
				}
				
				return true;
			}
		});

		rateButton.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				
				onRateButtonPressed();
			}
		});
		
		// open store page
		rateGoodRatingOnMarketText.setText(rateMarketMessage);
		rateGoodRatingButton.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				rateOnMarket();
				
				if(dialog != null) {
					dialog.dismiss();
				}
			}
		});

		rateBadRatingEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only text counts as empty, so send is enabled only for non-blank
				// text.
				if (s.toString().trim().length() > 0) {
					rateBadRatingButton.getBackground().setAlpha(255);
					rateBadRatingButton.setEnabled(true);
				} else {
					rateBadRatingButton.getBackground().setAlpha(SEND_BUTTON_DISABLED_ALPHA_VALUE);
					rateBadRatingButton.setEnabled(false);
				}
			}
		});
		
		// The watcher fires only on edits, so the disabled state is set here to match the
		// initially empty field.
		rateBadRatingButton.getBackground().setAlpha(SEND_BUTTON_DISABLED_ALPHA_VALUE);
		rateBadRatingButton.setEnabled(false);
		rateBadRatingButton.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				
				// The request runs off the UI thread. The dialog is dismissed without waiting, and
				// failures are only printed. The comment text is read inside the thread, and the
				// rating sent is selectedStarIndex + 1.
				new Thread() {
					@Override
					public void run() {
						try {
							RESTClient.getString(
									FunNetworks.getRateUrl(
											FunNetworks.getBaseUrl(getContext()),
											selectedStarIndex + 1, 
											getContext()
											),
									rateBadRatingEditText.getText().toString()
									);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				
				Util.hideSoftKeyboard(getContext(), rateBadRatingEditText);
				Analytics.logEvent("Rate2CommentScr", new Object[]{"action", "sent"});
				dialog.dismiss();				
			}
		});
		
		initialised = true;
	}

	private void selectStars(int starIndex) {
		selectedStarIndex = starIndex;
		rateButton.setVisibility(View.VISIBLE);
		
		for (int i = 0; i < stars.length; i++) {
			// Selects stars up to and including the index, e.g. index 2 selects stars 0, 1 and 2
			// and clears 3 and 4.
			if(i <= starIndex) {
				stars[i].setSelected(true);
			} else {
				stars[i].setSelected(false);
			}
		}
	}
	
	private void onRateButtonPressed() { 
		rateMainLayout.setVisibility(View.GONE);

		// With no star chosen, -1 is below any non-negative threshold, so the comment screen
		// opens.
		if (selectedStarIndex >= minimumStarsForGPlay) {
			rateGoodRatingLayout.setVisibility(View.VISIBLE);
			currentScreen = "Rate2StoreScr";
		} else {
			rateBadRatingLayout.setVisibility(View.VISIBLE);
			currentScreen = "Rate2CommentScr";
		}

		// mark rate dialog as rated
		int rateDialogDisplayedCount = RateThisAppView.debugMode ? 9999 : 3;
		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt("rateDialogDisplayedCount", rateDialogDisplayedCount);
		editor.putBoolean("rateDialogRated", true);
		editor.commit();
		
		// log rate dialog rate button
		Analytics.logEvent("Rate2RatingScr", new Object[] { "action", "rate", "Rate2RatingScr", selectedStarIndex + 1 });
	}

	/**
	 * Start store activity.
	 */
	private void rateOnMarket() {
		Uri marketUri = Uri.parse(getStoreUrl());
		Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);

		try {
			getContext().startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			return;
		}
		
		// Logged only when a store activity actually started.
		Analytics.logEvent("Rate2StoreScr", new Object[]{"action", "rate"});
	}

	public String getStoreUrl() {
		return Util.getGridSharedPreferences(getContext()).getString("rateAppUrl", null);
	}

	public boolean isInitialised() {
		return initialised; 
	}

	/**
	 * The value is a zero-based star index, so 3 means four stars or more go to the store screen.
	 */
	public void setMinimumStarsForGPlay(int minimumStarsForGPlay) {
		this.minimumStarsForGPlay  = minimumStarsForGPlay;
	}

	public boolean setTextColor(String colorRGB) {
		try {
			// Color.parseColor accepts forms such as "#RRGGBB". An unparsable string throws, which
			// is caught and returns false.
			int textColor = Color.parseColor(colorRGB);

			final int[] TEXT_COLOR_IDS = {
					R.id.rateDialogTitle,
					R.id.rateBadRatingTitleText,
					R.id.rateGoodRatingOnMarketText,
					R.id.rateGoodRatingOnMarketTitleText
			};

			for (int textId : TEXT_COLOR_IDS) {
				// A missing view would fail inside the try and return false, leaving any colors
				// already set in place.
				TextView textView = (TextView)findViewById(textId);
				textView.setTextColor(textColor);
			}

			return true;
		} catch (Exception e) {
			Logger.error(TAG, "", e);

		}

		return false;
	}
}
