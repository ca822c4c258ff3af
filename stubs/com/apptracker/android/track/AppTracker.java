// Stand-in for Leadbolt AppTracker (an ad service, not rebuilt here): only the members the project
// calls. Caching a placement answers cached on the main thread (failed when a test set
// standInNoFill); loading a cached placement answers loaded, the media played to its end, then
// closed.
package com.apptracker.android.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apptracker.android.listener.AppModuleListener;

import java.util.HashSet;
import java.util.Set;

public class AppTracker {

    /** Stand-in only: there are no ads. */
    public static volatile boolean standInNoFill;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> cached = new HashSet<>();
    private static AppModuleListener listener;

    /**
     * Does nothing here; the real call starts a session with the ad service.
     */
    public static void startSession(Context context, String appId) {
    }

    public static void setModuleListener(AppModuleListener moduleListener) {
        listener = moduleListener;
    }

    public static void loadModuleToCache(Context context, final String placement) {
        final boolean fill = !standInNoFill;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    cached.add(placement);
                    listener.onModuleCached(placement);
                } else {
                    listener.onModuleFailed(placement, "No ads available", true);
                }
            }
        });
    }

    public static boolean isAdReady(String placement) {
        return cached.contains(placement);
    }

    public static void loadModule(Context context, final String placement) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cached.remove(placement)) {
                    listener.onModuleFailed(placement, "Nothing cached", false);
                    return;
                }
                listener.onModuleLoaded(placement);
                listener.onMediaFinished(true);
                listener.onModuleClosed(placement);
            }
        });
    }

    /**
     * Does nothing here, as no module is ever on screen to remove.
     */
    public static void destroyModule() {
    }
}
