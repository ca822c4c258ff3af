/*
 * The background handler's thread is made and started here and is reached only through the
 * handler's looper; quitting that looper ends the thread.
 */
package com.ixtenix.funnetworks.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Makes handlers: one on the UI thread, or one on a new background thread of its own.
 */
public class HandlerFactory {

    public static Handler createUiHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public static Handler createHandler(Class<?> owner) {
        return createHandler(owner.getSimpleName());
    }

    /** A handler on a new, started background thread with the given name. */
    public static Handler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        // Started before getLooper, which waits until the thread has created its looper.
        thread.start();
        return new Handler(thread.getLooper());
    }
}
