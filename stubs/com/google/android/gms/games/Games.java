/*
 * Stand-in for Google Play games services' entry points (a sign-in service, not rebuilt here):
 * the achievements and saved games stand-ins.
 */
package com.google.android.gms.games;

public final class Games {
    public static final com.google.android.gms.games.achievement.Achievements Achievements =
            new com.google.android.gms.games.achievement.Achievements();

    public static final com.google.android.gms.games.snapshot.Snapshots Snapshots =
            new com.google.android.gms.games.snapshot.Snapshots();

    private Games() {
    }
}
