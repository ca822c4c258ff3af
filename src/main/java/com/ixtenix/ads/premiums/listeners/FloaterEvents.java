/*
 * Logging hooks for floater ad events: fetch, in-context request, load, load failure, waterfall
 * start, timeout, show call, show, show failure, click and close.
 */
package com.ixtenix.ads.premiums.listeners;

import com.ixtenix.ads.adapters.FloaterAdapter;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.managers.FloaterAdManager;

public interface FloaterEvents {
	void logAdFetch(FloaterAdapter floaterAdapter, FloaterAdManager manager);

	/**
	 * Unlike the other hooks, this one takes no adapter, only an action string, an ad position
	 * string and the manager.
	 */
	void logInContextAdRequest(String action, String adPosition, FloaterAdManager manager);

	void logAdLoaded(FloaterAdapter floaterAdapter, FloaterAdManager manager);

	/**
	 * reason carries the load status explaining why loading failed.
	 */
	void logAdLoadFailed(FloaterAdapter floaterAdapter, FloaterAdManager floaterAdManager, O7LoadStatus reason);

	void logAdClicked(FloaterAdapter floaterAdapter, FloaterAdManager manager);

	void logAdShown(FloaterAdapter floaterAdapter, FloaterAdManager manager);

	/**
	 * isTimedOut says whether this close was flagged as timed out.
	 */
	void logAdClosed(FloaterAdapter floaterAdapter, FloaterAdManager manager, boolean isTimedOut);

	void logAdShowFailed(FloaterAdapter floaterAdapter, FloaterAdManager manager);

	void logWaterfallStarted(FloaterAdapter floaterAdapter, FloaterAdManager manager);

	void logTimeoutCalled(FloaterAdapter floaterAdapter, FloaterAdManager manager);

	void logShowCalled(FloaterAdapter floaterAdapter, FloaterAdManager manager);
}
