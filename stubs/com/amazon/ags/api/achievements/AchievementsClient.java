/*
 * Stand-in for Amazon GameCircle's achievements client (a sign-in service, not rebuilt here).
 * The progress it is told of is kept for the run; the overlay is the kept progress written to
 * the log.
 */
package com.amazon.ags.api.achievements;

import android.util.Log;

import com.amazon.ags.api.AGResponseHandle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AchievementsClient {
    private final Map<String, Float> progress = new LinkedHashMap<>();

    public synchronized AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId,
            float percentComplete) {
        boolean error = percentComplete < 0 || percentComplete > 100;
        if (!error) {
            progress.put(achievementId, percentComplete);
        }
        return new AGResponseHandle<>(new UpdateProgressResponse(error));
    }

    /**
     * Only writes the kept progress to the log under the GameCircle tag, where the real client
     * opens an overlay screen.
     */
    public synchronized void showAchievementsOverlay() {
        Log.i("GameCircle", "achievements: " + progress);
    }
}
