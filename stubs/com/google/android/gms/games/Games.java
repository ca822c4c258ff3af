/*
 * Stand-in for Google Play Games' entry points (a sign-in service, not rebuilt here). Without
 * Play services no client connects, so every call fails as on a client that is not connected.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {

    private static IllegalStateException notConnected() {
        return new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    public static final Players Players = new Players() {
        @Override
        public String getCurrentPlayerId(GoogleApiClient client) {
            throw notConnected();
        }
    };

    public static final Achievements Achievements = new Achievements() {
        @Override
        public void unlock(GoogleApiClient client, String id) {
            throw notConnected();
        }

        @Override
        public void increment(GoogleApiClient client, String id, int numSteps) {
            throw notConnected();
        }

        @Override
        public void setSteps(GoogleApiClient client, String id, int numSteps) {
            throw notConnected();
        }

        @Override
        public Intent getAchievementsIntent(GoogleApiClient client) {
            throw notConnected();
        }
    };

    public static final Leaderboards Leaderboards = new Leaderboards() {
        @Override
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            throw notConnected();
        }

        @Override
        public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
                String leaderboardId, int span, int leaderboardCollection) {
            throw notConnected();
        }

        @Override
        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            throw notConnected();
        }

        @Override
        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            throw notConnected();
        }
    };
}
