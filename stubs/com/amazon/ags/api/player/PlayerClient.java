/*
 * Stand-in for Amazon GameCircle's player client (a sign-in service, not rebuilt here). Signing
 * in gives the player an id made for the run.
 */
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;

import java.util.UUID;

public final class PlayerClient {
    private Player player;

    public synchronized void signIn() {
        if (player == null) {
            // The id is made here at random, not taken from an Amazon account.
            player = new Player("amzn1.account." + UUID.randomUUID());
        }
    }

    public synchronized boolean isSignedIn() {
        return player != null;
    }

    public synchronized AGResponseHandle<RequestPlayerResponse> getLocalPlayer() {
        return new AGResponseHandle<>(new RequestPlayerResponse(player));
    }
}
