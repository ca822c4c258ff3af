/*
 * Builds one button handler for each news creative whose advertised app is not installed, and
 * starts preparing their images. The public fields or setters must be filled before init, which
 * reads newsData and passes imageHandlerPool and cacheDirPath to each handler. When an event
 * reporter is set at init time, each handler's image loading events are forwarded to it, tagged
 * with that button handler. All handlers can be prepared without force, or one handler with force
 * before it is shown, and each finished, canceled or failed preparation goes to an optional done
 * callback.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.funnetworks.promo.news.manual.OnButtonPreparer;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.funnetworks.promo.news.OnNewsPreparer;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for preparing buttons' images.
 *
 */
public class ManualNewsButtonsPreparer {

	protected final String	TAG	= getClass().getSimpleName();

	public NewsData			newsData;
	public ManualNewsEventReporter	eventReporter;
	public PromoCreativeImageHandlerPool imageHandlerPool;
	public String		cacheDirPath;

	/**
	 * Filled by init in creative order, but creatives whose app is already installed get no entry,
	 * so indexes here need not match the creative list.
	 */
	public List<ManualNewsButtonHandler> buttonHandlers;

	public void init() {
		buttonHandlers = new ArrayList<ManualNewsButtonHandler>(newsData.getCreatives().size());

		//for each creative, create a button handler
		for (int i = 0; i < newsData.getCreatives().size(); i++) {
			NewsCreativeData creative = (NewsCreativeData) newsData.getCreatives().get(i);

			ManualNewsButtonHandler h = createHandler(creative);

			if (h != null) {
				buttonHandlers.add(h);
			}
		}
	}

	protected ManualNewsButtonHandler createHandler(NewsCreativeData creative) {
		ManualNewsButtonHandler handler = null;

		// A null result is how init skips a creative.
		if(!creative.isAdvertisedAppInstalled()) {
			// The cast requires each creative to be a ManualNewsCreativeData; a creative of
			// another type throws ClassCastException.
			handler = new ManualNewsButtonHandler((ManualNewsCreativeData)creative, imageHandlerPool,cacheDirPath);

			registerHandlerEvents(handler);
		}

		return handler;
	}

	protected void registerHandlerEvents(final ManualNewsButtonHandler handler) {
		// The reporter is read when each handler is created, so setting it after init leaves
		// existing handlers without forwarded events.
		if (eventReporter != null) {
			PromoCreativeImageHandler buttonImageHandler = handler.getButtonImageHandler();
			buttonImageHandler.addCreativeHandlerCallback(new OnNewsPreparer() {
				@Override
				public void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception e) {
					eventReporter.onButtonImageCacheReadError(handler, e);
				}

				@Override
				public void onZeroCacheReadError(PromoCreativeImageHandler imageHandler) {
					eventReporter.onButtonImageZeroCacheReadError(handler);
				}

				@Override
				public void onCacheWriteError(PromoCreativeImageHandler imageHandler, int byteCount, Exception e) {
					eventReporter.onButtonImageCacheWriteError(handler, byteCount, e);
				}

				@Override
				public void onDownloadStart(PromoCreativeImageHandler imageHandler) {
					eventReporter.onButtonImageDownloadStart(handler);
				}

				@Override
				public void onDownloadError(PromoCreativeImageHandler imageHandler, Exception e) {
					eventReporter.onButtonImageDownloadError(handler, e);
				}

				@Override
				public void onPrepareStart(PromoCreativeImageHandler imageHandler) {
					eventReporter.onButtonImagePrepareStart(handler);
				}

				@Override
				public void onPrepareFinish(PromoCreativeImageHandler imageHandler, boolean fromCache) {
					eventReporter.onButtonImagePrepareFinish(handler, fromCache);
				}
			});
		}
	}

	// handler pools

	public void startPreparingHandlers(OnButtonPreparer doneCallback) {
		// Uses force false, so handlers that are already done, even without success, are not
		// retried.
		for (int i = 0; i < buttonHandlers.size(); i++) {
			final ManualNewsButtonHandler h = buttonHandlers.get(i);

			checkAndStartPreparingHandler(h, doneCallback,false);
		}
	}
	
	/**
	 * Forces preparation, so a handler that is done but not ready, such as one that failed
	 * earlier, is tried again.
	 */
	public void startPreparingHandlerForShow(final ManualNewsButtonHandler h, OnButtonPreparer doneCallback) {
		checkAndStartPreparingHandler(h,doneCallback,true);
	}

	protected boolean checkAndStartPreparingHandler(final ManualNewsButtonHandler handler, final OnButtonPreparer doneCallback, boolean force) {
		// Handlers that cannot be prepared are skipped here without any callback, so doneCallback
		// hears nothing about them.
		boolean canPrepare=handler.canPrepare(force);
		
		if(!canPrepare){
			return false;
		}
		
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
			public void onFinish(Object o) {

				onHandlerPreparingFinish(handler, doneCallback);
			}

			@Override
			public void onError(Exception e) {

				onHandlerPreparingError(e, handler, doneCallback);
			}
		};
		
		// prepareAsync checks canPrepare again under the handler's lock. If the state changed
		// since the check above, it sends onStart and onCancel, and the cancel still reaches
		// doneCallback.
		handler.prepareAsync(callback,force);
		return true;
	}

	protected void onHandlerPreparingStart(final ManualNewsButtonHandler handler) {
		Log.d(TAG, "Started button: " + handler);
	}

	protected void onHandlerPreparingCancel(final ManualNewsButtonHandler handler, OnButtonPreparer doneCallback) {
		Log.d(TAG, "Canceled button: " + handler);
		callDoneCallback(doneCallback, handler);
	}

	protected void onHandlerPreparingFinish(final ManualNewsButtonHandler handler, OnButtonPreparer doneCallback) {
		Log.d(TAG, "Finished button: " + handler);
		callDoneCallback(doneCallback, handler);
	}

	protected void onHandlerPreparingError(Exception e, final ManualNewsButtonHandler handler,
			OnButtonPreparer doneCallback) {
		Log.w(TAG, "Error button: " + handler, e);
		callDoneCallback(doneCallback, handler);
	}

	protected void callDoneCallback(OnButtonPreparer callback, ManualNewsButtonHandler handler) {
		if (callback != null) {
			callback.onButtonPreparerDone(handler);
		}
	}

	public ManualNewsButtonHandler getButtonHandler(ManualNewsCreativeData creativeData) {
		ManualNewsButtonHandler buttonHandler;
		for (int i=0; i<buttonHandlers.size(); i++) {
			buttonHandler = buttonHandlers.get(i);
			
			// Compares by reference, so only the data object that built the handler matches; null
			// is returned for creatives that init skipped.
			if (buttonHandler.getCreativeData() == creativeData) {
				return buttonHandler;
			}
		}
		
		return null;
		
	}
	
	public List<ManualNewsButtonHandler> getButtonHandlers() {
		return buttonHandlers;
	}

	public void setNewsData(NewsData newsData) {
		this.newsData = newsData;
	}

	public void setEventReporter(ManualNewsEventReporter eventReporter) {
		this.eventReporter = eventReporter;
	}

	public void setImageHandlerPool(PromoCreativeImageHandlerPool imageHandlerPool) {
		this.imageHandlerPool = imageHandlerPool;
	}

	public void setCacheDirPath(String cacheDirPath) {
		this.cacheDirPath = cacheDirPath;
	}

}
