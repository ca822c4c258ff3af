/*
 * Repeats runTask on a Handler bound to the constructing thread's looper, waiting delayMs before
 * each run, until the completed flag is set.
 */
package com.ixtenix.talkingfriends.task;

import android.os.Handler;

/** 
 * Runnable that runs task periodically until stop() is called.
 *
 */
public abstract class TimerTask implements Runnable {
	
	private final Handler handler = new Handler();
	private long delayMs = 100;
	private boolean started = false;
	private boolean completed = false;

	/**
	 * After stop(), a run that is already queued still calls runTask once more before rescheduling
	 * ends.
	 */
	@Override
	public void run() {
		runTask();
		
		if (isCompleted()) {
			started = false;
		} else {
			handler.removeCallbacks(this);
			handler.postDelayed(this, getDelayMs());
		}
	}
	
	public void start() {
		if (!started) {
			setCompleted(false);
			// Removing pending posts first keeps at most one queued run of this task, so repeated
			// start calls don't speed it up.
			handler.removeCallbacks(this);
			handler.postDelayed(this, getDelayMs());
		}
	}
	
	public void stop() {
		setCompleted(true);
	}
	
	public boolean isCompleted() {
		return completed;
	}
	
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	
	public long getDelayMs() {
		return delayMs;
	}
	
	/** 
	 * Sets run delay (in milliseconds, default value is 100 milliseconds).
	 */
	public void setDelayMs(long delayMs) {
		this.delayMs = delayMs;
	}
	
	protected abstract void runTask();
}
