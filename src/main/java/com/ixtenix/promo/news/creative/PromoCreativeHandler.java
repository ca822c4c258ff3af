/*
 * Loads the images of one creative and reports a single combined outcome to a caller's
 * TaskFeedback. The constructor gets a background image handler from the shared pool by URL and
 * cache directory, and an overlay handler only when the overlay URL has text. prepareAsync decides
 * under this object's lock whether loading may start; prepare then starts the image handlers with
 * callbacks that funnel into the check methods. With two images, the first-outcome flags hold back
 * the first result so the caller gets one start and one final callback. Done and ready each
 * require both handlers.
 */
package com.ixtenix.promo.news.creative;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class PromoCreativeHandler {
	
	/**
	 * Taken from the runtime class, so subclasses log under their own name.
	 */
	protected final String TAG = this.getClass().getSimpleName();
	
	private PromoCreativeData creativeData;
	
	private PromoCreativeImageHandler backgroundImageHandler;
	private PromoCreativeImageHandler overlayImageHandler;
	
	/**
	 * Set by prepare and not cleared by any code here, so without ignoreReadyState only the first
	 * request can start loading.
	 */
	private boolean preparingRequested;
	
	/**
	 * Reset at each prepare. With an overlay, these hold the first of the two image outcomes until
	 * the second arrives.
	 */
	private boolean firstStarted;
	private boolean firstCanceled;
	private boolean firstFinished;
	private Exception firstError;
	
	public PromoCreativeHandler(PromoCreativeData data, PromoCreativeImageHandlerPool pool, String cacheDirPath) {
		Assert.notNull(data, "data must not be null");
		
		this.creativeData = data;
		
		// The background URL is not checked here; the parser's validation requires it to have
		// text.
		this.backgroundImageHandler = pool.getOrCreate(data.getBackgroundImageUrl(), cacheDirPath);
		
		if (StringUtils.hasText(data.getOverlayImageUrl())) {
			this.overlayImageHandler = pool.getOrCreate(data.getOverlayImageUrl(), cacheDirPath);
		}
	}
	
	public void prepareAsync(final TaskFeedback feedback, boolean ignoreReadyState) {
		synchronized (this) {
			// The lock is held while prepare starts the handlers. Java monitors are reentrant, so
			// callbacks fired synchronously on this thread can still enter the check methods.
			if (canPrepare(ignoreReadyState)) {
				prepare(feedback, ignoreReadyState);
				return;
			}
		}
		
		// notify if can't prepare
		if (feedback != null) {
			// A refused request still gets a start followed by a cancel, so a caller waiting for a
			// final callback receives one.
			feedback.onStart();
			feedback.onCancel();
		}
	}
	
	public boolean canPrepare(boolean ignoreReadyState) {
		synchronized (this) {
			// Example: if not ready, not done and a request was already made, this is false unless
			// ignoreReadyState is true. Once ready, it is false whatever the flag.
			return !isReady()	// is not ready
				&& (
					ignoreReadyState		// should ignore ready state
					|| (
						!isDone()			// is not done
						&& !preparingRequested	// is not preparing
					)
				);
		}
	}
	
	protected void prepare(final TaskFeedback feedback, final boolean ignoreReadyState) {
		// The flags are reset before either handler starts, so this round's callbacks do not see
		// outcomes left from an earlier round.
		preparingRequested = true;
		
		// reset flags
		firstStarted = false;
		firstCanceled = false;
		firstFinished = false;
		firstError = null;
		
		TaskFeedback<byte[]> backgroundCallback = new TaskFeedback<byte[]>() {
			
			@Override
			public void onStart() {
				Log.d(TAG, "Started preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl());
				
				checkStartedAndCallback(feedback);
			}
			
			@Override
			public void onCancel() {
				Log.d(TAG, "Canceled preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl());
				
				checkCanceledAndCallback(feedback);
			}

			@Override
			public void onFinish(byte[] result) {
				Log.d(TAG, "Finished preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl());
				
				checkFinishedAndCallback(feedback);
			}
			
			@Override
			public void onError(Exception e) {
				Log.w(TAG, "Error preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl(), e);
				
				checkErrorAndCallback(feedback, e);
			}
		};
		this.backgroundImageHandler.prepareAsync(backgroundCallback, ignoreReadyState);
		
		// start overlay image preparation only if there is an overlay image
		if (shouldUseOverlayImage()) {
			TaskFeedback<byte[]> overlayCallback = new TaskFeedback<byte[]>() {
				
				@Override
				public void onStart() {
					Log.d(TAG, "Started preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl());
					
					checkStartedAndCallback(feedback);
				}
				
				@Override
				public void onCancel() {
					Log.d(TAG, "Canceled preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl());
					
					checkCanceledAndCallback(feedback);
				}

				@Override
				public void onFinish(byte[] result) {
					Log.d(TAG, "Finished preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl());
					
					checkFinishedAndCallback(feedback);
				}
				
				@Override
				public void onError(Exception e) {
					Log.w(TAG, "Error preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl(), e);
					
					checkErrorAndCallback(feedback, e);
				}
			};
			this.overlayImageHandler.prepareAsync(overlayCallback, ignoreReadyState);
		}
	}
	
	protected void checkStartedAndCallback(TaskFeedback feedback) {
		if (feedback == null) {
			return;
		}
		
		// only background image
		if (!shouldUseOverlayImage()) {
			feedback.onStart();
			return;
		}
		
		// ignore further callback
		synchronized (this) {
			// With two images, only the first onStart is forwarded and the second is dropped.
			if (this.firstStarted) {
				return;
			}
			this.firstStarted = true;
		}
		
		feedback.onStart();
	}
	
	protected void checkCanceledAndCallback(TaskFeedback feedback) {
		if (feedback == null) {
			return;
		}
		
		// only background image
		if (!shouldUseOverlayImage()) {
			feedback.onCancel();
			return;
		}
		
		// The final result takes priority in this order: an error from either image, then a
		// cancel, then a finish. For example, if the background finishes and the overlay is then
		// canceled, the caller gets onCancel.
		synchronized (this) {
			// first result: remember it and wait for the other image
			if (!this.firstCanceled && !this.firstFinished && this.firstError == null) {
				this.firstCanceled = true;
				return;
			}
		}
		
		if (this.firstError != null) {
			feedback.onError(this.firstError);
		} else {
			feedback.onCancel();
		}
	}
	
	private void checkFinishedAndCallback(TaskFeedback feedback) {
		if (feedback == null) {
			return;
		}
		
		// only background image
		if (!shouldUseOverlayImage()) {
			// No image bytes are passed here; callers read them through getBackgroundImageData and
			// getOverlayImageData.
			feedback.onFinish(null);
			return;
		}
		
		synchronized (this) {
			// first result: remember it and wait for the other image
			if (!this.firstCanceled && !this.firstFinished && this.firstError == null) {
				this.firstFinished = true;
				return;
			}
		}
		
		// Reached on the second outcome, so a finish is reported only if the first outcome was
		// also a finish.
		if (this.firstError != null) {
			feedback.onError(this.firstError);
		} else if (this.firstCanceled) {
			feedback.onCancel();
		} else {
			feedback.onFinish(null);
		}
	}
	
	private void checkErrorAndCallback(TaskFeedback feedback, Exception e) {
		if (feedback == null) {
			return;
		}
		
		// only background image
		if (!shouldUseOverlayImage()) {
			feedback.onError(e);
			return;
		}
		
		synchronized (this) {
			// first result: remember it and wait for the other image
			if (!this.firstCanceled && !this.firstFinished && this.firstError == null) {
				this.firstError = e;
				return;
			}
		}
		
		// If both images fail, the first error is reported and the second is dropped.
		feedback.onError(this.firstError != null ? this.firstError : e);
	}

	
	@Override
	public String toString() {
		return String.format("[PromoCreativeHandler: CreativeData=%s, ShouldUseOverlayImage=%b, IsPreparing=%b, IsDone=%b, IsReady=%b]",
				this.creativeData, shouldUseOverlayImage(), isPreparing(), isDone(), isReady());
	}
	
	// getters
	
	public byte[] getBackgroundImageData() {
		return this.backgroundImageHandler.getImageData();
	}
	
	public byte[] getOverlayImageData() {
		// Returns null, not an empty array, when there is no overlay.
		return shouldUseOverlayImage() ? this.overlayImageHandler.getImageData() : null;
	}
	
	public boolean shouldUseOverlayImage() {
		return (this.overlayImageHandler != null);
	}
	
	public boolean isPreparing() {
		synchronized (this) {
			// Once both images are done, this reports false even though preparingRequested stays
			// set.
			return (isDone() ? false : this.preparingRequested);
		}
	}
	
	public boolean isDone() {
		synchronized (this) {
			// Without an overlay, only the background handler's state counts; the same holds for
			// isReady.
			return this.backgroundImageHandler.isDone()
				&& (
					!shouldUseOverlayImage()	// no overlay image
					|| this.overlayImageHandler.isDone()
				);
		}
	}
	
	public boolean isReady() {
		synchronized (this) {
			return this.backgroundImageHandler.isReady()
				&& (
					!shouldUseOverlayImage()	// no overlay image
					|| this.overlayImageHandler.isReady()
				);
		}
	}
	
	public PromoCreativeData getCreativeData() {
		return this.creativeData;
	}
	
	public PromoCreativeImageHandler getBackgroundImageHandler() {
		return this.backgroundImageHandler;
	}
	
	public PromoCreativeImageHandler getOverlayImageHandler() {
		return this.overlayImageHandler;
	}
	
}
