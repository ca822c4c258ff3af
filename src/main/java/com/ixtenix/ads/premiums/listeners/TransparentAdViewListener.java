/*
 * Listener for a transparent ad view: banner load, failure, click, expand and collapse events,
 * floater load failure, show and hide, soft pause or resume, and keyword checks.
 */
package com.ixtenix.ads.premiums.listeners;

import android.app.Activity;

import com.ixtenix.ads.interfaces.O7LoadStatus;

import java.util.Set;

public interface TransparentAdViewListener {
	boolean isFloater(Set<String> interstitialKeywords);

	boolean positionInKeywords(String adLocation, Set<String> interstitialKeywords);

	void floaterLoadFailed();

	void onBannerLoaded();

	void onBannerFailed(O7LoadStatus reason);

	void onBannerClicked();

	void onBannerExpanded();

	void onBannerCollapsed(Activity activity);

	void resetBannerLoadCheck();

	void softPause();

	void softResume();

	void floaterAdShown(String inAppVideoLocation, boolean softPause);

	void floaterAdHidden(boolean callInternal);
}
