/*
 * The constructor wires the clients in the order the chrome client needs. The chrome client gets
 * the web view first, then the web view gets the chrome client so its video-end bridge can reach
 * it.
 */
package com.ixtenix.funnetworks.ui.videogallery.webview;

import android.app.Activity;

import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;

/**
 * Full-screen dialog showing the video gallery page in a VideoEnabledWebView. Back first leaves
 * a full-screen video, then closes the dialog.
 */
public class VideoGalleryDialog extends ImmersiveDialog {

    private final VideoEnabledWebView webView;
    private final VideoEnabledWebChromeClient chromeClient;

    public VideoGalleryDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        webView = new VideoEnabledWebView(activity);
        chromeClient = new VideoEnabledWebChromeClient(webView, activity);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new O7WebViewClient(activity));
        setContentView(webView);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // A true result means the chrome client used the press; only false lets Back close the
        // dialog.
        if (!chromeClient.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
