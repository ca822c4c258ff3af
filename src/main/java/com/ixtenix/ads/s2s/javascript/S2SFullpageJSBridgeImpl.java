package com.ixtenix.ads.s2s.javascript;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.s2s.S2SAdapterEventCallback;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SFullpageAdapterJSInfoProvider;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SFullpageJSBridge;
import com.ixtenix.ads.s2s.presenters.interfaces.VASTPresenter;
import com.ixtenix.ads.s2s.presenters.vast.Communication;
import com.ixtenix.ads.s2s.utils.DeviceSizeProvider;
import com.ixtenix.funnetworks.FunNetworks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * The JavaScript to java native bridge for full-page s2s ad view.
 */
public class S2SFullpageJSBridgeImpl extends S2SBaseJSBridgeImpl implements S2SFullpageJSBridge {

    /**
     * The fullpage-specific provider, kept beside the base field so its extra methods can be
     * called.
     */
    private S2SFullpageAdapterJSInfoProvider adapterJSInfoProvider;
    private VASTPresenter currentVASTPresenter;
    /**
     * failed is set by fail() and stops finish() from reporting a close; isVast is set from native
     * code through isVast().
     */
    private boolean failed, isVast;
    private String[] endCardClickTrackers;
    private String[] endCardImpressionTrackers;
    private boolean isRewarded;

    public S2SFullpageJSBridgeImpl(final S2SFullpageAdapterJSInfoProvider adapterJSInfoProvider,
                                   final S2SAdapterEventCallback adapterEventCallback,
                                   final Handler uiHandler,
                                   final BaseConfig config,
                                   final Context context, final DeviceSizeProvider deviceSizeProvider, final boolean isRewarded) {
        super(adapterJSInfoProvider, adapterEventCallback, uiHandler, config, context, deviceSizeProvider);
        this.adapterJSInfoProvider = adapterJSInfoProvider;
        this.isRewarded = isRewarded;
    }

    @Override
    @JavascriptInterface
    public void fail() {
        // Set before the callback so a finish() that follows the failure does not also report a
        // close.
        failed = true;
        adapterEventCallback.adLoadFailed("String JS fail", O7LoadStatus.OTHER);
    }

    /**
     * Drops the presenter's Communication mapping, keyed by its hash code as a string, then unpins
     * this bridge from JavaScript.
     */
    private void cleanUp() {
        if (currentVASTPresenter != null) {
            Communication.removeInstanceMapping("" + currentVASTPresenter.hashCode());
        }
        unpinJSInterface(this);
    }

    @Override
    protected void destroy() {
        cleanUp();
    }
    /**
     * Gets a resource.
     * @param rawResourcePath - A raw resource path identifier.
     * @param defPackage - A default package identifier.
     * @return The raw string resource.
     */
    @JavascriptInterface
    public String loadFromResource(final String rawResourcePath, final String defPackage) {
        // Resolves the resource by name at runtime; getIdentifier returns 0 when no match exists.
        final int rawId = context.getResources().getIdentifier(rawResourcePath, null, defPackage);
        return getResourceAsString(rawId);
    }

