/*
 * Both public calls share one path: it first stores the new subscription state and then fires the
 * event. A listener that reads the stored state after the event therefore finds the new value.
 */
package com.ixtenix.funnetworks.push;

import android.app.Activity;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingfriends.event.EventBus;

/**
 * Subscribes this device to push notifications and unsubscribes it: the state is kept by
 * FunNetworks, and the change goes out on the EventBus as PUSH_REGISTRATION with the new state.
 */
public class PushHandler {

    /**
     * Event id that listeners must use to hear the change, so it has to match on both sides.
     */
    private static final int PUSH_REGISTRATION = -150;

    public static void register(Activity activity) {
        setSubscribed(activity, true);
    }

    public static void unregister(Activity activity) {
        setSubscribed(activity, false);
    }

    private static void setSubscribed(Activity activity, boolean subscribed) {
        FunNetworks.setIsSubscribedToPush(activity, subscribed);
        EventBus.getInstance().fireEvent(PUSH_REGISTRATION, Boolean.valueOf(subscribed));
    }
}
