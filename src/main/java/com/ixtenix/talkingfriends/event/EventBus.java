package com.ixtenix.talkingfriends.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each fired event to the listeners added for its code, in the order they were added, on
 * the firing thread.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    private final Map<Integer, List<EventListener>> listeners = new HashMap<>();

    public static EventBus getInstance() {
        return instance;
    }

    /** Adds the listener for the code; adding it twice has no effect. */
    public synchronized void addListener(int eventId, EventListener listener) {
        List<EventListener> list = listeners.get(eventId);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(eventId, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeListener(int eventId, EventListener listener) {
        List<EventListener> list = listeners.get(eventId);
        if (list != null) {
            list.remove(listener);
        }
    }

    /** Removes the listener from every code it was added for. */
    public synchronized void removeListener(EventListener listener) {
        for (List<EventListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public void fireEvent(int eventId) {
        fireEvent(eventId, null);
    }

    public void fireEvent(int eventId, Object eventData) {
        List<EventListener> list;
        synchronized (this) {
            List<EventListener> added = listeners.get(eventId);
            if (added == null) {
                return;
            }
            // A copy, so a listener may add or remove listeners while the event is handed on.
            list = new ArrayList<>(added);
        }
        for (EventListener listener : list) {
            listener.onEvent(eventId, eventData);
        }
    }
}
