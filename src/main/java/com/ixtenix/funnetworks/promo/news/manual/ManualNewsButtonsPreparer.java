package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.funnetworks.promo.news.OnNewsPreparer;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.manual.ManualNewsButtonHandler;
import com.ixtenix.promo.news.manual.ManualNewsCreativeData;
import com.ixtenix.promo.news.manual.ManualNewsEventReporter;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.ArrayList;
import java.util.List;

/**
 * Preparer for button data from Manual News creatives.
 * 
 */
public class ManualNewsButtonsPreparer {

	/** Log tag. */
	protected final String TAG = getClass().getSimpleName();

	/** News data. */
	public NewsData newsData;

	/** Manual News event reporter. */
	public ManualNewsEventReporter eventReporter;

	/** Creative image handler pool. */
	public PromoCreativeImageHandlerPool imageHandlerPool;

	/** Cache directory path. */
	public String cacheDirPath;

	// ----- State fields

	/** List of button handlers. */
	public List<ManualNewsButtonHandler> buttonHandlers;

	/**
	 * Init method.
	 */
	public void init() {
		// init must run after the news data, image pool and cache path setters, because the
		// handler constructors use all three.
		buttonHandlers = new ArrayList<ManualNewsButtonHandler>(newsData.getCreatives().size());
		// Create handlers
		for (int i = 0; i < newsData.getCreatives().size(); i++) {
			// Every creative is cast to ManualNewsCreativeData in createHandler, so the news data
			// must hold only manual news creatives.
			NewsCreativeData c = (NewsCreativeData) newsData.getCreatives().get(i);
			ManualNewsButtonHandler h = createHandler(c);
			// Creatives whose advertised app is installed get no handler, so the list can be
			// shorter than the creatives and its indexes do not match creative positions.
			if (h != null) {
				buttonHandlers.add(h);
			}
		}
	}

	/**
	 * Create a handler for the given creative.
	 * 
	 * @param creative
	 *            Creative.
	 * @return Created handler, or {@code null} if no button is needed.
	 */
	protected ManualNewsButtonHandler createHandler(NewsCreativeData creative) {
		ManualNewsButtonHandler handler = null;
		if (!creative.isAdvertisedAppInstalled()) {
			handler = new ManualNewsButtonHandler((ManualNewsCreativeData) creative, imageHandlerPool, cacheDirPath);
			// Register events on handler
			registerHandlerEvents(handler);
		}
		return handler;
	}

	/**
	 * Register preparing events on a button handler.
	 * 
	 * @param handler
	 *            The handler to register events on.
	 */
	protected void registerHandlerEvents(final ManualNewsButtonHandler handler) {
		// Events are hooked only if a reporter is set before init; setting it later has no effect
		// on existing handlers.
		if (eventReporter != null) {
			// The callback is added to the image handler from the pool, which can be shared by
			// several creatives with the same URL.
			handler.getButtonImageHandler().addCreativeHandlerCallback(new OnNewsPreparer() {

				@Override
				public void onCacheReadError(PromoCreativeImageHandler promoCreativeImageHandler, Exception e) {
					eventReporter.onButtonImageCacheReadError(handler, e);
				}

				@Override
				public void onZeroCacheReadError(PromoCreativeImageHandler promoCreativeImageHandler) {
					eventReporter.onButtonImageZeroCacheReadError(handler);
				}

				@Override
				public void onCacheWriteError(PromoCreativeImageHandler promoCreativeImageHandler, int byteCount,
						Exception e) {
					eventReporter.onButtonImageCacheWriteError(handler, byteCount, e);
				}

				@Override
				public void onDownloadStart(PromoCreativeImageHandler promoCreativeImageHandler) {
					eventReporter.onButtonImageDownloadStart(handler);
				}

				@Override
				public void onDownloadError(PromoCreativeImageHandler promoCreativeImageHandler, Exception e) {
					eventReporter.onButtonImageDownloadError(handler, e);
				}

				@Override
				public void onPrepareStart(PromoCreativeImageHandler promoCreativeImageHandler) {
					eventReporter.onButtonImagePrepareStart(handler);
				}

				@Override
				public void onPrepareFinish(PromoCreativeImageHandler promoCreativeImageHandler, boolean fromCache) {
					eventReporter.onButtonImagePrepareFinish(handler, fromCache);
				}
			});
		}
	}

	/**
	 * Start preparing all handlers.
	 * 
	 * @param doneCallback
	 *            Callback to call when each handler is done.
	 */
	public void startPreparingHandlers(final OnButtonPreparer doneCallback) {
		//(Async) start prepare handlers
		ManualNewsButtonHandler h;
		// Background preparation is not forced, so handlers that are done, even after an error,
		// are skipped here.
		for (int i = 0; i < buttonHandlers.size(); i++) {
			h = buttonHandlers.get(i);
			// Prepare handler
			checkAndStartPreparingHandler(h, doneCallback, false);
		}
	}

	/**
	 * Start preparing the handler for an upcoming show.
	 * 
	 * @param handler
	 *            The handler to prepare.
	 * @param doneCallback
	 *            Callback to call when the preparing handler is done.
	 */
	public void startPreparingHandlerForShow(ManualNewsButtonHandler handler, final OnButtonPreparer doneCallback) {
		// Preparing for a show forces caching, so a handler that finished or failed earlier is
		// prepared again unless it is ready.
		checkAndStartPreparingHandler(handler, doneCallback, true);
	}

