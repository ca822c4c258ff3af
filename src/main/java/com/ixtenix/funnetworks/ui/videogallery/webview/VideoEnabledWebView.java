/*
 * Enables JavaScript and registers a bridge object for the page. JavascriptInterface calls arrive
 * on a WebView background thread, so the bridge posts to the UI thread before the stored chrome
 * client closes the custom view.
 */
package com.ixtenix.funnetworks.ui.videogallery.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebView whose HTML5 videos can play full screen: the page's script tells it through the
 * "_VideoEnabledWebView" interface when a video ends, and the full-screen view is then closed.
 */
public class VideoEnabledWebView extends WebView {

    /**
     * Kept because the bridge needs the client. It is null until one is set, and the video-end
     * call then does nothing.
     */
    private WebChromeClient chromeClient;

    public VideoEnabledWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void notifyVideoEnd() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (chromeClient != null) {
                            chromeClient.onHideCustomView();
                        }
                    }
                });
            }
        }, "_VideoEnabledWebView");
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        chromeClient = client;
        super.setWebChromeClient(client);
    }
}
