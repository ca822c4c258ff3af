/*
 * Handles the news UI events: open, show, texture failure, click and close. Each event asks
 * NewsManager whether its NewsContext is still the current one, passes that result to
 * NewsEventReporter and returns it to the caller. Shows and clicks also send impression and click
 * calls to the backend on short-lived threads, and handler preparation is started on background
 * threads. Per-opening state is the close-on-pause flag and a bitmask of creative positions
 * already counted, and both open and close reset the two.
 */
package com.ixtenix.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.creative.PromoCreativeData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StringUtils;

public class NewsInteraction {

    protected final String TAG = getClass().getSimpleName();

    /**
     * One bit for each creative position whose impression call has been sent since the last open
     * or close.
     */
    private int creativeImpressionCallBits;
    private boolean shouldUiCloseOnPause;
    private int backendCallTimeoutMs = 30000;

    private NewsManager newsManager;
    private NewsEventReporter newsEventReporter;

    protected boolean nonClassicEnabled;

    protected String placementId;

    /**
     * Resets the per-opening state before reporting, then starts handler preparation on a new
     * thread so the caller does not wait for it.
     */
    public boolean opened(final NewsContext context) {
        Log.d(TAG, "News UI opened");

        boolean res = newsManager.validateNewsContext(context);

        shouldUiCloseOnPause = false;
        creativeImpressionCallBits = 0;

        newsEventReporter.onNewsOpen(context, res);

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                context.getPreparer().startPreparingHandlersForOpen();
            }
        });
        t.start();

        return res;
    }

    public boolean textureLoadFailed(NewsContext context, NewsCreativeHandler handler, boolean isOverlayImage) {
        Log.d(TAG, "News UI texture loading failed handler: " + handler);

        // Spring's Assert.isTrue throws IllegalArgumentException here when the handler is not in
        // the context, before anything is reported.
        validateNewsCreativeHandler(context, handler);

        boolean res = newsManager.validateNewsContext(context);

        newsEventReporter.onCreativeTextureError(context, handler, isOverlayImage, res);

        return res;
    }

    public boolean shown(NewsContext newsContext, final NewsCreativeHandler handler) {
        Log.d(TAG, "News UI shown handler: " + handler);

        final NewsContext context = newsContext;

        validateNewsCreativeHandler(context, handler);

        boolean res = newsManager.validateNewsContext(context);

        shouldUiCloseOnPause = false;

        newsEventReporter.onCreativeShow(context, handler, res);

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                context.getPreparer().startPreparingHandlerForShow(handler);
            }
        });
        t.start();

        // The impression is sent at most once per creative position for each opening.
        checkAndMakeImpressionToBackend(handler.getCreativeData());

        return res;

    }

    /**
     * Sends the impression only if the creative has an impression URL and its position bit is
     * still clear, then sets that bit. Example: position 2 gives mask 4; with bits 0 the call is
     * made and bits become 4, and a second show of that position returns false. Java uses only the
     * low five bits of an int shift count, so position 32 shares the bit of position 0.
     */
    protected boolean checkAndMakeImpressionToBackend(PromoCreativeData creative) {
        boolean res = false;
        if (StringUtils.hasText(creative.getImpressionUrl())) {
            int posPlus1 = 1 << creative.getPosition();
            boolean call = ((creativeImpressionCallBits & posPlus1) != posPlus1);
            if (call) {
                makeImpressionToBackend(creative.getImpressionUrl());
                creativeImpressionCallBits |= posPlus1;
                res = true;
            }
        }

        return res;
    }

    protected void makeImpressionToBackend(String url) {
        Log.d(TAG, "Making impression to BE with URL: " + url);

        callBackend(url, "Error in impression response");

    }

    public boolean clicked(NewsContext newsContext, NewsCreativeHandler handler, Context context) {
        Log.d(TAG, "News UI was clicked inside from handler: " + handler);

        validateNewsCreativeHandler(newsContext, handler);

        boolean res = newsManager.validateNewsContext(newsContext);

        // The close-on-pause flag comes from the news data, so after a click the UI may close when
        // the app pauses. Open, show and close set it back to false.
        shouldUiCloseOnPause = newsContext.getData().isShouldCloseOnClick();

        newsEventReporter.onCreativeClick(newsContext, handler, res);

        String clickUrl = handler.getCreativeData().getClickUrl();
        String actionUrl = handler.getCreativeData().getActionUrl();

        // With an action URL, the click URL is only sent to the backend and the action URL is
        // opened. Without one, the click URL itself is opened and no backend click call is made.
        if (StringUtils.hasText(actionUrl)) {
            makeClickToBackend(clickUrl);
            makeAction(actionUrl, context);
        } else {
            makeAction(clickUrl, context);
        }

        return res;
    }

    protected void makeClickToBackend(String url) {
        Log.d(TAG, "Making click to BE with URL: " + url);

        callBackend(url, "Error in click response");
    }

    protected void makeAction(String url, Context context) {
        Log.d(TAG, "Opening URL: " + url);

        Util.openURL(url, context);
    }

    public boolean shouldCloseOnPause(NewsContext context) {
        Log.d(TAG, "News UI should close itself on pause: " + shouldUiCloseOnPause);

        return shouldUiCloseOnPause;
    }

    public boolean closed(NewsContext context) {
        Log.d(TAG, "News UI close/back button clicked");

        boolean res = newsManager.validateNewsContext(context);

        shouldUiCloseOnPause = false;

        creativeImpressionCallBits = 0;

        newsEventReporter.onNewsClose(context, res);

        return res;
    }

    /**
     * Returns the handler's index in the preparer's list, or throws IllegalArgumentException
     * through Assert.isTrue when the handler is absent.
     */
    protected int validateNewsCreativeHandler(NewsContext context, NewsCreativeHandler handler) {
        int i = context.getPreparer().getCreativeHandlers().indexOf(handler);

        Assert.isTrue(i != -1, String.format("Handler %s not found in context %s", handler, context));

        return i;
    }

    public NewsCreativeHandler getUpcomingCreativeHandler(NewsContext context) {
        // Always the first handler; an empty list makes get(0) throw IndexOutOfBoundsException.
        return context.getPreparer().getCreativeHandlers().get(0);
    }

    /**
     * Makes the request on a new thread with read and connect timeouts of backendCallTimeoutMs,
     * and nothing is returned to the caller. Any exception is only logged, and the connection is
     * disconnected in finally once it has been opened.
     */
    protected void callBackend(String url, String info) {
        final String link = url;
        final String message = info;

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection connection = null;

                try {
                    URL url = new URL(adjustBackendLink(link));

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(backendCallTimeoutMs);
                    connection.setConnectTimeout(backendCallTimeoutMs);
                    connection.setRequestProperty("USER-AGENT", "");

                    // For codes above 400 the error body is read and logged when it is not empty.
                    if (connection.getResponseCode() > 400) {
                        InputStream in = connection.getErrorStream();

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        FileCopyUtils.copy(in, bos);

                        String error = new String(bos.toByteArray());
                        if (!error.isEmpty()) {
                            Log.w(TAG, message + ": " + error);
                        }
                    }

                } catch (Exception e) {
                    Log.w(TAG, message, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

            }
        });

        t.start();
    }

    /**
     * Subclasses can rewrite the URL here before the call; in this class it is returned unchanged.
     */
    protected String adjustBackendLink(String link) {
        return link;
    }

    public NewsManager getNewsManager() {
        return newsManager;
    }

    public void setNewsManager(NewsManager newsManager) {
        this.newsManager = newsManager;
    }

    public NewsEventReporter getNewsEventReporter() {
        return newsEventReporter;
    }

    public void setNewsEventReporter(NewsEventReporter newsEventReporter) {
        this.newsEventReporter = newsEventReporter;
    }

    public boolean isNonClassicEnabled() {
        return nonClassicEnabled;
    }

    public void setNonClassicEnabled(boolean nonClassicEnabled) {
        this.nonClassicEnabled = nonClassicEnabled;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    /**
     * Logs the status of each handler of the current context, or a warning when there is no
     * context or the handler list is null or empty.
     */
    public void dumpAllStatus() {
        NewsContext context = newsManager.getCurrentNewsContext();
        if (context == null) {
            Log.w(TAG, "No context");
        } else {
            List<NewsCreativeHandler> handlers = context.getPreparer().getCreativeHandlers();
            if (handlers == null || handlers.isEmpty()) {
                Log.w(TAG, "No handlers");
            } else {
                for (NewsCreativeHandler h : handlers) {
                    dumpCreativeHandlerStatus(h);
                }
            }
        }
    }

    public void dumpCreativeHandlerStatus(NewsCreativeHandler handler) {
        Log.i(TAG, "Checking creative handler: " + handler);

        NewsCreativeData d = handler.getNewsCreativeData();
        Log.i(TAG, "* Data: " + d);

        Log.i(TAG, "* Button: " + d.getButtonType() + " text: " + d.getButtonText());

        if (handler.isReady()) {
            Log.i(TAG, "** Ready");

            Log.i(TAG, "** Background Image: " + d.getBackgroundImagePosition());
            Log.i(TAG, "*** Url: " + d.getBackgroundImageUrl());
            // Shifting right by 10 divides the byte count by 1024, so 5120 bytes logs as 5 kB and
            // anything under 1024 bytes logs as 0.
            Log.i(TAG, "*** Cache: " + (handler.getBackgroundImageData().length >> 10) + " kB "
                    + handler.getBackgroundImageHandler().getCache().getFilePath());

            if (handler.shouldUseOverlayImage()) {
                Log.i(TAG, "** Overlay Image: " + d.getOverlayImagePosition());
                Log.i(TAG, "*** Url: " + d.getOverlayImageUrl());
                Log.i(TAG, "*** Cache: " + (handler.getOverlayImageData().length >> 10) + " kB "
                        + handler.getOverlayImageHandler().getCache().getFilePath());
            }
        } else if (handler.isPreparing()) {
            Log.w(TAG, "** Preparing...");
        } else {
            Log.w(TAG, "** Not prepared / Error");
        }
    }
}
