// Stand-in for Leadbolt AppTracker (an ad service, not rebuilt here): only the members the project
// calls.
package com.apptracker.android.listener;

public interface AppModuleListener {
    void onModuleLoaded(String placement);

    void onModuleFailed(String placement, String error, boolean cached);

    void onModuleClosed(String placement);

    void onModuleClicked(String placement);

    void onModuleCached(String placement);

    void onMediaFinished(boolean viewCompleted);
}
