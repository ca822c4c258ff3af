/*
 * Stand-in for Amazon GameCircle's answer to a player request (a sign-in service, not rebuilt
 * here).
 */
package com.amazon.ags.api.player;

public final class RequestPlayerResponse {
    private final Player player;

    RequestPlayerResponse(Player player) {
        this.player = player;
    }

    public boolean isError() {
        return player == null;
    }

    public String getError() {
        return player == null ? "NOT_SIGNED_IN" : null;
    }

    public Player getPlayer() {
        return player;
    }
}
