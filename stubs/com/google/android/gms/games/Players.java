/*
 * Stand-in for Google Play Games' players API (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Players {
    String getCurrentPlayerId(GoogleApiClient client);
}
