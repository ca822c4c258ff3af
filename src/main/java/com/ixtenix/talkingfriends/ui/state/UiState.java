/*
 * Base for action-driven UI states: subclasses handle onAction, while onEnter and onExit record
 * the neighbouring states of a transition and toggle the flag that isEntered reports. Both
 * throwOnUnknownAction helpers throw IllegalStateException on every call, naming the action, this
 * state, the caller and the previous state.
 */
package com.ixtenix.talkingfriends.ui.state;

public abstract class UiState {

	protected UiState previousState;
	
	/** New state after transition, set in onExit **/
	protected UiState newState;
	
	private boolean entered = false;
	
	public abstract void onAction(UiAction action, Object data, UiState callerUi);
	
	public void onEnter(UiState previousState) {
		this.previousState = previousState;
		entered = true;
	}
	
	public void onExit(UiState newState) {
		this.newState = newState;
		entered = false;
	}
	
	public boolean isEntered() {
		return entered;
	}
	
	/**
	 * A non-null action also gets its class simple name prepended; the null branch avoids calling
	 * getClass on null.
	 */
	protected void throwOnUnknownAction(UiAction action, UiState callerUi) throws IllegalStateException {
		if (action != null) {
			throw new IllegalStateException("Unknown action = " + action.getClass().getSimpleName() + action + ", state = " + this + ", callerState = " + callerUi + ", previous state = " + previousState);
		} else {
			throw new IllegalStateException("Unknown action = " + action + ", state = " + this + ", callerState = " + callerUi + ", previous state = " + previousState);
		}
	}
	
	protected void throwOnUnknownAction(UiAction action, UiState callerUi,
			UiStateManager uiStateManager) throws IllegalStateException {
		throw new IllegalStateException("Unknown action = " + action + ", state = " + this + ", callerState = " + callerUi+ ", previous state = " + previousState + 
				", last actions fired: " + uiStateManager.getLastActions());
	}
	
	/**
	 * Messages built from states therefore show only the state's class name.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	public UiState getPreviousState() {
		return previousState;
	}
}
