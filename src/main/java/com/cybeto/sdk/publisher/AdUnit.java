/*
 * Declares two enums of ad unit kinds and activity states, plus one visibility query.
 */
package com.cybeto.sdk.publisher;

public interface AdUnit {

	public enum AdUnitType {
		GW, VIDEO
	}

	public enum ActivityState {
		STARTING, RESUMED, PAUSED, DESTROYED
	}

	public boolean hasVisibleActivity();
}
