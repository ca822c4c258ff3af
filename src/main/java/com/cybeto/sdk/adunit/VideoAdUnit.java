/*
 * Static entry point that loads and shows video ad units through the AdUnitManager singleton and
 * forwards its events to app callbacks. loadUnit registers a manager handler for the unit and then
 * starts the load. Each event from that handler goes to the per-unit callbacks when the map has an
 * entry for the unit id, and otherwise to the single global callbacks. The public methods lock the
 * class monitor, while event dispatch and map updates lock callbacksLock.
 */
package com.cybeto.sdk.adunit;

import android.content.Context;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.util.Logger;

import java.util.HashMap;
import java.util.Map;

public final class VideoAdUnit implements NonObfuscatable {

    public static final String TEST_VIDEO_AD_ID = "VIDEO_AD_TEST";
    public static final String VIDEO_AD_ID = "VIDEO_AD";
    public static final String VIDEO_AD_ID_PREMIUM = "VIDEO_AD_PREMIUM";

    /**
     * Global fallback, used only for units with no entry in adUnitCallbacksMap.
     */
    private static VideoAdUnitCallbacks callbacks;

    /**
     * Created lazily on the first per-unit registration and null until then, which is why every
     * handler checks for null first.
     */
    private static Map<String, VideoAdUnitCallbacks> adUnitCallbacksMap;
    /**
     * Handlers take this lock rather than the class monitor, so dispatching an event does not wait
     * on a running synchronized loadUnit or showUnit.
     */
    private static Object callbacksLock = new Object();

    /**
     * Init VideoAdUnit.
     **/
    public static synchronized void init(Context context, String apiKey) {
        AdUnitManager.getInstance().init(context, apiKey);
    }

    /**
     * Registers callbacks for the given unit and starts loading it.
     * Callbacks set with {@link #setVideoAdUnitCallbacks(String, VideoAdUnitCallbacks)} for this unit are used,
     * otherwise the ones set with {@link #setVideoAdUnitCallbacks(VideoAdUnitCallbacks)}.
     *
     * @param adUnitId identifier of the video unit, e.g. {@link #VIDEO_AD_ID} or {@link #VIDEO_AD_ID_PREMIUM}
     */
    public static synchronized void loadUnit(final String adUnitId) {
        Logger.debug("TAG", "loadUnit {0}", adUnitId);

        // Registered before the load starts so that events from that load have a handler. Lookups
        // use the captured adUnitId, while callbacks receive the unitId reported by the manager.
        AdUnitManager.getInstance().setAdUnitCallbacks(adUnitId, new AdUnitManager.AdUnitCallbacks() {

            @Override
            public void adLoaded(String unitId) {
                synchronized (callbacksLock) {
                    // containsKey rather than a null check matters here. A unit mapped to null
                    // drops its events and does not fall through to the global callbacks.
                    if (adUnitCallbacksMap != null && adUnitCallbacksMap.containsKey(adUnitId)) {
                        VideoAdUnitCallbacks loadedCallback = adUnitCallbacksMap.get(adUnitId);

                        if (loadedCallback != null) {
                            loadedCallback.loadSucceeded(unitId);
                        }
                    } else {
                        if (callbacks != null) {
                            callbacks.loadSucceeded(unitId);
                        }
                    }
                }
            }

            @Override
            public void adLoadFailed(String unitId) {
                synchronized (callbacksLock) {
                    if (adUnitCallbacksMap != null && adUnitCallbacksMap.containsKey(adUnitId)) {
                        VideoAdUnitCallbacks failedCallback = adUnitCallbacksMap.get(adUnitId);

                        if (failedCallback != null) {
                            failedCallback.loadFailed(unitId);
                        }
                    } else {
                        if (callbacks != null) {
                            callbacks.loadFailed(unitId);
                        }
                    }
                }
            }

            @Override
            public void adRewarded(String unitId, Reward reward) {
                synchronized (callbacksLock) {
                    if (adUnitCallbacksMap != null && adUnitCallbacksMap.containsKey(adUnitId)) {
                        VideoAdUnitCallbacks issueCallback = adUnitCallbacksMap.get(adUnitId);

                        if (issueCallback != null) {
                            // A null reward is reported as amount 0.
                            issueCallback.issueReward(unitId, (reward != null ? reward.getVirtualCurrencyAmount() : 0));
                        }
                    } else {
                        if (callbacks != null) {
                            callbacks.issueReward(unitId, (reward != null ? reward.getVirtualCurrencyAmount() : 0));
                        }
                    }
                }
            }

            @Override
            public void adUnitClosed(String unitId) {
                synchronized (callbacksLock) {
                    if (adUnitCallbacksMap != null && adUnitCallbacksMap.containsKey(adUnitId)) {
                        VideoAdUnitCallbacks closedCallback = adUnitCallbacksMap.get(adUnitId);

                        if (closedCallback != null) {
                            closedCallback.unitClosed(unitId);
                        }
                    } else {
                        if (callbacks != null) {
                            callbacks.unitClosed(unitId);
                        }
                    }
                }
            }
        });

        AdUnitManager.getInstance().loadUnit(adUnitId);

    }

    /**
     * Shows the given unit.
     *
     * @return the result reported by the ad unit manager.
     */
    public static synchronized boolean showUnit(String adUnitId) {
        return AdUnitManager.getInstance().showUnit(adUnitId);
    }

    @Deprecated
    public static synchronized void setVideoAdUnitCallbacks(VideoAdUnitCallbacks callbacks) {
        // Handlers read this field when each event arrives, so replacing it also redirects events
        // for units already loading that have no map entry.
        VideoAdUnit.callbacks = callbacks;
    }

    /**
     * Registering the same id again replaces its callbacks. Registering null silences that unit,
     * because the handlers then skip the global fallback.
     */
    public static synchronized void setVideoAdUnitCallbacks(String adUnitId, VideoAdUnitCallbacks callbacks) {
        synchronized (callbacksLock) {
            if (adUnitCallbacksMap == null) {
                // The initial capacity of 2 only sizes the map, and it grows as more units
                // register.
                adUnitCallbacksMap = new HashMap<String, VideoAdUnitCallbacks>(2);
            }
            adUnitCallbacksMap.put(adUnitId, callbacks);
        }
    }

    /**
     * Every method here is invoked while callbacksLock is held.
     */
    public interface VideoAdUnitCallbacks extends NonObfuscatable {
        void loadSucceeded(String unitId);

        void loadFailed(String unitId);

        /**
         * Called when a reward should be issued.
         *
         * @param unitId identifier of the video unit
         * @param amount virtual currency amount, 0 if there is no reward
         */
        void issueReward(String unitId, int amount);

        void unitClosed(String unitId);
    }
}
