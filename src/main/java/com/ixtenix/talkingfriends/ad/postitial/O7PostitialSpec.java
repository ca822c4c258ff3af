/*
 * Contract for a postitial implementation: it takes a PostitialCallback, the Application at init,
 * and the Activity on resume and pause.
 */
package com.ixtenix.talkingfriends.ad.postitial;

import android.app.Activity;
import android.app.Application;

public interface O7PostitialSpec {
	public void setupCallback(PostitialCallback callback);
	
	public void onResume(final Activity activity);
	
	public void onPause(final Activity activity);
	
	public void init(Application app);
}
