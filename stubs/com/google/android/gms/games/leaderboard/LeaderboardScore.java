/*
 * Stand-in for Google Play Games' leaderboard score (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
    long getRawScore();
}
