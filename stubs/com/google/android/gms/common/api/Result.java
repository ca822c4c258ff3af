/*
 * Stand-in for Google Play services' call result (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
