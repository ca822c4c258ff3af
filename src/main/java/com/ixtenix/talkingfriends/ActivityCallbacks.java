/*
 * Lifecycle listener that records whether any activity was created in the app while it was
 * registered. A caller makes one with create, registers it on the activity's application, asks the
 * ad to show, later reads isNewActivityStarted, then unregisters it. The flag is never cleared, so
 * each check needs a fresh instance.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the app's activities for a while to learn whether an ad network started its own
 * activity (its interstitial or video) after it was asked to show.
 */
public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Volatile, so a read on another thread sees the write made by the lifecycle callback.
     */
    private volatile boolean newActivityStarted;

    public static ActivityCallbacks create() {
        return new ActivityCallbacks();
    }

    public static void register(Activity activity, ActivityCallbacks callbacks) {
        activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    public static void unregister(Activity activity, ActivityCallbacks callbacks) {
        activity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
    }

    public boolean isNewActivityStarted() {
        return newActivityStarted;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Any created activity counts, the app's own included; an existing activity that resumes
        // or restarts does not set the flag.
        newActivityStarted = true;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
