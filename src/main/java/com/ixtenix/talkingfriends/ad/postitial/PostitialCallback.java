/*
 * Reports postitial retrieval and display, and answers queries for the activity, debug mode and
 * show permission.
 */
package com.ixtenix.talkingfriends.ad.postitial;

import android.app.Activity;

public interface PostitialCallback {
	public void postitialRetrieved();
	
	public void postitialShown();
	
	
	public Activity getActivity();
	
	public boolean isInDebugMode();
	
	public boolean canShowPostitial();
}
