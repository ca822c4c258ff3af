// Stand-in for the WelreNex ad SDK, which is not available: only the members the project calls.
package com.welrenex.android;

public interface AdEventsListener {

    void adLoaded();

    void adImpression();

    void adFailedToLoad();

    void videoStarted();

    void videoCompleted(boolean value);

    void adDismissed();
}
