/*
 * Lets a downloaded ad script run inside an invisible WebView and call back into Java. execJS
 * posts to the main thread, builds a WebView with JavaScript on, records its user agent into the
 * interface, registers the interface under the script's name and loads a page that holds only the
 * script. From then on the script calls the interface's annotated methods, which read slot sizes
 * through a JSCallback and hand results to the subclass, and Java can push more script with exec.
 * All WebView work, teardown included, goes through the interface's main-thread handler, so
 * creation, exec and destroy run in the order they were posted.
 */
package com.ixtenix.talkingfriends.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixtenix.funnetworks.util.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs a server-to-server ad template: the template's script runs in a hidden web view and talks
 * back through a JSInterface, named "o7" in the script, which loads the ad it fetched (loadAd),
 * reports failure (fail) and the ad's trackers. Interfaces the script may still call are pinned so
 * they stay reachable.
 */
public class S2SProtocol {
    private static final String TAG = "S2SProtocol";

    /**
     * The global name under which the script sees the interface.
     */
    static final String JS_INTERFACE_NAME = "o7";

    /** What the template can learn of the ad's slot. */
    public interface JSCallback {
        int getAdWidth();

        int getAdHeight();

        int getScreenWidth();

        int getScreenHeight();

        float getDPI();
    }

    /** The calls a template makes; each ad kind overrides the ones it takes. */
    public static abstract class JSInterface {
        /** The main thread, where the web view lives and the ad is loaded. */
        protected final Handler qhandler = new Handler(Looper.getMainLooper());
        /** The web view's user agent, for the trackers the ad fires. */
        protected String userAgent;

        /**
         * Supplies the sizes the script asks for; the getters below only forward to it.
         */
        private final JSCallback callback;
        /**
         * Set by execJS on the main thread and cleared by destroy; exec and destroy check it for
         * null, so both do nothing before the page exists or after teardown.
         */
        private WebView webView;

        public JSInterface(JSCallback callback) {
            this.callback = callback;
        }

        /**
         * Only methods marked JavascriptInterface are reachable from the script, and WebView calls
         * them on its own background thread, not the main thread.
         */
        @JavascriptInterface
        public int getAdWidth() {
            return callback.getAdWidth();
        }

        @JavascriptInterface
        public int getAdHeight() {
            return callback.getAdHeight();
        }

        @JavascriptInterface
        public int getScreenWidth() {
            return callback.getScreenWidth();
        }

        @JavascriptInterface
        public int getScreenHeight() {
            return callback.getScreenHeight();
        }

        @JavascriptInterface
        public float getDPI() {
            return callback.getDPI();
        }

        @JavascriptInterface
        public abstract String getParams();

        @JavascriptInterface
        public abstract String getTimestampAndPayload();

        @JavascriptInterface
        public abstract void fail();

        /**
         * By default a fetched ad counts as a failure; ad kinds that take content override this.
         */
        @JavascriptInterface
        public void loadAd(String content) {
            fail();
        }

        /**
         * By default, content the script asks to keep is loaded at once.
         */
        @JavascriptInterface
        public void storeAd(String content) {
            loadAd(content);
        }

        /**
         * This setter and the tracker hooks below ignore their input unless a subclass overrides
         * them.
         */
        @JavascriptInterface
        public void setBaseUrl(String baseUrl) {
        }

        @JavascriptInterface
        public void setFingerPrint(int fingerPrint) {
        }

        @JavascriptInterface
        public void setClickTrackers(String[] urls) {
        }

        @JavascriptInterface
        public void setImpressionTrackers(String[] urls) {
        }

        @JavascriptInterface
        public void logEvent(String event) {
            Logger.debug(TAG, "event " + event);
        }

        @JavascriptInterface
        public void logEventData(String event, String data) {
            Logger.debug(TAG, "event " + event + ": " + data);
        }

        /** The template is done: its web view goes. */
        @JavascriptInterface
        public void finish() {
            // destroy posts to the main thread, because this call arrives on the bridge thread and
            // the WebView may only be touched on the main one.
            destroy();
        }

        /** Runs script in the template's page. */
        public void exec(final String js) {
            // Posting keeps this in order with execJS and destroy; a javascript: URL runs the code
            // in the page that is already loaded.
            qhandler.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.loadUrl("javascript:" + js);
                    }
                }
            });
        }

        /**
         * Protected so subclasses can tear down early; a second call finds the view already null
         * and does nothing.
         */
        protected void destroy() {
            qhandler.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.destroy();
                        webView = null;
                    }
                }
            });
        }
    }

    /**
     * Strong references that keep an interface alive while the script may still call it; an
     * interface that is never unpinned stays in memory together with everything it refers to.
     */
    private static final Set<JSInterface> pinned = new HashSet<JSInterface>();

    public static void pinJSInterface(JSInterface jsInterface) {
        // Synchronized because pinning and unpinning can come from any thread.
        synchronized (pinned) {
            pinned.add(jsInterface);
        }
    }

    public static void unpinJSInterface(JSInterface jsInterface) {
        synchronized (pinned) {
            pinned.remove(jsInterface);
        }
    }

    /** Starts the template's script in a new hidden web view (on the main thread). */
    public static void execJS(final Context context, final String script, final JSInterface jsInterface) {
        // Uses the interface's main-thread handler, since a WebView must be created and used on
        // that thread.
        jsInterface.qhandler.post(new Runnable() {
            @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
            @Override
            public void run() {
                try {
                    WebView webView = new WebView(context);
                    webView.getSettings().setJavaScriptEnabled(true);
                    // Captured before the page loads, so trackers can send the same user agent.
                    jsInterface.userAgent = webView.getSettings().getUserAgentString();
                    // Registered before loading, so the script finds o7 as soon as it runs.
                    webView.addJavascriptInterface(jsInterface, JS_INTERFACE_NAME);
                    // Set before loading, so exec calls posted after this task reach the page.
                    jsInterface.webView = webView;
                    // The script runs inline in the head of an otherwise empty page; no base URL
                    // and no history URL are given.
                    webView.loadDataWithBaseURL(null, "<html><head><script>" + script
                            + "</script></head><body></body></html>", "text/html", "UTF-8", null);
                } catch (Exception e) {
                    // Any failure while building the view is logged and reported through fail, so
                    // the interface still learns that the attempt ended.
                    Logger.error(TAG, "template", e);
                    jsInterface.fail();
                }
            }
        });
    }
}
