/*
 * Runs posted tasks one at a time, in order, on a single background-priority HandlerThread created
 * with the lazily built singleton. post appends a task, postFirst puts it before all pending ones,
 * and removeCallbacks drops pending copies of a runnable.
 */
package com.ixtenix.funnetworks.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import org.springframework.util.Assert;

public class QueueDispatcher {

    private static final String THREAD_NAME = "QueueHandler";

    private final Handler handler;

    private static QueueDispatcher instance;

    private QueueDispatcher() {
        // The thread is started first because getLooper waits until a started thread has its
        // looper ready.
        HandlerThread handlerThread = new HandlerThread(THREAD_NAME,
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
    }

    /**
     * Synchronized so concurrent first calls create only one thread.
     */
    public static synchronized QueueDispatcher getInstance() {
        if (instance == null) {
            instance = new QueueDispatcher();
        }
        return instance;
    }

    public void postFirst(Runnable runnable) {
        Assert.notNull(runnable, "runnable must not be null");
        handler.postAtFrontOfQueue(runnable);
    }

    public void post(Runnable runnable) {
        Assert.notNull(runnable, "runnable must not be null");
        handler.post(runnable);
    }

    public void removeCallbacks(Runnable runnable) {
        // A task that is already running is not stopped.
        Assert.notNull(runnable, "runnable must not be null");
        handler.removeCallbacks(runnable);
    }

}
