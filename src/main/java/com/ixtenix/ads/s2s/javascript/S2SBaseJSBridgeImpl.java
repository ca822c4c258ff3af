/*
 * execJS starts a run by building a WebView that exposes this object to the template script. The
 * script calls the annotated methods on the WebView's JavaScript thread to pull its parameters,
 * test mode, sizes and user agent, and to push back the response, URLs, trackers, size and
 * fingerprint. The response and fingerprint go straight to the info provider; the rest is kept in
 * fields that the adapter reads through the S2SBaseJSBridge getters. finish or destroy ends the
 * run, and subclasses decide what fail and the size queries do.
 */
package com.ixtenix.ads.s2s.javascript;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.s2s.S2SAdapterEventCallback;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBaseAdapterJSInfoProvider;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBaseJSBridge;
import com.ixtenix.ads.s2s.utils.DeviceSizeProvider;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs a server-to-server ad template (JavaScript) in an off-screen WebView and takes what the
 * template reports through the "O7S2S" JavaScript interface: the ad markup and its type, the
 * base URL, the tracking URLs, the size and the fingerprint. The template asks for the adapter's
 * grid parameters (getParams), test mode, the screen size and the user agent.
 */
public abstract class S2SBaseJSBridgeImpl implements S2SBaseJSBridge {

    /**
     * What the template's ad response holds: a VAST video or MRAID markup.
     */
    public enum S2SResponseType {
        VAST,
        MRAID
    }

    /**
     * The name the script uses to reach this object; destroy removes the interface under the same
     * name.
     */
    static final String JS_INTERFACE_NAME = "O7S2S";

    /**
     * Bridges the JavaScript side still calls; held here so that they live as long as the script.
     */
    private static final Set<Object> sPinned = new HashSet<>();

    protected final S2SBaseAdapterJSInfoProvider adJSInfoProvider;
    protected final S2SAdapterEventCallback adapterEventCallback;
    protected final Handler uiHandler;
    protected final BaseConfig config;
    protected final Context context;
    protected final DeviceSizeProvider deviceSizeProvider;
    protected final O7AdsLogger mLogger;
    /**
     * Created and destroyed only in runnables on uiHandler, so all WebView calls stay on the UI
     * thread.
     */
    protected WebView webView;

    private String baseUrl;
    private String beacon;
    private String userAgent;
    private String[] clickTrackers;
    private String[] impressionTrackers;
    private int width;
    private int height;

    public S2SBaseJSBridgeImpl(final S2SBaseAdapterJSInfoProvider adJSInfoProvider,
                               final S2SAdapterEventCallback adapterEventCallback,
                               final Handler uiHandler,
                               final BaseConfig config,
                               final Context context, final DeviceSizeProvider deviceSizeProvider) {
        this.adJSInfoProvider = adJSInfoProvider;
        this.adapterEventCallback = adapterEventCallback;
        this.uiHandler = uiHandler;
        this.config = config;
        this.context = context;
        this.deviceSizeProvider = deviceSizeProvider;
        this.mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);
    }

    /**
     * Loads the template into a new WebView on the UI thread; the template starts on load.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void execJS(final Context context, final String function) {
        // Pinned before posting, so the bridge is held from the start of the run until destroy
        // unpins it.
        pinJSInterface(this);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                webView = new WebView(context);
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                // Read from the new WebView's settings, so getUserAgent returns null until this
                // runnable has run.
                userAgent = settings.getUserAgentString();
                // Added before the load so the object is already in place when the script first
                // runs.
                webView.addJavascriptInterface(S2SBaseJSBridgeImpl.this, JS_INTERFACE_NAME);
                // The script goes in the head of an otherwise empty page. The base URL is whatever
                // was set before this runnable runs, and no history URL is kept.
                webView.loadDataWithBaseURL(baseUrl, "<html><head><script>" + function + "</script></head><body></body></html>",
                        "text/html", "UTF-8", null);
            }
        });
    }

    protected static void pinJSInterface(Object bridge) {
        // Locked because pinning and unpinning happen on different threads: destroy can be reached
        // from finish on the JavaScript thread.
        synchronized (sPinned) {
            sPinned.add(bridge);
        }
    }

    protected static void unpinJSInterface(Object bridge) {
        synchronized (sPinned) {
            sPinned.remove(bridge);
        }
    }

    /**
     * Lets go of the script.
     */
    protected void destroy() {
        unpinJSInterface(this);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Null when destroy runs twice or before the runnable in execJS has made the
                // WebView; in that case there is nothing to tear down.
                if (webView != null) {
                    webView.stopLoading();
                    webView.removeJavascriptInterface(JS_INTERFACE_NAME);
                    webView.destroy();
                    webView = null;
                }
            }
        });
    }

    // Called by the template.

    @JavascriptInterface
    public String getParams() {
        // Only methods marked @JavascriptInterface are visible to the script; these two pass its
        // questions on to the info provider.
        return adJSInfoProvider.getParams();
    }

    @JavascriptInterface
    public boolean isTestMode() {
        return adJSInfoProvider.isTestMode();
    }

    /**
     * The ad the template got: type "VAST" or "MRAID", then the response itself.
     */
    @JavascriptInterface
    public void setAdResponse(final String type, final String adResponse) {
        S2SResponseType responseType;
        try {
            // valueOf needs an exact constant name: "vast" throws IllegalArgumentException and
            // null throws NullPointerException, and both lead to fail().
            responseType = S2SResponseType.valueOf(type);
        } catch (RuntimeException e) {
            fail();
            return;
        }
        adJSInfoProvider.setAdResponseAndType(responseType, adResponse);
    }

    @JavascriptInterface
    public void setBaseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @JavascriptInterface
    public void setBeacon(final String beacon) {
        this.beacon = beacon;
    }

    @JavascriptInterface
    public void setClickTrackers(final String[] clickTrackers) {
        this.clickTrackers = clickTrackers;
    }

    @JavascriptInterface
    public void setImpressionTrackers(final String[] impressionTrackers) {
        this.impressionTrackers = impressionTrackers;
    }

    @JavascriptInterface
    public void setFingerPrint(final int fingerPrint) {
        // The fingerprint is handed on at once rather than kept here.
        adJSInfoProvider.setJSFingerPrint(fingerPrint);
    }

    @JavascriptInterface
    public void click() {
        // Clicks go to the adapter's event callback straight away.
        adapterEventCallback.adClicked();
    }

    /**
     * The template is done with the ad.
     */
    @JavascriptInterface
    public void finish() {
        // Ends the run through destroy: the bridge is unpinned at once, and the WebView is torn
        // down later on the UI handler.
        destroy();
    }

    /**
     * The template could not get an ad.
     */
    @JavascriptInterface
    public abstract void fail();

    @JavascriptInterface
    public abstract int adWidth();

    @JavascriptInterface
    public abstract int adHeight();

    @JavascriptInterface
    public abstract int screenWidth();

    @JavascriptInterface
    public abstract int screenHeight();

    // S2SBaseJSBridge

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @JavascriptInterface
    @Override
    public void setWidth(int width) {
        // Also reachable from the script; width and height stay 0 until the template sets them.
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @JavascriptInterface
    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @JavascriptInterface
    @Override
    public String getUserAgent() {
        // Exposed to the script as well, so it can read the WebView's own user agent.
        return userAgent;
    }

    @Override
    public String getBeacon() {
        return beacon;
    }

    @Override
    public String[] getClickTrackers() {
        return clickTrackers;
    }

    @Override
    public String[] getImpressionTrackers() {
        return impressionTrackers;
    }
}
