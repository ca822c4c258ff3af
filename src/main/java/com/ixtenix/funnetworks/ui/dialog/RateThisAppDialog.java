/*
 * Rate prompt that shows only if a market message and store URL exist and the device is online. It
 * also requires fewer than 3 recorded displays and at least 16 hours since the stored timestamp.
 * The view is inflated in the constructor; show runs the check and binds the view on first use.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

/**
 * Dialog asking user to rate the app.
 *
 */
public class RateThisAppDialog extends O7Dialog {

	public final static String PN_DISPLAYED_COUNT = "rateDialogDisplayedCount";
	public final static String PN_DISPLAYED_TIMESTAMP = "rateDialogLastDisplayedTimestamp";
	public final static String PN_RATED = "rateDialogRated";

	public final static int RATE_DIALOG_MAX_DISPLAYED_COUNT = 3;
	public final static int RATE_DIALOG_MAX_DISPLAYED_COUNT_DEBUG = 9999;
	/**
	 * 86,400,000 ms × 2 / 3 = 57,600,000 ms, which is 16 hours; every step fits in int.
	 */
	public final static long RATE_DIALOG_DISPLAY_INTERVAL = 60*60*24*1000*2/3;
	public final static long RATE_DIALOG_DISPLAY_INTERVAL_DEBUG = 0;

	private String rateMarketMessage;
	
	private final RateThisAppView rateThisAppView;

	public RateThisAppDialog(Context context, String rateMarketMessage) {
		// The layout root must be a RateThisAppView or the cast throws.
		super((RateThisAppView) View.inflate(context, R.layout.rate_this_app, null));
		
		this.rateMarketMessage = rateMarketMessage;
		rateThisAppView = (RateThisAppView) getDialogInterface().getDialogView();
	}

	@Override
	public void show() {
		if(!canShow()){
			Logger.debug("Can't show Rate this app dialog. At least one of the conditions is false.");
		} else {
			// The view is bound on first show and again whenever its initialised flag is false.
			if(!rateThisAppView.isInitialised()){
				init();
			}
			super.show();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	public boolean canShow() {
		
		boolean canShow = false;
		
		// Any failed precondition leaves canShow false, so the stored counters are not read.
		if (rateMarketMessage != null && Util.isOnline(getContext()) && rateThisAppView.getStoreUrl() != null) {

			SharedPreferences settings = Util.getGridSharedPreferences(getContext());
			
			// A missing count reads as 0, so the first check passes the limit of 3, or 9999 in
			// debug mode.
			int displayCount = settings.getInt(PN_DISPLAYED_COUNT, 0);
			int maxDisplayCount = RATE_DIALOG_MAX_DISPLAYED_COUNT;
			if(RateThisAppView.debugMode)
				maxDisplayCount = RATE_DIALOG_MAX_DISPLAYED_COUNT_DEBUG;
			
			// Check since last display and minimum interval
			long lastDisplayed = settings.getLong(PN_DISPLAYED_TIMESTAMP, 0);
			// A missing timestamp reads as 0, so the interval is the whole current epoch time and
			// always passes.
			long interval = System.currentTimeMillis() - lastDisplayed;
			long minInterval = RATE_DIALOG_DISPLAY_INTERVAL;
			if(RateThisAppView.debugMode)
				minInterval = RATE_DIALOG_DISPLAY_INTERVAL_DEBUG;

			canShow = displayCount < maxDisplayCount && interval >= minInterval;
		}
		return canShow;
	}

	private void init() {
		rateThisAppView.init(this, rateMarketMessage);
	}

	public String getRateMarketMessage() {
		return rateMarketMessage;
	}

	public RateThisAppView getRateThisAppView() {
		return rateThisAppView;
	}
}
