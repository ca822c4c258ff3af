/*
 * Holds one rewarded session: the points earned so far and the active time accumulated across
 * pauses. The State enum allows STOPPED or PAUSED to RUNNING, RUNNING to PAUSED, and RUNNING or
 * PAUSED to STOPPED; Assert.state fails on any other move. The public methods test the state
 * first, so a repeated start or pause just returns false. Time is added only when pause is called,
 * and end adds points and clears the time.
 */
package com.cybeto.sdk.advertiser;

import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;

final class RewardedSession {

    private static final String TAG = RewardedSession.class.getName();
    
    private int totalPoints;
    private long startTime;
    private long sessionTime;
    /**
     * Every new instance, copies included, starts STOPPED with startTime 0.
     */
    private State state = State.STOPPED;
    private boolean firstRun = false;

    private enum State {
    	STOPPED, RUNNING, PAUSED;
    	
    	public State startOrResume() {
    		Assert.state(this == STOPPED || this == PAUSED, "Must be " + STOPPED + " or " + PAUSED);
    		return RUNNING;
    	}

    	public State startForFirstRun() {
    		Assert.state(this == STOPPED, "Must be " + STOPPED);
    		return RUNNING;
    	}

    	public State pause() {
    		Assert.state(this == RUNNING, "Must be " + RUNNING);
    		return PAUSED;
    	}
    	
    	public State end() {
    		Assert.state(this == RUNNING || this == PAUSED, "Must be " + RUNNING + " or " + PAUSED);
    		return STOPPED;
    	}
    }
    
    public RewardedSession() {}

    public RewardedSession(int totalPoints, long sessionTime, boolean firstRun) {
    	Assert.isTrue(totalPoints >= 0, "totalPoints must be >= 0");
    	Assert.isTrue(sessionTime >= 0, "sessionTime must be >= 0");
    	this.totalPoints = totalPoints;
    	this.sessionTime = sessionTime;
    	this.firstRun = firstRun;
    }

    /**
     * Copies points and session time only; firstRun and state start over.
     */
    public RewardedSession(RewardedSession src) {
    	this(src.getTotalPoints(), src.getSessionTime(), false);
    }

    public boolean startOrResume() {
    	boolean result;
    	
    	// A second start while running returns false and keeps the original startTime.
    	if (state == State.RUNNING) {
    		result = false;
    	}
    	else {
    		state = state.startOrResume();    	
    		startTime = System.currentTimeMillis();
    		result = true;
    	}
    	
    	return result;
    }

    public boolean startForFirstRun() {
    	boolean result = true;
    	
    	// From PAUSED this reaches the enum's STOPPED-only assertion, so a first run can start
    	// only from a stopped session.
    	if (state == State.RUNNING) {
    		result = false;
    	}
    	else {
    		firstRun = true;
    		state = state.startForFirstRun();
    		startTime = System.currentTimeMillis();
    	}
    	
    	return result;
    }
    
    public boolean pause() {
    	boolean result = false;
    	if (state == State.RUNNING) {
	    	state = state.pause();
	    	long time = System.currentTimeMillis();
	    	// Example: startTime 10,000 and a pause at 25,000 add 15,000 ms. If the clock went
	    	// backwards, the state still becomes PAUSED but no time is added and false is
	    	// returned.
	    	long diff = time - startTime;
	    	if (diff < 0) {
	    		Logger.warn(TAG, "Local time has been changed to back");
	    	}
	    	else {
	    		sessionTime += diff;
	    		result = true;
	    	}
    	}
    	return result;
    }
    
    public void end(int points) throws RewardedSessionException {
    	Assert.isTrue(points >= 0, "points must be >= 0");
    	
    	if (state == State.STOPPED) {
    		// A stopped session with zero time is reported as never started, otherwise as already
    		// ended.
    		throw new RewardedSessionException(getSessionTime() == 0 ? "Cannot end non-started session" :
    			"Cannot end already ended session");
    	}
    	
    	totalPoints += points;
    	// Ending from RUNNING does not add the current run's time, because time is added only by
    	// pause.
    	sessionTime = 0;
    	state = state.end();
    	
    	firstRun = false;
    }
    
    public boolean isInProgress() {
    	return state != State.STOPPED;
    }
    
    public boolean inFirstRun() {
    	return firstRun;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public long getSessionTime() {
    	// Reading while running fails, since sessionTime does not yet include the run in progress.
    	Assert.state(state != State.RUNNING, "Session must be paused or ended");
        return sessionTime;
    }

	@Override
	public String toString() {
		return "RewardedSession [totalPoints=" + totalPoints + ", startTime=" + startTime
				+ ", sessionTime=" + sessionTime + ", state=" + state
				+ ", firstRun=" + firstRun + "]";
	}
	
	
}
