/*
 * Stand-in for Amazon GameCircle's client (a sign-in service, not rebuilt here). Initializing
 * always succeeds at once; the sign-in page signs the player in. The player and the achievements
 * it is told of are kept for the run.
 */
package com.amazon.ags.api;

import android.app.Activity;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.PlayerClient;

import java.util.EnumSet;

public final class AmazonGamesClient {
    private static final AmazonGamesClient client = new AmazonGamesClient();
    private static boolean initialized;

    private final PlayerClient playerClient = new PlayerClient();
    private final AchievementsClient achievementsClient = new AchievementsClient();

    private AmazonGamesClient() {
    }

    /**
     * activity and features are ignored here, unlike GameCircle, where the features passed choose
     * which of its services are set up.
     */
    public static synchronized void initialize(Activity activity, AmazonGamesCallback callback,
            EnumSet<AmazonGamesFeature> features) {
        initialized = true;
        callback.onServiceReady(client);
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /** Ends the connection for a pause; what the client keeps stays. */
    public static void release() {
    }

    public static synchronized void shutdown() {
        initialized = false;
    }

    public void showSignInPage() {
        playerClient.signIn();
    }

    public PlayerClient getPlayerClient() {
        return playerClient;
    }

    public AchievementsClient getAchievementsClient() {
        return achievementsClient;
    }

    /**
     * The location is ignored in this stub, unlike GameCircle, where it sets where its pop-ups
     * appear.
     */
    public void setPopUpLocation(PopUpLocation location) {
    }
}
