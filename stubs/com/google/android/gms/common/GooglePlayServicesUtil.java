/*
 * Stand-in for Google Play services' availability check (a sign-in and ad service, not rebuilt
 * here). A device with the setting advertising.id (a system property) has Play services; one
 * without it has none.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        String id = System.getProperty("advertising.id");
        return id == null || id.isEmpty() ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }
}
