// Stand-in for the VAST/MRAID SDK (nexage source kit, repackaged; no registry serves it): a plain
// view over a WebView, not an MRAID renderer. It loads the creative (MRAIDHtmlProcessor) and
// answers its listeners: loaded when the page is done, a link the creative follows is opened
// through the native feature listener, "mraid://close" closes. As an interstitial it is shown in
// a full-screen dialog with a close button (after the given delay); showing tells the listener
// expand, closing tells it close. cancelLoad before the page is done gives loadCancelled.
package o7.org.nexage.sourcekit.mraid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import o7.org.nexage.sourcekit.mraid.internal.MRAIDHtmlProcessor;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDLog;

public class MRAIDView extends RelativeLayout {

    private static final String TAG = "MRAIDView";

    private final MRAIDViewListener listener;
    private final MRAIDNativeFeatureListener nativeFeatureListener;
    private final MRAIDNativeFeatureListener loadListener;
    private final int showCloseButtonDelayedSeconds;
    private final WebView webView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private Button closeButton;
    private boolean loaded;
    private boolean loadCancelled;
    private boolean shown;
    private boolean delayedClosing;
    private int width = ViewGroup.LayoutParams.MATCH_PARENT;
    private int height = ViewGroup.LayoutParams.MATCH_PARENT;

    public MRAIDView(Context context, String baseUrl, String data, String[] supportedNativeFeatures,
            MRAIDViewListener listener, MRAIDNativeFeatureListener nativeFeatureListener, boolean isInDebugMode) {
        this(context, baseUrl, data, supportedNativeFeatures, listener, nativeFeatureListener, false, null, 0,
                false, isInDebugMode);
    }

    public MRAIDView(Context context, String baseUrl, String data, String[] supportedNativeFeatures,
            MRAIDViewListener listener, MRAIDNativeFeatureListener nativeFeatureListener, boolean isInterstitial,
            MRAIDNativeFeatureListener loadListener, int showCloseButtonDelayedSeconds, boolean isRewarded,
            boolean isInDebugMode) {
        super(context);
        this.listener = listener;
        this.nativeFeatureListener = nativeFeatureListener;
        this.loadListener = loadListener;
        this.showCloseButtonDelayedSeconds = showCloseButtonDelayedSeconds;
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (loaded || loadCancelled) {
                    return;
                }
                loaded = true;
                MRAIDLog.d(TAG, "loaded " + url);
                if (MRAIDView.this.listener != null) {
                    MRAIDView.this.listener.mraidViewLoaded(MRAIDView.this, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mraid://close")) {
                    close();
                } else {
                    open(url);
                }
                return true;
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.loadDataWithBaseURL(baseUrl, MRAIDHtmlProcessor.processRawHtml(data), "text/html", "UTF-8", null);
    }

    public WebView getCurrentWebView() {
        return webView;
    }

    protected void open(String url) {
        if (nativeFeatureListener != null) {
            nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
        }
    }

    public void setBarCodeLayout(LinearLayout barCodeLayout) {
        if (barCodeLayout != null) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_BOTTOM);
            addView(barCodeLayout, params);
        }
    }

    public void setRootColour(int colour) {
        setBackgroundColor(colour);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void enableDelayedClosing() {
        delayedClosing = true;
    }

    public boolean delayedClosingEnabled() {
        return delayedClosing;
    }

    /** Builds the interstitial's dialog: this view, centred at its set size, and a close button. */
    public void setupDlg() {
        dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        RelativeLayout root = new RelativeLayout(getContext());
        root.setBackgroundColor(Color.BLACK);
        LayoutParams params = new LayoutParams(width, height);
        params.addRule(CENTER_IN_PARENT);
        root.addView(this, params);
        closeButton = new Button(getContext());
        closeButton.setText("X");
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeParams.addRule(ALIGN_PARENT_TOP);
        closeParams.addRule(ALIGN_PARENT_RIGHT);
        root.addView(closeButton, closeParams);
        dialog.setContentView(root);
    }

    public boolean canShow() {
        return loaded && !loadCancelled && !shown && dialog != null;
    }

    public void showAsInterstitial() {
        if (!canShow()) {
            return;
        }
        shown = true;
        dialog.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeButton.setVisibility(View.VISIBLE);
            }
        }, showCloseButtonDelayedSeconds * 1000L);
        if (listener != null) {
            listener.mraidViewExpand(this);
        }
    }

    /** Gives up a load that has not finished: the load listener is told loadCancelled. */
    public void cancelLoad() {
        if (loaded || loadCancelled) {
            return;
        }
        loadCancelled = true;
        webView.stopLoading();
        if (loadListener != null) {
            loadListener.loadCancelled();
        }
    }

    /** Closes; with delayed closing an interstitial's dialog stays until runDelayedClosingRoutine. */
    public void close() {
        if (!delayedClosing && dialog != null) {
            dialog.dismiss();
        }
        if (listener != null) {
            listener.mraidViewClose(this);
        }
    }

    public void runDelayedClosingRoutine() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
        }
        webView.destroy();
    }
}
