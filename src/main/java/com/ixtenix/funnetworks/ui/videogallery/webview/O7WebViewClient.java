/*
 * Routes links followed in the gallery web view: marked links leave the app, the index page loads
 * normally, and everything else is loaded explicitly.
 */
package com.ixtenix.funnetworks.ui.videogallery.webview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtenix.funnetworks.util.ActionUtils;

public class O7WebViewClient extends WebViewClient {

	private static final String INDEX_URL = "play.html";
	private Context context;

	/**
	 * @param context
	 */
	O7WebViewClient(Context context) {
		this.context = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("o7urlhttp://")) {
			url = url.replace("o7urlhttp://", "http://");
			ActionUtils.openByUri((Activity)context, Uri.parse(url));
		} else {
			if(url.contains(INDEX_URL)) {
				return false;
			}
			view.loadUrl(url);
		}

		return true;
	}
}