    /**
     * Gets a resource.
     * @param resourceId - The id in the given context.
     * @return The string representation of the given resource.
     */
    private String getResourceAsString(final int resourceId) {
        final StringBuilder builder = new StringBuilder();

        // Lines are joined with no separator, so line breaks in the resource are lost.
        final BufferedReader br = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(resourceId)));
        try {
            String s;
            while ((s = br.readLine()) != null) {
                builder.append(s);
            }
        } catch (IOException e) {
            // A read error is only logged, and whatever was read so far is returned.
            mLogger.debug(e + "");
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                mLogger.debug(e + "");
            }
        }
        return builder.toString();
    }

    /**
     * Gets a decoded base64 string.
     * @param encodedBase64String - An encoded base 64 string.
     * @return The decoded base64 string.
     * @throws UnsupportedEncodingException If the named charset is not supported
     */
    @JavascriptInterface
    public String decodeBase64(final String encodedBase64String) throws UnsupportedEncodingException {
        // Base64.decode throws IllegalArgumentException on malformed input; the bytes are read as
        // UTF-8.
        final byte[] decoded = Base64.decode(encodedBase64String, Base64.DEFAULT);
        return new String(decoded, "UTF-8");
    }

    /**
     * Called from JavaScript to issue a reward; does nothing here.
     */
    @JavascriptInterface
    public void issueReward() {
    }

    /**
     * Enables the close button.
     */
    @JavascriptInterface
    public void enableCloseButton() {
        // The VAST button calls below need setCurrentVASTPresenter to have been called first, or
        // they throw NullPointerException.
        currentVASTPresenter.getVASTCommunicationInterface().enableCloseButton();
    }

    /**
     * Enables the replay button.
     */
    @JavascriptInterface
    public void enableReplayButton() {
        currentVASTPresenter.getVASTCommunicationInterface().enableReplayButton();
    }

    /**
     * Disables the replay button.
     */
    @JavascriptInterface
    public void disableReplayButton() {
        currentVASTPresenter.getVASTCommunicationInterface().disableReplayButton();
    }

    /**
     * Enables the click.
     */
    @JavascriptInterface
    public void enableClick() {
        currentVASTPresenter.getVASTCommunicationInterface().enableClick();
    }

    /**
     * Gets the O7 URL.
     * @return The O7 URL, or null if there is no activity.
     */
    @JavascriptInterface
    public String getO7Url() {
        String result = null;
        // The activity is held weakly and may already be gone, in which case null is returned to
        // JavaScript.
        final Activity activity = adapterJSInfoProvider.getWeakReferenceActivity();
        if (activity != null) {
            result = FunNetworks.getGridUrl(0L, 0L,
                    FunNetworks.getBaseUrl(context), activity, false, false, null);
            mLogger.debug("burek", "getO7Url: " + result);
        }
        return result;
    }

    /**
     * Enables the mute button.
     */
    @JavascriptInterface
    public void enableMuteButton() {
        currentVASTPresenter.getVASTCommunicationInterface().enableMuteButton();
    }

    /**
     * Disables the mute button.
     */
    @JavascriptInterface
    public void disableMuteButton() {
        currentVASTPresenter.getVASTCommunicationInterface().disableMuteButton();
    }

    /**
     * Sets the delay in seconds before the close button is shown.
     * @param closeButtonAppearanceDelay - The delay in seconds.
     */
    @JavascriptInterface
    public void showCloseButtonDelayedSeconds(final int closeButtonAppearanceDelay) {
        adapterJSInfoProvider.setCloseButtonDelayedSeconds(closeButtonAppearanceDelay);
    }

    /**
     * Is VAST setter.
     * @param isVast - If it is VAST
     */
    @Override
    public void isVast(final boolean isVast) {
        this.isVast = isVast;
    }

    /**
     * Close ad.
     */
    @Override
    @JavascriptInterface
    public void finish() {
        // The base close runs first; a close is reported only for VAST ads that did not fail.
        super.finish();
        if (!failed && isVast) {
            // adClosed takes a cancelled flag. failed is always false here, so this is a normal
            // close, which the adapter reports with its own rewarded flag.
            adapterEventCallback.adClosed(failed);
        }

    }

    /**
     * Fullpage ads do not have a width.
     * @throws RuntimeException always.
     */
    @JavascriptInterface
    @Override
    public int adWidth() {
        // JavaScript calls end up here on the bridge, so this exception reaches the JavaScript
        // side instead of returning a size.
        throw new RuntimeException("adWidth() not supported on clips and interstitials.");
    }

    /**
     * Fullpage ads do not have a height.
     * @throws RuntimeException always.
     */
    @JavascriptInterface
    @Override
    public int adHeight() {
        throw new RuntimeException("adHeight() not supported on clips and interstitials.");
    }

    /**
     * Screen width getter, density independent pixel width.
     * @return The width of the screen in density independent pixels.
     */
    @JavascriptInterface
    @Override
    public int screenWidth() {
        // Fullpage markup works in density-independent units, unlike banners, which use device
        // pixels.
        return deviceSizeProvider.getScreenWidthLP();
    }

    /**
     * Screen height getter, density independent pixel height.
     * @return The height of the screen in density independent pixels.
     */
    @JavascriptInterface
    @Override
    public int screenHeight() {
        return deviceSizeProvider.getScreenHeightLP();
    }

    /**
     * Sets the close upon completion flag.
     * @param closeUponCompletion True if shall close upon completion.
     */
    @JavascriptInterface
    public void setCloseUponCompletion(boolean closeUponCompletion) {
        adapterJSInfoProvider.setCloseUponCompletion(closeUponCompletion);
    }

    /**
     * Close button click action.
     */
    @JavascriptInterface
    public void close() {
        currentVASTPresenter.getVASTCommunicationInterface().close();
    }

    @JavascriptInterface
    public boolean isRewarded() {
        return isRewarded;
    }

    /**
     * Gets the end card click trackers.
     * @return The end card click trackers.
     */
    @Override
    public String[] getEndcardClickTrackers() {
        return endCardClickTrackers;
    }

    /**
     * Get the end card impression trackers.
     * @return the end card impression trackers.
     */
    @Override
    public String[] getEndcardImpressionTrackers() {
        return endCardImpressionTrackers;
    }

    /**
     * Execute JavaScript.
     * @param javascript - The javascript to execute.
     */
    @Override
    public void exec(final String javascript) {
        // WebView must be used on the UI thread, and JavaScript bridge calls arrive on another
        // thread, so the call is posted.
        uiHandler.post(new Runnable() {
            @Override public void run() {
                webView.loadUrl("javascript:" + javascript);
            }
        });
    }

    /**
     * Called from JavaScript with the video type; ignored.
     * @param videoType - The video type.
     */
    @JavascriptInterface
    public void setVideoType(final int videoType) {
    }

    /**
     * Sets the current VAST viewing presenter.
     * @param currentVASTPresenter - The current VAST presenter.
     */
    @Override
    public void setCurrentVASTPresenter(final VASTPresenter currentVASTPresenter) {
        this.currentVASTPresenter = currentVASTPresenter;
    }

    /**
     * Shows the end card.
     * @param htmlString - The end card html string.
     * @param widthString - The end card width.
     * @param heightString - The end card height.
     */
    @JavascriptInterface
    public void showEndCard(final String htmlString, final String widthString, final String heightString) {
        mLogger.debug("showEndCard");
        // Integer.parseInt throws NumberFormatException on non-numeric strings; the size is set
        // before the end card is shown so it lays out at that size.
        setWidth(Integer.parseInt(widthString));
        setHeight(Integer.parseInt(heightString));
        adapterJSInfoProvider.showEndCard(htmlString);
    }

    /**
     * End card click trackers setter.
     * @param endcardClickTrackers - The end card click trackers.
     */
    @JavascriptInterface
    public void setEndCardClickTrackers(final String[] endcardClickTrackers) {
        // Null arrays are logged as "null"; the array is stored as given, not copied.
        mLogger.debug("setEndCardClickTrackers = " + (endcardClickTrackers == null ? "null" : Arrays.asList(endcardClickTrackers)));
        this.endCardClickTrackers = endcardClickTrackers;
    }

    /**
     * End card impression trackers setter.
     * @param endCardImpressionTrackers - The end card impression trackers.
     */
    @JavascriptInterface
    public void setEndCardImpressionTrackers(final String[] endCardImpressionTrackers) {
        mLogger.debug("setEndCardImpressionTrackers = " + (endCardImpressionTrackers == null ? "null" : Arrays.asList(endCardImpressionTrackers)));
        this.endCardImpressionTrackers = endCardImpressionTrackers;
    }
}
