/*
 * Adds a delayed notification banner to the game wall view. Each show raises a shared counter and
 * each hide lowers it. After every change, a check runs half a second later on the main thread and
 * shows the banner while the counter is positive.
 */
package com.ixtenix.gamewall.publisher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.cybeto.gamewall.interfaces.ViewContainerClient;
import com.ixtenix.funnetworks.util.Logger;

public abstract class GWManager extends GameWallPublisherManagerV2 implements ViewContainerClient{
	
	private volatile int nGWBannerOK;
	
	/**
	 * Guards hideInternal so that a nested call made while a hide is in progress is ignored, and
	 * the counter drops once per outer hide.
	 */
	private int reentered = 0;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	public GWManager(Activity activity, ViewGroup placeholderViewGroup) {
		super(activity, placeholderViewGroup);
	}
	
	@Override
	protected void showInternal() {
		super.showInternal();

		enableGWBanner();
	}
	
	@Override
	protected void hideInternal() {
		if(reentered == 0) {
			try {
				reentered++;
	
				super.hideInternal();
				
				disableGWBanner();
	
			} finally {
				reentered--;
			}
		}
	}
	
	public void enableGWBanner() {
		nGWBannerOK++;
		toggleGWBannerMaybe();
	}

	public void disableGWBanner() {
		nGWBannerOK--;
		toggleGWBannerMaybe();
	}

	/**
	 * Toggle GW banner based on nGWBannerOK value. The switch is posted with a
	 * delay on the UI thread, so many intermediate toggles can be avoided and
	 * the banner doesn't flicker.
	 */
	private void toggleGWBannerMaybe() {
		// The counter is read when the runnable runs, not when it is posted, so a quick hide
		// followed by a show settles on the final count.
		uiHandler.postDelayed(new Runnable() {
			public void run() {
				if(this != null && getGameWall() != null) {
					if (nGWBannerOK > 0) {
						getGameWall().toggleNotificationShowing(true);
						Logger.debug("==1420==", "showGWBanner");
					} else {
						getGameWall().toggleNotificationShowing(false);
						Logger.debug("==1420==", "hideGWBanner");
					}
				}
			}
		}, 500);
	}
}
