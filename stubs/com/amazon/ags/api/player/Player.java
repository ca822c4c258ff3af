/*
 * Stand-in for Amazon GameCircle's player (a sign-in service, not rebuilt here).
 */
package com.amazon.ags.api.player;

public final class Player {
    private final String playerId;

    Player(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }
}
