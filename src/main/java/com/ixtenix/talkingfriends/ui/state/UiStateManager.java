package com.ixtenix.talkingfriends.ui.state;

import java.util.LinkedList;

/**
 * Runs the screen's current state: each action fired goes to it, and the latest actions are kept
 * for the message when a state meets one it does not know.
 */
public class UiStateManager {

    private static final int MAX_LAST_ACTIONS = 10;

    private final LinkedList<UiAction> lastActions = new LinkedList<UiAction>();

    private UiState currentState;

    /** Leaves the current state and enters the new one. */
    public void changeState(UiState newState) {
        UiState previous = currentState;
        if (previous != null) {
            previous.onExit(newState);
        }
        currentState = newState;
        newState.onEnter(previous);
    }

    public void fireAction(UiAction action, Object data) {
        synchronized (lastActions) {
            lastActions.add(action);
            if (lastActions.size() > MAX_LAST_ACTIONS) {
                lastActions.removeFirst();
            }
        }
        currentState.onAction(action, data, currentState);
    }

    public String getLastActions() {
        synchronized (lastActions) {
            return lastActions.toString();
        }
    }
}
