/*
 * Stand-in for Google Play games services' activity result codes (a sign-in service, not
 * rebuilt here), with the value the services give.
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    /** A games screen ends with this when the player signed out there. */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {
    }
}
