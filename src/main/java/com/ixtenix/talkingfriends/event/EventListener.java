/*
 * Callback for EventBus; eventData is whatever the firer passed, and null from the one-argument
 * fireEvent.
 */
package com.ixtenix.talkingfriends.event;

/**
 * Receives the events of EventBus that it was added for (CommonEvents lists the codes).
 */
public interface EventListener {

    void onEvent(int eventId, Object eventData);
}
