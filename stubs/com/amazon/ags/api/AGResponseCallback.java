/*
 * Stand-in for Amazon GameCircle's response callback (a sign-in service, not rebuilt here).
 */
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
    void onComplete(T result);
}
