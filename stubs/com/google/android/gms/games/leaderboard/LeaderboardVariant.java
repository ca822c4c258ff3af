/*
 * Stand-in for Google Play Games' leaderboard variants (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {
    int TIME_SPAN_ALL_TIME = 2;
    int COLLECTION_PUBLIC = 0;
}
