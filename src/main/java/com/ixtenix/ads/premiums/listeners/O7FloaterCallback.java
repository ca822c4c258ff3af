/*
 * Host queries for floater ads: whether floaters may show, keyword checks for floater status and
 * location, back-press listener registration, and interstitial fetch-interval checks.
 */
package com.ixtenix.ads.premiums.listeners;

import android.content.Context;

import com.ixtenix.talkingfriends.ad.BaseAdManager;

import java.util.Set;

public interface O7FloaterCallback {
	boolean canShowFloaters();

	boolean isFloater(Set<String> interstitialKeywords);

	boolean positionInKeywords(String adLocation, Set<String> interstitialKeywords);

	void addOnBackPressedListener(BaseAdManager.OnBackPressedListener backPressedListener);

	void removeOnBackPressedListener(BaseAdManager.OnBackPressedListener backPressedListener);

	void setOnBackPressedListener(BaseAdManager.OnBackPressedListener backPressedListener);

	boolean hasEnoughTimePassedToFetchInterstitial(Context context);

	boolean ignoreInterstitialLoadInterval();
}
