package com.ixtenix.ads.adapters;

import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7AdapterInfo;

/**
 * softPause is meant to be followed by softResume for the same ad once it closes. onAdShownFail
 * receives only the ad type, not adapter details.
 */
public interface AdOpenCloseCallback {

	/**
	 * Pause methods when an ad is shown
	 */
	void softPause(O7AdInfo O7AdInfo);

	/**
	 * Resume methods when the ad is closed
	 */
	void softResume(O7AdInfo O7AdInfo);

	/**
	 * Callback for when ad fails to show
	 */
	void onAdShownFail(O7AdType adType);

	/**
	 * Callback for when ad is shown
	 */
	void onAdShown(O7AdapterInfo adapterInfo);

	/**
	 * Callback for when ad is closed and if it was rewarded
	 */
	void onAdClosed(O7AdapterInfo adapterInfo, boolean isRewarded);

	/**
	 * Callback for when ad is clicked
	 */
	void onAdClicked(O7AdapterInfo adapterInfo);

}
