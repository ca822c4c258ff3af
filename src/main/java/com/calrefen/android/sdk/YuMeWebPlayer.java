/*
 * Calls WebViewSetup.setup() on every construction and then creates a WebViewHandlerImpl as its
 * handler.
 */
package com.calrefen.android.sdk;

public class YuMeWebPlayer {

    YuMeWebViewHandler.Handler handler;
    
    public YuMeWebPlayer() {
        WebViewSetup.setup();
        handler = new WebViewHandlerImpl();
    }
}
