/*
 * Stand-in for Google Play games services' achievements (a sign-in service, not rebuilt here).
 * The achievements it is told of are kept for the run; the achievements screen it hands out is an
 * intent carrying them, one "id: state" line each.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Achievements {
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    public static final String EXTRA_ACHIEVEMENTS = "achievements";

    private static final class State {
        boolean unlocked;
        int steps;
    }

    private final Map<String, State> kept = new LinkedHashMap<>();

    private synchronized State get(GoogleApiClient client, String id) {
        client.checkConnected();
        State s = kept.get(id);
        if (s == null) {
            s = new State();
            kept.put(id, s);
        }
        return s;
    }

    public synchronized void reveal(GoogleApiClient client, String id) {
        get(client, id);
    }

    public synchronized void unlock(GoogleApiClient client, String id) {
        get(client, id).unlocked = true;
    }

    /**
     * Steps in this stub have no cap and never unlock the achievement, here or in setSteps, where
     * Play games services stop at the achievement's total steps and unlock it there.
     */
    public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
        get(client, id).steps += numSteps;
    }

    public synchronized void setSteps(GoogleApiClient client, String id, int numSteps) {
        State s = get(client, id);
        s.steps = Math.max(s.steps, numSteps);
    }

    public synchronized Intent getAchievementsIntent(GoogleApiClient client) {
        client.checkConnected();
        ArrayList<String> lines = new ArrayList<>();
        for (Map.Entry<String, State> e : kept.entrySet()) {
            State s = e.getValue();
            String state = s.unlocked ? "unlocked" : s.steps > 0 ? s.steps + " steps" : "revealed";
            lines.add(e.getKey() + ": " + state);
        }
        return new Intent(ACTION_VIEW_ACHIEVEMENTS).putStringArrayListExtra(EXTRA_ACHIEVEMENTS, lines);
    }
}
