/*
 * Maps each server-to-server video ad to a string key so that a separate player activity can reach
 * it. The ad registers itself, and the player passes the key from its intent to the static helpers
 * here. Every helper looks the ad up under a lock on the map and calls the ad outside the lock.
 * When the key is unknown, a helper returns a neutral value (null, false or 0) or does nothing, so
 * a player whose ad was removed keeps running.
 */
package com.ixtenix.talkingfriends.ad.video;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;

import java.util.HashMap;
import java.util.Map;

import o7.org.nexage.sourcekit.vast.VASTPlayer;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

/**
 * The line between a loaded server-to-server video ad and the activity that plays it. The ad is
 * registered under its hash (the "adInstance" extra of the player's intent); the player looks up
 * the ad's data by that hash and sends the ad's script its events ("start();", "completed();").
 */
public class Comm {
    private static final String TAG = "Comm";

    /** What an ad can ask of the activity playing it. */
    public interface O7VideoAdActivityInterface {
        void close();

        void enableCloseButton();

        void enableReplayButton();

        void disableReplayButton();

        void enableClick();

        void enableMuteButton();

        void disableMuteButton();

        void makeBlank();

        Context getContext();
    }

    /** A loaded ad as the player sees it. */
    public interface CommIF {
        int getFingerprint();

        int getPayload();

        long getTimestamp();

        boolean getUseExtendedBarcode();

        boolean isRewarded();

        VASTPlayer getVastPlayer();

        String getClickUrl();

        boolean closeUponCompletion();

        /** Runs script in the ad's template. */
        void execJS(String js);

        void registerTarget(O7VideoAdActivityInterface target);
    }

    public interface CommRunnable {
        void run(CommIF comm);
    }

    /**
     * Keys are the decimal text of the ad's hashCode; removeInstanceMapping and every lookup must
     * pass that same text.
     */
    private static final Map<String, CommIF> instances = new HashMap<String, CommIF>();

    public static void addInstanceMapping(CommIF comm) {
        synchronized (instances) {
            // An ad whose hashCode is 12345 is stored under "12345"; a second ad with an equal
            // hashCode replaces the first.
            instances.put("" + comm.hashCode(), comm);
        }
    }

    public static void removeInstanceMapping(String hash) {
        synchronized (instances) {
            instances.remove(hash);
        }
    }

    static CommIF get(String hash) {
        CommIF comm;
        synchronized (instances) {
            // A null key returns null without touching the map, and the unknown-ad warning below
            // still logs.
            comm = hash == null ? null : instances.get(hash);
        }
        if (comm == null) {
            Logger.warning(TAG, "no ad " + hash);
        }
        return comm;
    }

    public static void registerTarget(String hash, O7VideoAdActivityInterface target) {
        CommIF comm = get(hash);
        if (comm != null) {
            comm.registerTarget(target);
        }
    }

    public static void execJS(String hash, String js) {
        CommIF comm = get(hash);
        if (comm != null) {
            comm.execJS(js);
        }
    }

    /** Runs r with the ad on another thread, so the caller (the closing player) does not wait. */
    public static void submitCallAsync(String hash, final CommRunnable r) {
        final CommIF comm = get(hash);
        if (comm != null) {
            // Each call starts its own thread; r runs without the map lock, and never runs when
            // the key is unknown.
            new Thread("Comm") {
                @Override
                public void run() {
                    r.run(comm);
                }
            }.start();
        }
    }

    public static VASTModel getVastModel(String hash) {
        CommIF comm = get(hash);
        // Null when the ad is unknown, when it has no player, or when the player has no model.
        VASTPlayer player = comm == null ? null : comm.getVastPlayer();
        return player == null ? null : player.getVastModel();
    }

    public static String getMediaUrl(String hash) {
        VASTModel model = getVastModel(hash);
        return model == null ? null : model.getPickedMediaFileURL();
    }

    public static boolean closeUponCompletion(String hash) {
        CommIF comm = get(hash);
        return comm != null && comm.closeUponCompletion();
    }

    public static String getClickUrl(String hash) {
        CommIF comm = get(hash);
        return comm == null ? null : comm.getClickUrl();
    }

    public static int getFingerprint(String hash) {
        CommIF comm = get(hash);
        // Unknown ads give 0, as getPayload and getTimestamp do.
        return comm == null ? 0 : comm.getFingerprint();
    }

    public static boolean getUseExtendedBarcode(String hash) {
        CommIF comm = get(hash);
        return comm != null && comm.getUseExtendedBarcode();
    }

    public static boolean isRewarded(String hash) {
        CommIF comm = get(hash);
        return comm != null && comm.isRewarded();
    }

    public static int getPayload(String hash) {
        CommIF comm = get(hash);
        return comm == null ? 0 : comm.getPayload();
    }

    public static long getTimestamp(String hash) {
        CommIF comm = get(hash);
        return comm == null ? 0 : comm.getTimestamp();
    }
}
