/*
 * Keeps recent UiActions in a list and renders them as text, e.g. for an error message.
 */
package com.ixtenix.talkingfriends.ui.state;

import java.util.LinkedList;

/**
 * Runs a screen's states; it keeps the latest actions fired for the message when a state meets
 * one it does not know.
 */
public class UiStateManager {

    private final LinkedList<UiAction> lastActions = new LinkedList<UiAction>();

    public String getLastActions() {
        // The list's own monitor is held while toString walks it, giving one consistent snapshot.
        synchronized (lastActions) {
            return lastActions.toString();
        }
    }
}
