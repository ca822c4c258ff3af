/*
 * Stand-in for Google Play Games' leaderboards API (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Declares fewer members than the Leaderboards interface of Play Games itself.
 */
public interface Leaderboards {

    interface LoadPlayerScoreResult extends Result {
        LeaderboardScore getScore();
    }

    void submitScore(GoogleApiClient client, String leaderboardId, long score);

    PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
            String leaderboardId, int span, int leaderboardCollection);

    Intent getAllLeaderboardsIntent(GoogleApiClient client);

    Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId);
}
