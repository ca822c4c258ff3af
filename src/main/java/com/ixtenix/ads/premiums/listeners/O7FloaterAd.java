/*
 * Contract for a floater ad built on O7Ad. Callers wire in callbacks, a listener and shared
 * preferences through setters. They load the ad with a loaded-listener, show it at a named
 * location and later hide it.
 */
package com.ixtenix.ads.premiums.listeners;

import android.content.SharedPreferences;

import com.ixtenix.ads.interfaces.O7Ad;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.premium.Premium;
import com.ixtenix.talkingfriends.ad.premium.PremiumHiddenCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumLoadFailedCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumShownCallback;

public interface O7FloaterAd extends O7Ad {
	void setFloaterCallback(O7FloaterCallback floaterCallback);
	
	void setFloaterListener(AdInterfaces.FloaterListener floaterListener);
	
	void setAdShownCallback(PremiumShownCallback adShownCallback);

	void setAdHiddenCallback(PremiumHiddenCallback adHiddenCallback);

	void setLoadFailedCallback(PremiumLoadFailedCallback loadFailedCallback);

	void setSoftCallback(O7SoftCallbacks softCallback);

	void loadAd(Premium.AdLoadedListener adLoadedListener);

	/**
	 * Returns a boolean result of the show attempt; this overload passes no Premium.Listener.
	 */
	boolean showAd(String adLocation);

	boolean showAd(String adLocation, Premium.Listener listener);

	/**
	 * soft picks between two hide modes, chosen by the caller.
	 */
	void hideAd(boolean soft);

	void setAppSharedPreferences(SharedPreferences preferences);

}
