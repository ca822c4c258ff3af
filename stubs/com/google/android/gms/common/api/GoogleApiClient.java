/*
 * Stand-in for Google Play services' API client (a sign-in service, not rebuilt here). Without
 * Play services no client is ever connected.
 */
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {

    public boolean isConnected() {
        return false;
    }
}
