/*
 * Stand-in for Google Play games services' entry points (a sign-in service, not rebuilt here):
 * the players, achievements, leaderboards and saved games stand-ins. Each call fails with
 * IllegalStateException while the client is not connected, as the services' calls do.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Games {

    /** The signed-in player, the same for the run. */
    public static final Players Players = new Players() {
        // A new id every run in this stub, where Play games services give a player the same id
        // each run.
        private final String playerId = "g" + UUID.randomUUID().toString().replace("-", "");

        @Override
        public String getCurrentPlayerId(GoogleApiClient client) {
            client.checkConnected();
            return playerId;
        }
    };

    public static final com.google.android.gms.games.achievement.Achievements Achievements =
            new com.google.android.gms.games.achievement.Achievements();

    /** The best score submitted to each leaderboard in the run. */
    public static final Leaderboards Leaderboards = new Leaderboards() {
        private final Map<String, Long> best = new HashMap<>();

        @Override
        public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            client.checkConnected();
            Long kept = best.get(leaderboardId);
            // Only a higher score is kept here, where Play games services keep the better one by
            // the leaderboard's order, which can be lower-is-better.
            if (kept == null || score > kept) {
                best.put(leaderboardId, score);
            }
        }

        @Override
        public synchronized PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(
                GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection) {
            client.checkConnected();
            // Span and collection are ignored in this stub, which keeps one best score per board;
            // the services answer for the asked time span and collection.
            final Long kept = best.get(leaderboardId);
            return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
                @Override
                public Status getStatus() {
                    return new Status(GamesStatusCodes.STATUS_OK);
                }

                @Override
                public LeaderboardScore getScore() {
                    return kept == null ? null : new LeaderboardScore() {
                        @Override
                        public long getRawScore() {
                            return kept;
                        }
                    };
                }
            });
        }

        @Override
        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            client.checkConnected();
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        @Override
        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            client.checkConnected();
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                    .putExtra("leaderboard", leaderboardId);
        }
    };

    public static final com.google.android.gms.games.snapshot.Snapshots Snapshots =
            new com.google.android.gms.games.snapshot.Snapshots();

    private Games() {
    }
}
