/*
 * Banner provider named "jinke" that builds no view and no grid parameters; every fresh-ad request
 * returns false.
 */
package com.ixtenix.talkingfriends.ad;

import android.view.View;

public class JinkeAdProvider extends AdProviderBase {

	public JinkeAdProvider(AdManager manager, int width) {
		super(manager);
		name = "jinke";
	}

	@Override
	public boolean requestFreshAd() {
		return false;
	}

	@Override
	protected BaseAdManager.GridParams newGridParams() {
		return null;
	}

	@Override
	protected View getAdView() {
		return null;
	}
}
