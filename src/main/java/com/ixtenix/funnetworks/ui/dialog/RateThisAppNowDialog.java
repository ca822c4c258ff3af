/*
 * Rate prompt shown with a five-day gap that can be turned off for good through a stored flag. The
 * back key records the current time under the same timestamp key RateThisAppDialog reads, then
 * dismisses. Dismiss reasons go to a listener shared with the view.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

/**
 * Dialog asking user to rate the app now.
 *
 */
public class RateThisAppNowDialog extends O7Dialog {

	/**
	 * This key string is identical to RateThisAppDialog's, so both dialogs read and write one
	 * stored timestamp.
	 */
	public final static String PN_DISPLAYED_TIMESTAMP = "rateDialogLastDisplayedTimestamp";
	public final static String PN_CAN_DISPLAY_AGAIN = "rateDialogCanShowAgain";

	/**
	 * 86,400,000 ms × 5 = 432,000,000 ms, which is five days and still within int range.
	 */
	public final static long RATE_DIALOG_DISPLAY_INTERVAL = 60*60*24*1000*5;
	public final static long RATE_DIALOG_DISPLAY_INTERVAL_DEBUG = 0;

	private String rateMarketMessage;
	private OnDismissReasonListener onDismissReasonListener;
	
	private final RateThisAppNowView rateThisAppNowView;

	public interface OnDismissReasonListener {
		void onDismissReason(String reason);
	}
	
	public RateThisAppNowDialog(Context context, String rateMarketMessage) {
		super((RateThisAppNowView) View.inflate(context, R.layout.rate_this_app_now, null));
		
		this.rateMarketMessage = rateMarketMessage;
		rateThisAppNowView = (RateThisAppNowView) getDialogInterface().getDialogView();
		
		// Every key event reports "not-now" before the key code is checked, not only back.
		// Returning true consumes all keys.
		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(onDismissReasonListener != null){
					onDismissReasonListener.onDismissReason("not-now");
				}

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// commit writes the timestamp synchronously before dismiss, so the next
					// canShow sees the new five-day gap.
					Util.getGridSharedPreferences(getContext()).edit()
							.putLong(PN_DISPLAYED_TIMESTAMP, System.currentTimeMillis()).commit();
					dismiss();
		        }
		        return true;
			}
		});
	}

	@Override
	public void show() {
		if(!canShow()){
			Logger.debug("Can't show Rate this app dialog. At least one of the conditions is false.");
		} else {
			if(!rateThisAppNowView.isInitialised()){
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
		
		// With no message, no connection or no store URL, the stored values are not read and the
		// dialog stays hidden.
		if (rateMarketMessage != null && Util.isOnline(getContext()) && rateThisAppNowView.getStoreUrl() != null) {

			SharedPreferences settings = Util.getGridSharedPreferences(getContext());
			
			// Check if the dialog may be shown again.
			boolean canShowAgain = settings.getBoolean(PN_CAN_DISPLAY_AGAIN, true);
			
			if(canShowAgain){
				// Check since last display and minimum interval
				long lastDisplayed = settings.getLong(PN_DISPLAYED_TIMESTAMP, 0);
				long interval = System.currentTimeMillis() - lastDisplayed;
				long minInterval = RATE_DIALOG_DISPLAY_INTERVAL;
				// The debug switch is read from RateThisAppView, the same flag RateThisAppDialog
				// uses.
				if(RateThisAppView.debugMode)
					minInterval = RATE_DIALOG_DISPLAY_INTERVAL_DEBUG;
	
				canShow = interval >= minInterval;
			}
		}
		return canShow;
	}

	private void init() {
		rateThisAppNowView.init(this, rateMarketMessage);
	}

	public String getRateMarketMessage() {
		return rateMarketMessage;
	}

	public RateThisAppNowView getRateThisAppView() {
		return rateThisAppNowView;
	}
	
	public void setOnDismissReasonListener(OnDismissReasonListener onDismissReasonListener){
		this.onDismissReasonListener = onDismissReasonListener;
		// Forwards the same listener to the view, so reasons raised inside the view and by the
		// back key reach one receiver.
		rateThisAppNowView.setOnDismissReasonListener(onDismissReasonListener);
	}
}