	/**
	 * Start preparing the given handler.
	 * 
	 * @param handler
	 *            The handler to prepare.
	 * @param doneCallback
	 *            Callback to call when the preparing handler is done.
	 * @param forCaching
	 *            Should the handler be forcibly prepared for caching?
	 * @return {@code true} if prepared was started, {@code false} otherwise.
	 */
	protected boolean checkAndStartPreparingHandler(final ManualNewsButtonHandler handler,
			final OnButtonPreparer doneCallback, boolean forCaching) {
		boolean started = false;

		// Prepare handler?
		if (handler.canPrepare(forCaching)) {
			TaskFeedback callback = new TaskFeedback() {

				@Override
				public void onStart() {
					onHandlerPreparingStart(handler);
				}

				@Override
				public void onCancel() {
					onHandlerPreparingCancel(handler, doneCallback);
				}

				@Override
				public void onFinish(Object result) {
					onHandlerPreparingFinish(handler, doneCallback);
				}

				@Override
				public void onError(Exception e) {
					onHandlerPreparingError(e, handler, doneCallback);
				}
			};
			handler.prepareAsync(callback, forCaching);
			// The return only says a prepare was requested, not that a download began.
			started = true;
		}

		return started;
	}

	/**
	 * Callback: Handler preparing has started.
	 * 
	 * @param handler
	 *            The handler.
	 */
	protected void onHandlerPreparingStart(ManualNewsButtonHandler handler) {
		Log.d(TAG, "Started button: " + handler);
	}

	/**
	 * Callback: Handler preparing has been canceled.
	 * 
	 * @param handler
	 *            The handler.
	 * @param doneCallback
	 *            Done callback.
	 */
	protected void onHandlerPreparingCancel(ManualNewsButtonHandler handler, OnButtonPreparer doneCallback) {
		Log.d(TAG, "Canceled button: " + handler);
		// Call callback
		callDoneCallback(doneCallback, handler);
	}

	/**
	 * Callback: Handler preparing has finished.
	 * 
	 * @param handler
	 *            The handler.
	 * @param doneCallback
	 *            Done callback.
	 */
	protected void onHandlerPreparingFinish(ManualNewsButtonHandler handler, OnButtonPreparer doneCallback) {
		Log.d(TAG, "Finished button: " + handler);
		// Call callback
		callDoneCallback(doneCallback, handler);
	}

	/**
	 * Callback: Handler preparing has error'ed.
	 * 
	 * @param e
	 *            The error.
	 * @param handler
	 *            The handler.
	 * @param doneCallback
	 *            Done callback.
	 */
	protected void onHandlerPreparingError(Exception e, ManualNewsButtonHandler handler, OnButtonPreparer doneCallback) {
		Log.w(TAG, "Error button: " + handler, e);
		// Call callback
		callDoneCallback(doneCallback, handler);
	}

	/**
	 * Call the given {@code callback} if it's not {@code null}.
	 * 
	 * @param callback
	 *            The done callback to call.
	 * @param handler
	 *            The handler.
	 */
	protected void callDoneCallback(OnButtonPreparer callback, ManualNewsButtonHandler handler) {
		if (callback != null) {
			callback.onButtonPreparerDone(handler);
		}
	}

	// Utils

	/**
	 * Get the button handler for the given {@code creative}.
	 * 
	 * @param data
	 *            The creative for which to find the handler.
	 * @return The handler for the given {@code creative}, or {@code null} if not found.
	 */
	public ManualNewsButtonHandler getButtonHandler(ManualNewsCreativeData data) {
		ManualNewsButtonHandler h, result = null;
		for (int i = 0; i < buttonHandlers.size(); i++) {
			h = buttonHandlers.get(i);
			// Matching is by identity, not equals, so the creative object must be the one the
			// handler was built from; an installed-app creative gives null.
			if (h.getCreativeData() == data) {
				result = h;
				break;
			}
		}
		return result;
	}

	// Getters & setters

	/**
	 * Get list of button handlers.
	 * <p>
	 * 
	 * @see {@link #buttonHandlers}
	 * 
	 * @return List of button handlers.
	 */
	public List<ManualNewsButtonHandler> getButtonHandlers() {
		return buttonHandlers;
	}

	/**
	 * Set the news data.
	 * 
	 * @param newsData
	 *            News data.
	 */
	public void setNewsData(NewsData newsData) {
		this.newsData = newsData;
	}

	/**
	 * Set the event reporter.
	 * 
	 * @param eventReporter
	 *            Manual News event reporter.
	 */
	public void setEventReporter(ManualNewsEventReporter eventReporter) {
		this.eventReporter = eventReporter;
	}

	/**
	 * Set the image handler pool.
	 * 
	 * @param imageHandlerPool
	 *            Creative image handler pool.
	 */
	public void setImageHandlerPool(PromoCreativeImageHandlerPool imageHandlerPool) {
		this.imageHandlerPool = imageHandlerPool;
	}

	/**
	 * Set the cache directory path.
	 * 
	 * @param cacheDirPath
	 *            Cache directory path.
	 */
	public void setCacheDirPath(String cacheDirPath) {
		this.cacheDirPath = cacheDirPath;
	}

}
