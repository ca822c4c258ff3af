package com.ixtenix.funnetworks.exceptions;

import android.os.Debug;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Util;

/**
 * A watchdog timer thread that detects when the UI thread has frozen.
 *
 */
public class ANRWatchDog extends Thread {
    /**
     * Callback that is invoked when we are interrupted waiting for a tick. The default implementation logs and swallows
     * the exception.
     */
    public interface InterruptionListener {
        void onInterrupted(InterruptedException exception);
    }

    /**
     * Default value if none is passed in constructor.
     */
    private static final int DEFAULT_ANR_TIMEOUT = 5000;

    /**
     * Class tag for logging.
     */
    private static final String TAG = ANRWatchDog.class.getName();

    /**
     * Default listener.
     */
    private static final InterruptionListener DEFAULT_INTERRUPTION_LISTENER = new InterruptionListener() {
        @Override
        public void onInterrupted(InterruptedException exception) {
            Log.e(TAG, "Interrupted: " + exception.getMessage());
        }
    };

    /**
     * Listener notified when the watchdog is interrupted while waiting for a tick.
     */
    private InterruptionListener _interruptionListener = DEFAULT_INTERRUPTION_LISTENER;

    private boolean _ignoreDebugger = true;

    /**
     * Keep a counter value, that will be updated (on the main thread) periodically.
     */
    private volatile int _tick = 0;

    /**
     * A Runnable, posted to the main (UI) thread. It just increases the tick counter.
     */
    private final Runnable _ticker = new Runnable() {
        @Override
        public void run() {
            // The modulo keeps the counter non-negative; only a change between checks matters, so
            // wrap-around is harmless.
            _tick = (_tick + 1) % (Integer.MAX_VALUE);
        }
    };

    /**
     * Time-out value, it never changes during the lifetime of the class.
     */
    private final int _timeoutInterval;

    /**
     * Constructor.
     * @param timeoutInterval - if the ticker thread has been stopped in between for this amount of milliseconds, ANR is
     * reported
     */
    public ANRWatchDog(final int timeoutInterval) {
        _timeoutInterval = timeoutInterval;
    }

    /**
     * Default constructor.
     */
    public ANRWatchDog() {
        this(DEFAULT_ANR_TIMEOUT);
    }

    /**
     * Controls whether {@link Debug#isDebuggerConnected()} is taken into account in {@link #run()}. If true (default),
     * ANRs are reported even when a debugger is connected. If false, ANRs are ignored while a debugger is attached.
     *
     * @param ignoreDebugger - @see description above.
     * @return this
     */
    public ANRWatchDog setIgnoreDebugger(boolean ignoreDebugger) {
        this._ignoreDebugger = ignoreDebugger;
        return this;
    }

    @Override
    public void run() {
        setName("O7-ANR-Checker");
        int lastIgnored = -1;
        while (!Thread.currentThread().isInterrupted()) {
            // Snapshot taken before posting the ticker; if the main thread runs it within the
            // interval, the value differs after the sleep.
            final int lastTick = _tick;
            Util.postOnMainThread(_ticker);
            try {
                // One full timeout per round, so a freeze is reported between one and two
                // intervals after it starts.
                Thread.sleep(_timeoutInterval);
            } catch (InterruptedException e) {
                // Interruption ends the watchdog for good; the listener is told and the loop is
                // not resumed.
                _interruptionListener.onInterrupted(e);
                return;
            }
            // The main thread did not run the ticker during the whole interval
            if (_tick == lastTick) {
                // Despite the flag's name, only false makes a connected debugger suppress the
                // report.
                if (!_ignoreDebugger && Debug.isDebuggerConnected()) {
                    // Logs once per frozen tick value so a long pause in the debugger does not
                    // repeat the message every interval.
                    if (_tick != lastIgnored)
                        Log.e(TAG, "An ANR was detected but ignored because the debugger is connected (you can prevent this with setIgnoreDebugger(true))");
                    lastIgnored = _tick;
                    continue;
                }
                // Sets the interrupted flag before throwing; the exception ends this thread, not
                // the frozen main thread.
                interrupt();
                throw new ANRException("This is ANR exception.");
            }
        }
    }
}
