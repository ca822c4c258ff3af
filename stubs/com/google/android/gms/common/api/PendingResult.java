/*
 * Stand-in for Google Play services' pending call result (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
