/*
 * Gives callers a session-manager API whose constructor ignores the passed callback and whose
 * getSessionID returns 0 on every call.
 */
package com.ixtenix.talkingfriends;

import com.ixtenix.talkingfriends.ad.BaseAdManager;

/**
 * Deprecated W3i session manager; all operations are no-ops.
 */
@Deprecated
public class W3iSessionManager {

	
	public W3iSessionManager(BaseAdManager.AdManagerCallback adManagerCallback) {
		
	}

	public synchronized void enable() {
	}

	public synchronized void startSession() {
	}

	public synchronized void endSession() {
	}
	
	public long getSessionID() {
		 return 0;
	}

	public synchronized void onResume() {
	}

	public synchronized void onPause() {
	}

	public void post(Runnable r) {
	}

}
