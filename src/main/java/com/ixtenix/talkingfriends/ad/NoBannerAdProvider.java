/*
 * Provider that never shows a banner: it has no ad view, every request for a fresh ad returns
 * false, and its grid parameters are an empty anonymous subclass.
 */
package com.ixtenix.talkingfriends.ad;

import android.view.View;

public class NoBannerAdProvider extends AdProviderBase<BaseAdManager.GridParams> {

    public NoBannerAdProvider(BaseAdManager gridAdManager) {
        super(gridAdManager);
        name = "NoBanner";
    }

    @Override
    protected View getAdView() {
        return null;
    }

    @Override
    public boolean requestFreshAd() {
        return false;
    }

    @Override
    protected BaseAdManager.GridParams newGridParams() {
        return new BaseAdManager.GridParams() {
        };
    }
}
