/*
 * Stand-in for Google Play services' pending call result (a sign-in service, not rebuilt here).
 * The stand-in services do their work when called, so the result is there at once.
 */
package com.google.android.gms.common.api;

public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Calls back at once on this thread, not later on the main thread as Play services do.
        callback.onResult(result);
    }
}
