package com.ixtenix.ads.s2s.javascript;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.s2s.S2SAdapterEventCallback;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBannerJSBridge;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBaseAdapterJSInfoProvider;
import com.ixtenix.ads.s2s.utils.DeviceSizeProvider;

/**
 * Implementation of all things needed between JavaScript and a WebView for
 * event delivery of native events and getting information out of the WebView
 * for server to server banners.
 */
public class S2SBannerJSBridgeImpl extends S2SBaseJSBridgeImpl implements S2SBannerJSBridge {

    /**
     * Gets all the necessary info for the S2SBannerJSBridge implementation to create the required info.
     * @param adJSInfoProvider - the adapter info provider.
     * @param adapterEventCallback - the adapter event callback.
     * @param uiHandler - the Handler that is used for running on the UI thread.
     * @param config - the configuration file that is currently being used.
     * @param context - Context
     * @param deviceSizeProvider - provider of the device screen sizes.
     */
    public S2SBannerJSBridgeImpl(
            final S2SBaseAdapterJSInfoProvider adJSInfoProvider,
            final S2SAdapterEventCallback adapterEventCallback,
            final Handler uiHandler,
            final BaseConfig config,
            final Context context, final DeviceSizeProvider deviceSizeProvider)
    {
        super(adJSInfoProvider, adapterEventCallback, uiHandler, config, context, deviceSizeProvider);
    }

    /**
     * Used from within the ad markup to request the width of the ad container.
     * @return Width of the ad container.
     */
    @JavascriptInterface
    @Override
    public int adWidth() {
        // Falls back to 320 when the container has no measured width yet, so the markup never lays
        // out at zero.
        int realWidth = getWidth();
        return realWidth > 0 ? realWidth : 320;
    }

    /**
     * Used from within the ad markup to request the height of the ad container.
     * @return Height of the ad container.
     */
    @JavascriptInterface
    @Override
    public int adHeight() {
        // Falls back to 50 when the container has no measured height yet; together with the width
        // above this gives a 320x50 banner.
        int realHeight = getHeight();
        return realHeight > 0 ? realHeight : 50;
    }

    /**
     * Screen width getter, device pixel width.
     * @return The width of the screen in pixels.
     */
    @JavascriptInterface
    @Override
    public int screenWidth() {
        // Banners get raw device pixels, while fullpage ads report density-independent pixels
        // instead.
        return deviceSizeProvider.getScreenWidth();
    }

    /**
     * Screen height getter, device pixel height.
     * @return The height of the screen in pixels.
     */
    @JavascriptInterface
    @Override
    public int screenHeight() {
        return deviceSizeProvider.getScreenHeight();
    }

    /**
     * Called from the JavaScript when the advert has failed to load.
     */
    @Override
    @JavascriptInterface
    public void fail() {
        // The JavaScript gives no reason, so a fixed message and OTHER status are reported.
        adapterEventCallback.adLoadFailed("Ad failed.", O7LoadStatus.OTHER);
    }
}
