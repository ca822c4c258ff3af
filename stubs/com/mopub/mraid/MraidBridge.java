// Stand-in for the MoPub SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.mopub.mraid;

import android.content.Context;
import android.webkit.WebView;

public class MraidBridge {
    public static class MraidWebView extends WebView {
        public MraidWebView(Context context) {
            super(context);
        }
    }
}
