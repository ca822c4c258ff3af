// Stand-in for the Vungle publisher SDK (an ad service, not rebuilt here): only the members the
// project calls. Init answers success; loading a placement answers it available (or not, when a test set
// standInNoFill); playing answers start, then a successful view's end, to every event listener,
// on the main thread.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VunglePub {

    /** Stand-in only: loads find no ad. */
    public static volatile boolean standInNoFill;

    private static final VunglePub instance = new VunglePub();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VungleAdEventListener> listeners = new ArrayList<>();
    private final Set<String> playable = new HashSet<>();
    private final AdConfig globalAdConfig = new AdConfig();
    private boolean initialized;

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId, String[] placementReferenceIds, final VungleInitListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                listener.onSuccess();
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void clearAndSetEventListeners(VungleAdEventListener... eventListeners) {
        listeners.clear();
        addEventListeners(eventListeners);
    }

    public void addEventListeners(VungleAdEventListener... eventListeners) {
        for (VungleAdEventListener listener : eventListeners) {
            listeners.add(listener);
        }
    }

    public void loadAd(final String placementReferenceId) {
        final boolean available = !standInNoFill;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (available) {
                    playable.add(placementReferenceId);
                }
                for (VungleAdEventListener listener : new ArrayList<>(listeners)) {
                    listener.onAdAvailabilityUpdate(placementReferenceId, available);
                }
            }
        });
    }

    public boolean isAdPlayable(String placementReferenceId) {
        return playable.contains(placementReferenceId);
    }

    public AdConfig getGlobalAdConfig() {
        return globalAdConfig;
    }

    /**
     * The config is ignored here, so options such as the incentivized user id have no effect; the
     * Vungle SDK applies the given config to that play.
     */
    public void playAd(final String placementReferenceId, AdConfig adConfig) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<VungleAdEventListener> current = new ArrayList<>(listeners);
                if (!playable.remove(placementReferenceId)) {
                    for (VungleAdEventListener listener : current) {
                        listener.onUnableToPlayAd(placementReferenceId, "no ad loaded");
                    }
                    return;
                }
                for (VungleAdEventListener listener : current) {
                    listener.onAdStart(placementReferenceId);
                }
                for (VungleAdEventListener listener : current) {
                    listener.onAdEnd(placementReferenceId, true, false);
                }
            }
        });
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
