// Stand-in for Unity Ads (an ad service, not rebuilt here): only the members the project calls. Once initialised every placement is ready (or has no fill when a test set standInNoFill);
// a show answers start, then finish completed, on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    public enum UnityAdsError {
        NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, VIDEO_PLAYER_ERROR, INIT_SANITY_CHECK_FAIL,
        AD_BLOCKER_DETECTED, FILE_IO_ERROR, DEVICE_ID_ERROR, SHOW_ERROR, INTERNAL_ERROR
    }

    /** Stand-in only: no placement has an ad. */
    public static volatile boolean standInNoFill;

    private static IUnityAdsListener listener;
    private static boolean initialized;

    /**
     * Initialised at once here, with gameId and testMode ignored, and onUnityAdsReady is never
     * called; Unity Ads initialises in the background and calls onUnityAdsReady as each placement
     * becomes ready.
     */
    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener, boolean testMode) {
        listener = adsListener;
        initialized = true;
    }

    public static PlacementState getPlacementState(String placementId) {
        if (!initialized) {
            return PlacementState.NOT_AVAILABLE;
        }
        return standInNoFill ? PlacementState.NO_FILL : PlacementState.READY;
    }

    public static boolean isReady(String placementId) {
        return getPlacementState(placementId) == PlacementState.READY;
    }

    public static void show(Activity activity, final String placementId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isReady(placementId)) {
                    listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, placementId + " is not ready");
                    return;
                }
                listener.onUnityAdsStart(placementId);
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
