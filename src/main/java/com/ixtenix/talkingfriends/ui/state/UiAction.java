package com.ixtenix.talkingfriends.ui.state;

/**
 * An action a screen state reacts to (a button, a result); states tell them apart by identity.
 */
public interface UiAction {
}
