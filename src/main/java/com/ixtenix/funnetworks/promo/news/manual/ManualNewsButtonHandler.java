package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.manual.ManualNewsCreativeData;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import org.springframework.util.Assert;

/**
 * Handler for button data from Manual News creatives.
 * 
 */
public class ManualNewsButtonHandler {

	/** Log tag. */
	protected final String TAG = getClass().getSimpleName();

	/** Creative data. */
	private ManualNewsCreativeData creativeData;

	/** Button image handler. */
	private PromoCreativeImageHandler buttonImageHandler;

	/**
	 * Constructor.
	 * 
	 * @param data
	 *            Data.
	 * @param imageHandlerPool
	 *            Image handler pool.
	 * @param cacheDirPath
	 *            Cache directory path.
	 */
	public ManualNewsButtonHandler(ManualNewsCreativeData data, PromoCreativeImageHandlerPool imageHandlerPool,
			String cacheDirPath) {
		// The data is checked before use because its button image URL keys the pooled image
		// handler below; a null pool is not checked and fails here.
		Assert.notNull(data, "data must not be null");
		creativeData = data;

		// Prepare handler
		buttonImageHandler = imageHandlerPool.getOrCreate(data.getButtonImageUrl(), cacheDirPath);
	}

	/**
	 * Get button image data downloaded for the creative.
	 * 
	 * @return Button data, or {@code null} if not yet downloaded.
	 */
	public byte[] getButtonImageData() {
		return buttonImageHandler.getImageData();
	}

	/**
	 * Is the handler in the preparing state?
	 * 
	 * @return {@code true} if preparing, {@code false} otherwise.
	 */
	public boolean isPreparing() {
		return buttonImageHandler.isPreparing();
	}

	/**
	 * Is the handler done?
	 * 
	 * @return {@code true} if done, {@code false} otherwise.
	 */
	public boolean isDone() {
		return buttonImageHandler.isDone();
	}

	/**
	 * Is the handler prepared?
	 * 
	 * @return {@code true} if prepared, {@code false} otherwise.
	 */
	public boolean isReady() {
		return buttonImageHandler.isReady();
	}

	/**
	 * Prepares the button data needed for the Manual News functionality.
	 * <p>
	 * Prepare asynchronous stages:
	 * <ol>
	 * <li>Image download.</li>
	 * </ol>
	 * 
	 * @param callback
	 *            Optional prepare callback.
	 * @param forceCaching
	 *            Should the stage data be forcibly downloaded and cached?
	 */
	public void prepareAsync(final TaskFeedback callback, final boolean forceCaching) {
		// The check and the start share one lock so two callers cannot both pass canPrepare and
		// start the download twice.
		synchronized (this) {
			if (canPrepare(forceCaching)) {
				// Start preparing
				prepare(callback, forceCaching);
				return;
			}
		}

		// Nothing to prepare -- just fire callbacks
		if (callback != null) {
			// When nothing is started, the callback still gets a start followed by a cancel, so
			// callers waiting for completion are always released.
			callback.onStart();
			callback.onCancel();
		}
	}

	/**
	 * Determines if the handler can prepare.
	 * 
	 * @param forceCaching
	 *            Determines if caching is forced.
	 * @return {@code true} if can prepare, {@code false} otherwise.
	 */
	public boolean canPrepare(boolean forceCaching) {
		synchronized (this) {
			// Ready never prepares again. Otherwise forced caching always prepares, while a normal
			// request prepares only if the handler is not done, so a failed or finished download
			// is retried only when forced.
			return !isReady() && (forceCaching && true || !isDone() && true);
		}
	}

	/**
	 * Makes the actual call to prepare the handler.
	 * 
	 * @param callback
	 *            Optional prepare callback.
	 * @param forceCaching
	 *            Should the stage data be forcibly downloaded and cached?
	 */
	protected void prepare(final TaskFeedback callback, final boolean forceCaching) {
		// Task feedback wrapper for registering callbacks
		TaskFeedback<byte[]> buttonCallback = new TaskFeedback<byte[]>() {

			@Override
			public void onStart() {
				Log.d(TAG, "Started preparing button image: " + creativeData.getId() + " --- "
						+ creativeData.getButtonImageUrl());
				// The wrapper only logs and forwards; the outer callback may be null, so each
				// event goes through a null-checked helper.
				checkStartedAndCallback(callback);
			}

			@Override
			public void onCancel() {
				Log.d(TAG, "Canceled preparing button image: " + creativeData.getId() + " --- "
						+ creativeData.getButtonImageUrl());
				checkCanceledAndCallback(callback);
			}

			@Override
			public void onFinish(byte[] result) {
				Log.d(TAG, "Finished preparing button image: " + creativeData.getId() + " --- "
						+ creativeData.getButtonImageUrl());
				checkFinishedAndCallback(callback);
			}

			@Override
			public void onError(Exception e) {
				Log.w(TAG, "Error preparing button image: " + creativeData.getId() + " --- "
						+ creativeData.getButtonImageUrl(), e);
				checkErrorAndCallback(callback, e);
			}
		};

		// Start button image download
		buttonImageHandler.prepareAsync(buttonCallback, forceCaching);
	}

	/**
	 * Perform {@link TaskFeedback#onStart()} if {@code callback} is not {@code null}.
	 * 
	 * @param callback
	 *            Callback to call.
	 */
	protected void checkStartedAndCallback(TaskFeedback callback) {
		if (callback != null) {
			callback.onStart();
		}
	}

	/**
	 * Perform {@link TaskFeedback#onCancel()} if {@code callback} is not {@code null}.
	 * 
	 * @param callback
	 *            Callback to call.
	 */
	protected void checkCanceledAndCallback(TaskFeedback callback) {
		if (callback != null) {
			callback.onCancel();
		}
	}

	/**
	 * Perform {@link TaskFeedback#onFinish(Object)} if {@code callback} is not {@code null}.
	 * 
	 * @param callback
	 *            Callback to call.
	 */
	protected void checkFinishedAndCallback(TaskFeedback callback) {
		if (callback != null) {
			// The image bytes are not passed on; listeners read them through getButtonImageData.
			callback.onFinish(null);
		}
	}

	/**
	 * Perform {@link TaskFeedback#onError(Exception)} if {@code callback} is not {@code null}.
	 * 
	 * @param callback
	 *            Callback to call.
	 * @param e
	 *            Exception.
	 */
	protected void checkErrorAndCallback(TaskFeedback callback, Exception e) {
		if (callback != null) {
			callback.onError(e);
		}
	}

	@Override
	public String toString() {
		// The three state flags are read separately, not under one lock, so the string may mix
		// states while a download runs.
		return String.format("[ManualNewsButtonHandler: CreativeData=%s, IsPreparing=%b, IsDone=%b, IsReady=%b]",
				creativeData, isPreparing(), isDone(), isReady());
	}

	// Getters & setters

	/**
	 * Get data.
	 * <p>
	 * 
	 * @see {@link #creativeData}
	 * 
	 * @return Data data.
	 */
	public ManualNewsCreativeData getCreativeData() {
		return creativeData;
	}

	/**
	 * Get the button image handler.
	 * <p>
	 * 
	 * @see {@link #buttonImageHandler}
	 * 
	 * @return Button image handler.
	 */
	public PromoCreativeImageHandler getButtonImageHandler() {
		return buttonImageHandler;
	}

}
