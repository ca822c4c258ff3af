/*
 * Tracks the button image for one manual news creative by wrapping an image handler taken from a
 * shared pool for the creative's button image URL and cache directory. Its ready, done and
 * preparing states are read straight from that image handler, so it keeps no loading state of its
 * own. prepareAsync decides under this object's lock whether to start, then passes the image
 * handler's start, cancel, finish and error events on to the caller's feedback and logs each one.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import org.springframework.util.Assert;

/**
 * Handler of news button.
 * 
 */
public class ManualNewsButtonHandler {

	protected final String	TAG	= getClass().getSimpleName();

	private ManualNewsCreativeData	creativeData;
	private PromoCreativeImageHandler buttonImageHandler;

	public ManualNewsButtonHandler(ManualNewsCreativeData data, PromoCreativeImageHandlerPool imageHandlerPool,
			String cacheDirPath) {
		super();
		// Only data is checked here; a null pool fails on the next line when getOrCreate is called
		// on it.
		Assert.notNull(data, "data must not be null");
		this.creativeData = data;
		this.buttonImageHandler = imageHandlerPool.getOrCreate(data.getButtonImageUrl(), cacheDirPath);
	}

	public byte[] getButtonImageData() {
		return buttonImageHandler.getImageData();
	}

	public boolean isPreparing() {
		return buttonImageHandler.isPreparing();
	}

	public boolean isDone() {
		return buttonImageHandler.isDone();
	}
	
	public boolean isReady() {
		return buttonImageHandler.isReady();
	}

	// prepare button
	public void prepareAsync(final TaskFeedback feedback, boolean force) {
		synchronized (this) {
			// The check and the call to prepare run under the same lock that canPrepare takes, so
			// they do not interleave with another call on this handler.
			if (canPrepare(force)) {
				prepare(feedback,force);
				return;
			}
		}
		
		// When preparation is refused, the feedback still gets onStart and then onCancel, so a
		// caller waiting for an ending event is released.
		if (feedback != null) {
			feedback.onStart();
			feedback.onCancel();
		}
		return;
		
	}
	
	public boolean canPrepare(boolean force){
		synchronized (this) {
			// A ready handler is always refused. A handler that is done but not ready, for example
			// after a failed load, is tried again only when force is true. A handler that is not
			// yet done may always start.
			return !isReady() && (force || !isDone());
		}
	}
	
	protected void prepare(final TaskFeedback feedback, boolean force){
		TaskFeedback<byte[]> buttonCallback = new TaskFeedback<byte[]>() {
			@Override
			public void onStart() {

				Log.d(TAG, "Started preparing button image: " + creativeData.getId() + " --- "
						+ creativeData.getButtonImageUrl());

				checkStartedAndCallback(feedback);
			}

			@Override
			public void onCancel() {

				Log.d(TAG, "Canceled preparing button image: " + creativeData.getId() + " --- "
						+ creativeData.getButtonImageUrl());

				checkCanceledAndCallback(feedback);
			}

			@Override
			public void onFinish(byte[] result) {

				Log.d(TAG, "Finished preparing button image: " + creativeData.getId() + " --- "
						+ creativeData.getButtonImageUrl());

				checkFinishedAndCallback(feedback);
			}

			@Override
			public void onError(Exception e) {

				Log.w(TAG, "Error preparing button image: " + creativeData.getId() + " --- "
						+ creativeData.getButtonImageUrl(), e);

				checkErrorAndCallback(feedback, e);
			}
		};

		buttonImageHandler.prepareAsync(buttonCallback,force);
	}

	protected void checkStartedAndCallback(TaskFeedback feedback) {
		if (feedback != null) {
			feedback.onStart();
		}
	}

	protected void checkCanceledAndCallback(TaskFeedback feedback) {
		if (feedback != null) {
			feedback.onCancel();
		}
	}

	protected void checkFinishedAndCallback(TaskFeedback feedback) {
		if (feedback != null) {
			// Passes null rather than the image bytes; once the work has finished, callers read
			// the bytes through getButtonImageData.
			feedback.onFinish(null);
		}
	}

	protected void checkErrorAndCallback(TaskFeedback feedback, Exception e) {
		if (feedback != null) {
			feedback.onError(e);
		}
	}
	
	@Override
	public String toString() {
		return String.format("[ManualNewsButtonHandler: CreativeData=%s, IsPreparing=%b, IsDone=%b, IsReady=%b]", creativeData, isPreparing(), isDone(), isReady());
	}

	public ManualNewsCreativeData getCreativeData() {
		return creativeData;
	}

	public PromoCreativeImageHandler getButtonImageHandler() {
		return buttonImageHandler;
	}

}
