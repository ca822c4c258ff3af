/*
 * Stand-in for Amazon GameCircle's response handle (a sign-in service, not rebuilt here). The
 * stand-in answers at once, so the callback is called when it is set.
 */
package com.amazon.ags.api;

public final class AGResponseHandle<T> {
    private final T response;

    public AGResponseHandle(T response) {
        this.response = response;
    }

    public void setCallback(AGResponseCallback<T> callback) {
        callback.onComplete(response);
    }
}
