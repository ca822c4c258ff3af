/*
 * Handles the news UI's lifecycle events (open, texture failure, show, click, pause query and
 * close). Each event checks the context against the manager, reports the event and returns whether
 * the context is still current. Open and show start image preparation on new threads. Show also
 * sends each creative's impression URL at most once per open, tracked by position in a bit mask
 * that open and close reset. Clicks may report a click URL and then open a URL; every backend call
 * is a fire-and-forget HTTP request on its own thread. Set the manager and reporter before the
 * open, show, click or close calls.
 */
package com.ixtenix.funnetworks.promo.news;

import android.content.Context;

import com.ixtenix.promo.news.creative.PromoCreativeData;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsEventReporter;
import com.ixtenix.promo.news.NewsManager;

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

	private NewsManager newsManager;
	private NewsEventReporter newsEventReporter;

	/**
	 * Set from the creative data on click and cleared on open, show and close, so only a click
	 * whose data asks to close on click makes the UI close on pause.
	 */
	private boolean shouldUiCloseOnPause;
	/**
	 * Bit n set means the impression for the creative at position n was already sent during the
	 * current open.
	 */
	private int creativeImpressionCallBits;

	/**
	 * Used for both the connect and the read timeout of backend calls: 30 seconds.
	 */
	private int backendCallTimeoutMs = 30 * 1000;

	// News open

	public boolean opened(final NewsContext newsContext) {
		Log.d(TAG, "News UI opened");

		// A stale context does not stop the open; the return value only tells the caller about it.
		boolean validContext = newsManager.validateNewsContext(newsContext);

		// A new open starts with no impressions sent and no pending close on pause.
		shouldUiCloseOnPause = false;
		creativeImpressionCallBits = 0;

		newsEventReporter.onNewsOpen(newsContext, validContext);

		// Prepare the upcoming creatives' image textures
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the caller's thread so image preparation does not hold up the open; it
				// starts even for a stale context.
				newsContext.getPreparer().startPreparingHandlersForOpen();
			}
		});
		thread.start();

		return validContext;
	}

	// Creative prepare

	public boolean textureLoadFailed(NewsContext newsContext,
			NewsCreativeHandler creativeHandler, boolean overlayImage) {
		Log.d(TAG, "News UI texture loading failed handler: " + creativeHandler);
		// Throws before anything is reported if the handler is not one of the context's prepared
		// handlers.
		validateNewsCreativeHandler(newsContext, creativeHandler);

		boolean validContext = newsManager.validateNewsContext(newsContext);
		newsEventReporter.onCreativeTextureError(newsContext, creativeHandler,
				overlayImage, validContext);
		return validContext;
	}

	public boolean shown(final NewsContext newsContext,
			final NewsCreativeHandler creativeHandler) {
		Log.d(TAG, "News UI shown handler: " + creativeHandler);
		validateNewsCreativeHandler(newsContext, creativeHandler);

		boolean validContext = newsManager.validateNewsContext(newsContext);

		shouldUiCloseOnPause = false;

		newsEventReporter.onCreativeShow(newsContext, creativeHandler,
				validContext);

		// Prepare the next creative's image textures
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Prepares the next creative's images in the background while this one is on
				// screen.
				newsContext.getPreparer().startPreparingHandlerForShow(
						creativeHandler);
			}
		});
		thread.start();

		// Called on every show; the bit mask decides whether a request is actually sent.
		checkAndMakeImpressionToBackend(creativeHandler.getCreativeData());

		return validContext;
	}

	// Impression

	protected boolean checkAndMakeImpressionToBackend(
			PromoCreativeData creativeData) {
		boolean sent = false;
		if (StringUtils.hasText(creativeData.getImpressionUrl())) {
			// Example: position 3 gives bit 8; once 8 is set in the mask, a second show of that
			// creative sends nothing. Java uses only the low five bits of an int shift count, so
			// positions 32 and higher share bits with lower positions.
			int creativeBit = 1 << creativeData.getPosition();
			boolean notCalled = (creativeImpressionCallBits & creativeBit) != creativeBit;
			if (notCalled) {
				makeImpressionToBackend(creativeData.getImpressionUrl());

				// The bit is set as soon as the request thread starts, not when it succeeds, so a
				// failed request is not retried within the same open.
				creativeImpressionCallBits |= creativeBit;
				sent = true;
			}
		}
		return sent;
	}

	protected void makeImpressionToBackend(String impressionUrl) {
		Log.d(TAG, "Making impression to BE with URL: " + impressionUrl);

		callBackend(impressionUrl, "Error in impression response");
	}

	// Click

	public boolean clicked(NewsContext newsContext,
			NewsCreativeHandler creativeHandler, Context context) {
		Log.d(TAG, "News UI was clicked inside from handler: " + creativeHandler);
		validateNewsCreativeHandler(newsContext, creativeHandler);

		boolean validContext = newsManager.validateNewsContext(newsContext);

		// Set before any URL is opened, so a shouldCloseOnPause query made after that sees this
		// click's flag.
		shouldUiCloseOnPause = newsContext.getData().isShouldCloseOnClick();

		newsEventReporter.onCreativeClick(newsContext, creativeHandler,
				validContext);

		PromoCreativeData creativeData = creativeHandler.getCreativeData();
		String clickUrl = creativeData.getClickUrl();
		String actionUrl = creativeData.getActionUrl();
		// With an action URL, the click URL is only reported in the background and the action URL
		// is opened. Without one, the click URL itself is opened and nothing is sent to the
		// backend.
		if (StringUtils.hasText(actionUrl)) {
			// Report click to backend, open action url
			makeClickToBackend(clickUrl);
			makeAction(actionUrl, context);
		} else {
			// No action url, open click url
			makeAction(clickUrl, context);
		}
		return validContext;
	}

	protected void makeClickToBackend(String clickUrl) {
		Log.d(TAG, "Making click to BE with URL: " + clickUrl);
		callBackend(clickUrl, "Error in click response");
	}

	protected void makeAction(String actionUrl, Context context) {
		Log.d(TAG, "Opening URL: " + actionUrl);

		Util.openURL(actionUrl, context);
	}

	// Pause

	public boolean shouldCloseOnPause(NewsContext newsContext) {
		Log.d(TAG, "News UI should close itself on pause: "
				+ shouldUiCloseOnPause);

		return shouldUiCloseOnPause;
	}

	// Close

	public boolean closed(NewsContext newsContext) {
		Log.d(TAG, "News UI close/back button clicked");

		boolean validContext = newsManager.validateNewsContext(newsContext);

		// Reset here as well as on open, so no state carries over from one session to the next.
		shouldUiCloseOnPause = false;
		creativeImpressionCallBits = 0;

		newsEventReporter.onNewsClose(newsContext, validContext);

		return validContext;
	}

	// Helpers

	protected int validateNewsCreativeHandler(NewsContext newsContext,
			NewsCreativeHandler creativeHandler) {
		// Make sure we have a valid handler, not a garbage
		int creativeI = newsContext.getPreparer().getCreativeHandlers()
				.indexOf(creativeHandler);
		// indexOf finds the handler in the context's list and its index is returned. When the
		// handler is missing, Spring's Assert throws IllegalArgumentException with this message.
		Assert.isTrue(
				creativeI != -1,
				String.format("Handler %s not found in context %s",
						creativeHandler, newsContext));
		return creativeI;
	}

	public NewsCreativeHandler getUpcomingCreativeHandler(
			NewsContext newsContext) {
		// Returns the first prepared handler; on an empty list, get(0) throws
		// IndexOutOfBoundsException.
		return newsContext.getPreparer().getCreativeHandlers().get(0);
	}

	// Other

	protected void callBackend(final String link, final String error) {
		// Each call gets its own thread and nothing waits on it, so the caller never sees the
		// result or a failure.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection con = null;
				try {
					URL u = new URL(link);
					con = (HttpURLConnection) u.openConnection();
					con.setReadTimeout(backendCallTimeoutMs);
					con.setConnectTimeout(backendCallTimeoutMs);
					// Sends an empty User-Agent header.
					con.setRequestProperty("USER-AGENT", "");
					// getResponseCode sends the request. Only codes above 400 read the error body,
					// and only a non-empty body is logged.
					if (con.getResponseCode() > 400) {
						InputStream errorStream = con.getErrorStream();

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						FileCopyUtils.copy(errorStream, bos);
						String errorText = new String(bos.toByteArray());
						if (!errorText.isEmpty()) {
							Log.w(TAG, error + ": " + errorText);
						}
					}
				} catch (Exception e) {
					if (con != null) {
						con.disconnect();
					}

					Log.w(TAG, error, e);
				} finally {
					if (con != null) {
						con.disconnect();
					}
				}
			}
		});
		thread.start();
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

	// Debug and check creative images and prepared status

	public void dumpAllStatus() {
		// Only the manager's current context is dumped.
		NewsContext context = newsManager.getCurrentNewsContext();
		if (context == null) {
			Log.w(TAG, "No context");
			return;
		}

		List<NewsCreativeHandler> handlers = context.getPreparer().getCreativeHandlers();
		if (handlers == null || handlers.isEmpty()) {
			Log.w(TAG, "No handlers");
			return;
		}

		for (NewsCreativeHandler h : handlers) {
			dumpCreativeHandlerStatus(h);
		}
	}

	public void dumpCreativeHandlerStatus(NewsCreativeHandler handler) {
		Log.i(TAG, "Checking creative handler: " + handler);

		NewsCreativeData data = handler.getNewsCreativeData();

		Log.i(TAG, "* Data: " + data);
		Log.i(TAG, "* Button: " + data.getButtonType() + " text: "
				+ data.getButtonText());

		if (handler.isReady()) {
			Log.i(TAG, "** Ready");

			// Background image

			Log.i(TAG, "** Background Image: " + data.getBackgroundImagePosition());
			Log.i(TAG, "*** Url: " + data.getBackgroundImageUrl());
			// Sizes are whole kilobytes from integer division: 1536 bytes logs as 1 kB.
			Log.i(TAG, "*** Cache: " + (handler.getBackgroundImageData().length / 1024) + " kB "
					+ handler.getBackgroundImageHandler().getCache().getFilePath());

			// Overlay image

			if (handler.shouldUseOverlayImage()) {
				// The overlay entries are logged only when the handler uses an overlay image.
				Log.i(TAG, "** Overlay Image: " + data.getOverlayImagePosition());
				Log.i(TAG, "*** Url: " + data.getOverlayImageUrl());

				Log.i(TAG, "*** Cache: " + (handler.getOverlayImageData().length / 1024) + " kB "
						+ handler.getOverlayImageHandler().getCache().getFilePath());
			}
		} else if (handler.isPreparing()) {
			Log.w(TAG, "** Preparing...");
		} else {
			Log.w(TAG, "** Not prepared / Error");
		}

	}
}
