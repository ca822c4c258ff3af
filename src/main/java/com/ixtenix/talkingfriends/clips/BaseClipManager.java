/*
 * Runs rewarded video clips from start to finish: it reads the stored ad config, builds an ordered
 * list of clip providers, loads clips in that order and shows the first one that is ready. Loading
 * runs as a waterfall. Hard and soft caps, stored as timestamps in CapData, first drop providers
 * that showed too often. Each remaining provider is then asked in turn until a non-volatile clip
 * loads, and the ready providers are published in availableClips. Work on providers,
 * availableClips and jsonResponse goes through one shared background handler thread, so tasks
 * posted there run in order: setup, then loadClip or loadClipDelayed, then showClip. The blocking
 * calls haveClip and showClip post to that thread and wait for the answer, while haveClipASync
 * reads a snapshot list without waiting.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.EventLogger;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Implements EventListener to react to main-activity events, and EventLogger so that the S2SClips
 * instances created in setupS2S can report custom events back through logEvent.
 */
abstract class BaseClipManager implements EventListener, EventLogger {
    private static final String TAG = "BaseClipManager";

    /**
     * Static, so calling setDefaultClipPoints on any instance changes the value every manager
     * returns.
     */
    protected static int defaultClipPoints = 0;
    protected boolean checkForZeroPoints = true;
    private boolean checkPointsOnLoadClip = false;


    /**
     * Waterfall order for the current config, rebuilt by setupProviders. Each posted setup starts
     * it again as a new empty list. It is read and changed on the handler thread.
     */
    private List<ClipProvider> providers = new LinkedList<ClipProvider>();

    /**
     * One thread shared by all instances, started once in the static block. Tasks posted to it run
     * one at a time in post order, so setup, loads, shows and lifecycle callbacks never overlap,
     * and a load posted after setup sees the new config.
     */
    private static final HandlerThread handlerThread;

    private static final Handler handler;

    /**
     * Providers that hold a loaded clip, in the order showClip tries them. The waterfall replaces
     * the whole reference and showClip polls from its head, both under availableClipsMonitor.
     */
    private Queue<ClipProvider> availableClips = new LinkedList<ClipProvider>();

    /**
     * Copy of availableClips, refreshed while both locks are held, so haveClipASync can answer
     * from any thread without posting to the handler.
     */
    private Queue<ClipProvider> availableClipsAsync = new LinkedList<ClipProvider>();

    private Object availableClipsMonitor = new Object();

    /**
     * Registry of provider instances by name, shared by every manager. The fixed entries come from
     * the static block, and "s2s:"-prefixed entries are created or replaced by setupS2S.
     */
    static Map<String, ClipProvider> availableProviders = new HashMap<String, ClipProvider>();

    /**
     * Values of the "clipProvidersManualList" preference: GRID_ORDER keeps the grid list,
     * ALL_AVAILABLE uses every registered provider, and any other value names a single provider.
     */
    static final String GRID_ORDER = "Grid defined";

    static final String ALL_AVAILABLE = "All available";

    /**
     * Set on the UI thread by showProgressDialog and cleared by dismissProgressDialog.
     */
    private Dialog mDialog;

    /**
     * Time of the last successful show. loadClip skips loading until timeToWaitForAdToShowSeconds
     * have passed since then. It starts at 0, so the first load is never skipped.
     */
    private long tmShown;
    private long tmStopLoading;

    /**
     * Provider of the last successful show; onEvent forwards new intents to it.
     */
    private ClipProvider lastShown;

    private Toast toast;

    /**
     * Ad config parsed from stored JSON. The field initializers act as defaults for keys the JSON
     * leaves out.
     */
    private static class JSONResponse implements NonObfuscatable {
        public static class Ad implements NonObfuscatable {
            public static class Cap implements NonObfuscatable {
                /**
                 * A cap allows at most maxImpressions shows within the last intervalHours.
                 */
                public int maxImpressions;

                public float intervalHours;

                @Override
                public String toString() {
                    return maxImpressions + "/" + intervalHours + "h(" + intervalAsMillis() + "ms)";
                }

                /**
                 * Computed in float, so fractions of an hour work: 1.5 h gives 1.5 * 3600000 =
                 * 5,400,000 ms.
                 */
                long intervalAsMillis() {
                    return (long) (intervalHours * (float)60 * (float)60 * (float)1000);
                }
            }

            /**
             * In seconds. It is multiplied by 1000 for each provider's timeout and for
             * S2S_CLIP_LOAD_TIMEOUT_MILLISECONDS.
             */
            @JsonProperty("rCLTS")
            public long rewardedClipLoadTimeoutSeconds = 10;

            public boolean useVideoClipPreloading = false;

            /**
             * Keys are "!" plus the provider id for a hard cap and "!*" for the default hard cap,
             * or the bare id for a soft cap and "*" for the default soft cap. With no key and no
             * default, the provider has no cap.
             */
            public Map<String, Cap> rewardedClipsCaps = new HashMap<String, Cap>();

            public boolean s2sRewardedClipsInLandscape = true;

            /**
             * When false, a loaded volatile clip is never kept as a candidate. Together with
             * rewardedClipRestartWaterfallAfterVolatileClip, it must also be true for
             * forceVolatiles to take effect.
             */
            @JsonProperty("rCUVC")
            public boolean rewardedClipUseVolatileClips = true;

            /**
             * Handed to every S2SClips instance that setupS2S creates.
             */
            @JsonProperty("rCVWS")
            public long rewardedClipVolatileWaitSeconds = 5;

            @JsonProperty("rCRWAVC")
            public boolean rewardedClipRestartWaterfallAfterVolatileClip = true;

            /**
             * Delay before loadClipDelayed starts a load; 3 means 3000 ms.
             */
            @JsonProperty("rCPDS")
            public long rewardedClipPreloadDelaySeconds = 3;
        }

        public Ad ad = new Ad();
        /**
         * Ordered grid entries, whose order becomes the waterfall order. When it is null,
         * setupProviders leaves providers as they were.
         */
        public List<String> adRewardsProviders;

        /**
         * Returns null if serialization throws.
         */
        String toJson() {
            try {
                return Util.ObjToJSONString(this);
            } catch (IOException e) {
                return null;
            }
        }
    };

    private JSONResponse jsonResponse;

    /**
     * Zero until the first posted setup runs. After that it is rewardedClipLoadTimeoutSeconds *
     * 1000, so 10 s gives 10000.
     */
    public static long S2S_CLIP_LOAD_TIMEOUT_MILLISECONDS;

    /**
     * Built-in entries in the same string form as grid entries, parsed by
     * AdManager.dynamicSdkSetup. They list the S2S choices for getAvailableProviders, are merged
     * into the grid list in debug mode, and are searched when one provider is picked by hand and
     * for the fallback entry.
     */
    private static List<String> _s2sProviders = new ArrayList<String>(Arrays.asList(
            "s2s:ironsource:12:{ }",
            "s2s:o7:4:{ }",
            "s2s:smaato:10:{ }",
            "s2s:smaato_13plus:10:{ }",
            "s2s:spotx:2:{ }",
            "s2s:inmobi:2:{ }",
            "s2s:pokkt:5:{ }",
            "s2s:pokkt_2nd:4:{ }",
            "s2s:superawesome:4:{ }",
            "s2s:smartstream_13plus:4:{ }",
            "s2s:aerserv:2:{ }",
            "s2s:zplay:4:{ }",
            "s2s:mytarget:3:{ }",
            "s2s:fyber:2:{ }",
            "s2s:machinezone_13plus:2:{ }",
            "s2s:loopme:4:{ }",
            "s2s:aerserv_13plus:2:{ }",
            "s2s:pokkt_13plus:4:{ }",
            "s2s:mpoint:2:{ }"
    ));

    /**
     * Written on the calling thread by onResume and onPause; volatile, so other threads see the
     * latest value.
     */
    private volatile boolean isResumed;

    /**
     * Holds show timestamps for each provider id, stored under the class name. applied records the
     * ids whose cap was checked during the current selection. ignoreSoftCaps is copied in from the
     * selector's relaxed pass.
     */
    private static class CapData implements NonObfuscatable {
        public Map<String, List<Long>> capData = new HashMap<String, List<Long>>();
        private Set<String> applied = new HashSet<String>();
        private boolean ignoreSoftCaps;

        public CapData() {
        }

        @Override
        public String toString() {
            return "" + capData;
        }

        /**
         * History is cleared only for an id with no cap checked in this selection, and only while
         * soft caps are enforced. A capped provider keeps its timestamps so its count within the
         * window stays correct.
         */
        private boolean shouldClearTms(String cp) {
            return !applied.contains(cp) && !ignoreSoftCaps;
        }

        /**
         * This overload decides whether to clear from this object's own applied set.
         */
        private void update(String cp, long tm) {
            update(cp, tm, shouldClearTms(cp));
        }

        /**
         * Appends the show time, dropping the old list first when asked, then writes the whole
         * object back under its class name, the same key getCapData reads. A write failure is
         * swallowed, so the change stays in memory but is not stored.
         */
        private void update(String cp, long tm, boolean shouldClearTms) {
            List<Long> tms = capData.get(cp);
            if (tms == null) {
                capData.put(cp, tms = new LinkedList<Long>());
            }
            if (shouldClearTms) {
                tms.clear();
            }
            tms.add(tm);

            try {
                Util.ObjToJSON(AdManager.getAdManagerCallback().getActivity(), getClass().getName(), this);
                Logger.debug("==1430==", "Updating caps = " + this);
            } catch (IOException e) {
            }
        }

        /**
         * Returns true when the provider is capped; boost 0 means the configured limit as is.
         */
        private boolean apply(String cp, JSONResponse.Ad.Cap cap, long now) {
            return apply(cp, cap, now, 0);
        }

        /**
         * First drops the stored timestamps older than now minus the interval, which changes the
         * kept list, then compares the remaining count with maxImpressions + boost. Example: max 3
         * over 1 h, with four stamps of which one is 2 h old: 3 remain, so boost 0 gives 3 >= 3
         * (capped) and boost 1 gives 3 >= 4 (not capped). An id with no stamps is never capped.
         */
        private boolean apply(String cp, JSONResponse.Ad.Cap cap, long now, int boost) {
            boolean result = false;

            Logger.debug("==1430==", "id = " + cp);
            if (cap != null) {
                // Marking the id here makes shouldClearTms false for it, so its history survives
                // the next recorded show.
                applied.add(cp);

                List<Long> tms = capData.get(cp);
                Logger.debug("==1430==", "tms = " + tms);
                if (tms != null && !tms.isEmpty()) {
                    long limit = now - cap.intervalAsMillis();

                    Logger.debug("==1430==", "+ tms = " + tms);
                    Iterator<Long> tmI = tms.iterator();
                    while (tmI.hasNext()) {
                        long tm = tmI.next();
                        if (tm < limit) {
                            tmI.remove();
                        }
                    }
                    Logger.debug("==1430==", "- tms = " + tms);
                    Logger.debug("==1430==", "tms.size()     = " + tms.size());
                    Logger.debug("==1430==", "maxImpressions = " + cap.maxImpressions);
                    Logger.debug("==1430==", "boost          = " + boost);
                    result = tms.size() >= cap.maxImpressions + boost;
                }
            }
            return result;
        }
    }

    static {
        // providers
        availableProviders.put("NoClips", new NoClips());
        // The same class is registered twice under different names, as two separate instances.
        availableProviders.put("Bee7Clips", new Bee7Clips(false));
        availableProviders.put("Bee7Clips-2nd", new Bee7Clips(true));

        // Started once per process. The handler bound to its looper runs all posted manager work.
        handlerThread = new HandlerThread("ClipManagerHandlerThread");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());

        S2S_CLIP_LOAD_TIMEOUT_MILLISECONDS = 0;
    }

    /**
     * Registers for the new-intent and destroy events of the main activity; onEvent drops the
     * registration on destroy.
     */
    public BaseClipManager() {
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_NEW_INTENT, this);
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_DESTROY, this);
    }

    /**
     * Builds the list of choices for the manual provider preference. The two fixed values come
     * first, then NoClips, then the other fixed providers, then the S2S names, for example "Grid
     * defined", "All available", "NoClips", "Bee7Clips", "Bee7Clips-2nd", "s2s:...".
     */
    static public String[] getAvailableProviders() {
        // Copied so that adding the S2S names does not change the registry.
        Set<String> providers = new HashSet<String>(availableProviders.keySet());
        for (String gridAdProvider : _s2sProviders) {
            BaseAdManager.DynamicAdParams params = AdManager.dynamicSdkSetup(gridAdProvider);
            // Only entries that parse as S2S are added, with the "s2s:" prefix that setupS2S also
            // uses for registry keys.
            if (params.isS2S) {
                providers.add("s2s:" + params.name);
            }
        }

        List<String> strings = new LinkedList<String>(providers);
        // Order: NoClips first, then names without the "s2s" prefix, then S2S names, each group
        // sorted case-insensitively. "Bee7Clips" sorts before "Bee7Clips-2nd" because a prefix
        // sorts first.
        Collections.sort(strings, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                int result = 0;
                if (lhs.equalsIgnoreCase("NoClips")) {
                    result = -1;
                } else if (rhs.equalsIgnoreCase("NoClips")) {
                    result = (1);
                } else if (lhs.startsWith("s2s") && !rhs.startsWith("s2s")) {
                    result = 1;
                } else if (!lhs.startsWith("s2s") && rhs.startsWith("s2s")) {
                    result = -1;
                } else {
                    result = lhs.compareToIgnoreCase(rhs);
                }
                return result;
            }
        });
        // Both are inserted at index 0, so GRID_ORDER ends up first and ALL_AVAILABLE second.
        strings.add(0, ALL_AVAILABLE);
        strings.add(0, GRID_ORDER);
        strings.remove("FBClips");
        return strings.toArray(new String[0]);
    }

    private void loseBadProviders() {
    }

    @Deprecated
    private void setCheckPointsOnLoadClip(boolean shouldCheckPoints) {
        this.checkPointsOnLoadClip = shouldCheckPoints;
    }

    /**
     * For each S2S entry, keeps the registered instance when both version and params are
     * unchanged; otherwise it cleans up the old instance and registers a new one. It reads the
     * jsonResponse field, not the argument, so the config must be loaded first. A null list or
     * non-S2S entries do nothing.
     */
    private void setupS2S(List<String> providers) {
        if (providers != null) {
            for (String gridAdProvider : providers) {
                BaseAdManager.DynamicAdParams params = AdManager.dynamicSdkSetup(gridAdProvider);
                if (params.isS2S) {
                    S2SClips cp = (S2SClips) availableProviders.get("s2s:" + params.name);
                    if (cp != null) {
                        if (params.s2sVersion.equals(cp.getVersion()) && params.params.equals(cp.getParams())) {
                            Logger.debug("==1600==", "Same params, not resetting " + gridAdProvider);
                            continue;
                        }
                        Logger.debug("==1600==", "Cleaning up " + gridAdProvider);
                        cp.cleanUp();
                    }
                    // The new instance takes its volatile wait from the current config and reports
                    // events back through this manager.
                    availableProviders.put("s2s:" + params.name,
                            new S2SClips(params.name, params.s2sVersion, params.params).
                                    setVolatileWaitSeconds(jsonResponse.ad.rewardedClipVolatileWaitSeconds).
                                    setEventLogger(this));
                }
            }
        }
    }

    /**
     * Resolves one grid entry to its registered instance and appends it to providers. Because the
     * registry is static, setupDone stays set across calls and managers, so each instance is
     * configured only once and later calls just append it. An unknown name is logged and skipped;
     * a null entry is ignored.
     */
    private void addProvider(String gridAdProvider) {
        if (gridAdProvider != null) {
            BaseAdManager.DynamicAdParams params = AdManager.dynamicSdkSetup(gridAdProvider);
            String name = params.name;
            Logger.debug("==234==", "params = " + params);
            ClipProvider clipProvider = availableProviders.get((params.isS2S ? "s2s:" : "") + name);
            if (clipProvider == null) {
                Logger.error(TAG, "addProvider(): clipProvider is null. Name: " + name);
            } else {
                try {
                    if (!clipProvider.setupDone()) {
                        // Seconds to milliseconds, so 10 becomes 10000.
                        clipProvider.setTimeout(jsonResponse.ad.rewardedClipLoadTimeoutSeconds * 1000);

                        clipProvider.setClipManager(this);

                        clipProvider.setGridParams(params.params);

                        clipProvider.setup();
                        clipProvider.setCheckPointsOnLoadClip(checkPointsOnLoadClip);
                        clipProvider.setGridName((params.isS2S ? "s2s:" : "") + name);
                        clipProvider.markSetupDone();
                    }
                    providers.add(clipProvider);
                } catch (MissingAdProviderIdException e) {
                    showMsg(e.getMessage());
                    Logger.error(TAG, "", e);
                } catch (AgeGateNotPassedException e) {
                    showMsg(e.getMessage());
                    Logger.error(TAG, "", e);
                }
            }
        }
    }

    /**
     * Rebuilds the waterfall from data and may replace data.adRewardsProviders along the way. The
     * steps run in order: debug merge, S2S registration, manual-selection override, rebuild. An
     * exception is logged and can leave providers partly built.
     */
    private void setupProviders(JSONResponse data) {
        try {
            BaseAdManager.AdManagerCallback callback = AdManager.getAdManagerCallback();
            // In debug mode the built-in S2S entries are combined with the grid list through
            // addOrReplaceProviders, creating the list when the grid gave none.
            if (callback.isInDebugMode()) {
                if (data.adRewardsProviders == null) {
                    data.adRewardsProviders = new ArrayList<String>();
                }
                AdManager.addOrReplaceProviders(_s2sProviders, data.adRewardsProviders);
            }

            // Must run before the addProvider calls, so that "s2s:" names resolve to the instances
            // for the current config.
            setupS2S(data.adRewardsProviders);

            SharedPreferences sp = AdManager.getAdManagerCallback().getPreferences();
            String selectedProviderName = sp.getString("clipProvidersManualList", GRID_ORDER);
            Logger.debug(TAG, "Selected clip provider:" + selectedProviderName);
            if (!GRID_ORDER.equalsIgnoreCase(selectedProviderName)) {
                if (ALL_AVAILABLE.equalsIgnoreCase(selectedProviderName)) {
                    // Uses the registry keys as entries, so every registered provider is tried, in
                    // HashMap iteration order, which has no defined order.
                    data.adRewardsProviders = new ArrayList<String>(availableProviders.keySet());
                } else {
                    // A single hand-picked provider: its name is matched against the grid list and
                    // replaced by the built-in entry. The fallback entry, when enabled, is tried
                    // second.
                    selectedProviderName = callback.getAdManager().matchDebugAdproviderNameWithGridName(data.adRewardsProviders, selectedProviderName);
                    data.adRewardsProviders = new ArrayList<String>();
                    data.adRewardsProviders.add(AdManager.getHardcodedProviderInfo(selectedProviderName, _s2sProviders));

                    boolean useClipFallback = sp.getBoolean("useClipFallback", false);
                    if (useClipFallback) {
                        data.adRewardsProviders.add(AdManager.getHardcodedProviderInfo("s2s:smaato", _s2sProviders));
                    }
                }
            }

            // A null list leaves providers with its previous contents.
            if (null != data.adRewardsProviders) {
                // Cleared so that repeated calls, including the one per waterfall from a periodic
                // response, do not duplicate entries.
                providers.clear();
                Logger.debug(TAG, "Clip providers to be used:" + data.adRewardsProviders);
                Logger.debug("==090==", "Clip providers to be used:" + data.adRewardsProviders);
                for (String gridAdProvider : data.adRewardsProviders) {
                    addProvider(gridAdProvider);
                }
                Logger.debug("==090==", "Final clip providers to be used:" + providers);
            }
        } catch (Exception e) {
            Logger.error(TAG, "setupProviders()", e);
        }
    }

    /**
     * Returns at once; all work runs on the handler thread, so loads posted afterwards queue
     * behind it. If reading the stored config throws, jsonResponse keeps its earlier value (null
     * before the first success), and loadClipDelayed then does nothing.
     */
    public void setup() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    loseBadProviders();

                    providers = new LinkedList<ClipProvider>();

                    jsonResponse = Util
                            .JSONToObj(AdManager.getAdManagerCallback().getActivity(),
                                    "jsonResponse", JSONResponse.class);

                    JSONResponse periodicJSONResponse = AdManager.usePeriodicAdsOverGridAds(
                            AdManager.getAdManagerCallback().getActivity(), JSONResponse.class);

                    // A periodic response replaces only the provider list; caps, timeouts and
                    // flags still come from the stored config.
                    if (periodicJSONResponse != null) {
                        jsonResponse.adRewardsProviders = periodicJSONResponse.adRewardsProviders;
                    }

                    S2S_CLIP_LOAD_TIMEOUT_MILLISECONDS = jsonResponse.ad.rewardedClipLoadTimeoutSeconds * 1000;

                    Logger.debug("==1010==", "setupProviders from jsonResponse");
                    setupProviders(jsonResponse);

                    Logger.debug("==000==", "setup():: we are using VideoClip preloading: " +
                            canUseVideoClipPreloading());
                } catch (Exception e) {
                    Logger.error(TAG, "[setup()]", e);
                }
            }
        });
    }

    /**
     * The flag is set at once. Provider callbacks run on the handler thread, so they cannot
     * overlap a waterfall or a show.
     */
    public void onResume() {
        isResumed = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ClipProvider clipProvider : providers) {
                    clipProvider.onResume();
                }
            }
        });
    }

    /**
     * Same split as onResume: flag now, provider callbacks later on the handler thread.
     */
    public void onPause() {
        isResumed = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ClipProvider clipProvider : providers) {
                    clipProvider.onPause();
                }
            }
        });
    }

    public void shouldCheckForZeroPoints(boolean should) {
        checkForZeroPoints = should;
    }

    public void setDefaultClipPoints(int defaultClipPoints) {
        BaseClipManager.defaultClipPoints = defaultClipPoints;
    }

    public int getDefaultClipPoints() {
        return defaultClipPoints;
    }

    /**
     * Returns the first provider with a loaded non-volatile clip, or null, scanning under the
     * monitor.
     */
    public ClipProvider getCurrentProvider() {
        ClipProvider clipProvider = null;
        synchronized (availableClipsMonitor) {
            for (ClipProvider cp : availableClips) {
                if (cp.haveClip() && !cp.isVolatile()) {
                    clipProvider = cp;
                    break;
                }
            }
        }
        return clipProvider;
    }

    /**
     * Not synchronized; it is called from the waterfall on the handler thread, the thread that
     * replaces availableClips.
     */
    private boolean clipAvailable() {
        boolean result = false;
        for (ClipProvider cp : availableClips) {
            if (cp.haveClip() && !cp.isVolatile()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Blocking check run on the handler thread. It returns false without posting when offline or
     * when offers are disabled.
     */
    public boolean haveClip() {
        boolean result = false;
        if (Util.isOnline(AdManager.getAdManagerCallback().getActivity())
                && AdManager.getAdManagerCallback().useOffers()) {
            class ResultHolder {
                boolean result;
            }
            final ResultHolder c = new ResultHolder();
            // The caller holds c while posting, so the task cannot enter synchronized(c) and
            // notify until the caller is inside wait and has released the lock. The notification
            // therefore cannot be lost.
            synchronized (c) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (c) {
                            for (ClipProvider cp : availableClips) {
                                c.result =
                                        cp.haveClip() && !cp.isVolatile();
                                if (c.result) {
                                    break;
                                }
                            }
                            c.notify();
                        }
                    }
                });
                try {
                    c.wait();
                } catch (InterruptedException e) {
                    // can be ignored
                }
                result = c.result;
            }
        }


        return result;
    }

    /**
     * Non-blocking check on the snapshot. It reports false while any loadClip task is queued or
     * running, because loadCount is then above zero.
     */
    public boolean haveClipASync() {
        boolean result = false;
        if (Util.isOnline(AdManager.getAdManagerCallback().getActivity())
                && AdManager.getAdManagerCallback().useOffers() && loadCount <= 0) {
            synchronized (availableClipsAsync) {
                for (ClipProvider cp : availableClipsAsync) {
                    if (cp.haveClip() && !cp.isVolatile()) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Incremented on the calling thread before the post and decremented in finally on the handler
     * thread, so it counts both queued and running loads.
     */
    private int loadCount;

    /**
     * Takes the locks in the same order as the waterfall's swap (monitor, then snapshot) and
     * copies the current list.
     */
    private void updateAvailableClipsAsync() {
        synchronized (availableClipsMonitor) {
            synchronized (availableClipsAsync) {
                availableClipsAsync.clear();
                availableClipsAsync.addAll(availableClips);
                Logger.debug("==1430==", "availableClipsAsync = " + availableClipsAsync);
            }
        }
    }

    /**
     * In debug mode it starts empty every time, so caps see no history. Otherwise it loads the
     * stored data and falls back to an empty object if reading fails. Each call returns a new
     * object, so applied covers only one selection.
     */
    private CapData getCapData() {
        CapData capData = new CapData();

        if (!AdManager.getAdManagerCallback().isInDebugMode()) {
            try {
                capData = Util.JSONToObj(AdManager.getAdManagerCallback().getActivity(),
                        CapData.class.getName(), CapData.class);
                Logger.debug("==1430==", "capData = " + capData);
            } catch (IOException e) {
            }
        }

        return capData;
    }

    public void loadClip() {
        loadClip(false);
    }

    /**
     * Checks online state and offers first, then counts and posts one selector run.
     */
    void loadClip(final boolean forceVolatiles) {
        Logger.debug("==000==", "loadClip() <<<");

        Logger.debug(TAG, "loadClip()");

        if (!Util.isOnline(AdManager.getAdManagerCallback().getActivity())) {
            // Not online
            Logger.warning(TAG, "[clipManager] returning, as we are not online");
        } else if (!AdManager.getAdManagerCallback().useOffers()) {
            Logger.warning(TAG, "[clipManager] returning, as offers are disabled");
        } else {
            ++loadCount;
            Logger.debug("==1430==", "+ loadCount = " + loadCount);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // For example, a 30 s wait gives 30000 ms; if the last show was 10 s ago
                        // the load is skipped and availableClips stays as it is.
                        long minTime = AdManager.getAdManagerCallback().getAdManager().
                                timeToWaitForAdToShowSeconds() * 1000;
                        if (System.currentTimeMillis() - tmShown < minTime) {
                            Logger.debug("==966==", "Load - show < " + minTime);
                            return;
                        }
                        // The selector runs synchronously on the handler thread. The finally block
                        // lowers the count after an early return or an exception too.
                        new AdProviderSelector(forceVolatiles).run();
                    } finally {
                        --loadCount;
                        Logger.debug("==1430==", "- loadCount = " + loadCount);
                    }
                }
            });
        }
    }

    public long getTmStopLoading() {
        return tmStopLoading;
    }

    /**
     * Only records the time; the waterfall in this class does not read it.
     */
    public void stopLoadingClip() {
        tmStopLoading = System.currentTimeMillis();
    }

    /**
     * One waterfall run. The first pass refreshes providers and applies hard and soft caps, then
     * loads in order until a non-volatile clip loads. If nothing loads and soft caps hid some
     * providers, run calls itself with soft caps relaxed. The fields carry state between passes.
     */
    private class AdProviderSelector implements Runnable {
        private CapData capData;
        /**
         * Fixed when the selector is built, so every cap check and submit time in all passes uses
         * the same instant.
         */
        long tm = System.currentTimeMillis();
        private List<ClipProvider> initialProviders;
        /**
         * Size of the soft-capped list in the pass that failed. The next pass's step loop must let
         * more providers through than this.
         */
        int nProvidersInTheLastRun;

        boolean forceVolatiles;
        boolean ignoreSoftCaps;

        AdProviderSelector(boolean volatiles) {
            // Forced only when requested and when both grid flags are on; with no config loaded it
            // is false.
            forceVolatiles = volatiles && jsonResponse != null && jsonResponse.ad.rewardedClipRestartWaterfallAfterVolatileClip &&
                    jsonResponse.ad.rewardedClipUseVolatileClips;
        }

        /**
         * Hard-cap filter using "!" plus the id, or "!*" as default. Hard-capped providers stay
         * excluded from every pass, including relaxed ones. This also replaces capData with
         * freshly loaded data.
         */
        private void setup() {
            capData = getCapData();

            initialProviders = new LinkedList<ClipProvider>(providers);
            Iterator<ClipProvider> cpI = initialProviders.iterator();
            while (cpI.hasNext()) {
                ClipProvider cp = cpI.next();

                String id = cp.getO7CallProviderID();
                Logger.debug("==1430==", "hard caps check, id = " + id);
                JSONResponse.Ad.Cap cap = jsonResponse.ad.rewardedClipsCaps.get("!" + id);

                if (cap != null) {
                    Logger.debug("==1430==", "hard cap = " + cap);
                } else {
                    // check for default definitions
                    cap = jsonResponse.ad.rewardedClipsCaps.get("!*");
                    Logger.debug("==1430==", "def hard cap = " + cap);
                }

                if (cap != null && capData.apply(id, cap, tm)) {
                    Logger.debug("==1430==", "hard cap applies");
                    cpI.remove();
                }
            }
        }

        @Override
        public void run() {
            Logger.debug("==000==", "loadClip() +++ 000");

            Logger.debug("==1430==", "forceVolatiles = " + forceVolatiles);

            // If a non-volatile clip is already waiting, the run only reports it through
            // clipLoaded. forceVolatiles bypasses this so a restart after a volatile clip still
            // runs the waterfall.
            if (clipAvailable() && !forceVolatiles) {
                String msg = "Clip already available: "
                        + getCurrentProvider().getProviderID();
                showMsg(msg);
                Logger.debug(TAG, msg);

                AdManager.getAdManagerCallback().clipLoaded();

                Logger.debug("==000==", "loadClip(): Clip already available >>>");
                return;
            }

            // Skipped on a relaxed pass, which reuses providers, capData and initialProviders from
            // the first pass.
            if (!ignoreSoftCaps) {
                if (providers.isEmpty()) {
                    Logger.warning("==000==", "loadClip() :: Provider list is empty, returning. >>>");
                    return;
                }

                Logger.debug("==881==", "start clip waterfall");
                AdManager.getAdManagerCallback().getAdManager().logEvent("video-waterfall-started", "ads", new String[0]);

                BaseAdManager.AdManagerCallback callback = AdManager.
                        getAdManagerCallback();
                JSONResponse periodicJSONResponse = AdManager.usePeriodicAdsOverGridAds(
                                callback.getActivity(), JSONResponse.class);

                // A periodic response rebuilds providers before the hard caps are applied.
                if (periodicJSONResponse != null) {
                    Logger.debug("==1010==", "setupProviders from periodicAdResponse");
                    setupProviders(periodicJSONResponse);
                }

                // This is the selector's own setup, not the manager's posted setup.
                setup();

                if (initialProviders.isEmpty()) {
                    Logger.warning("==000==", "loadClip() :: Hard capped provider list is empty, returning. >>>");
                    return;
                }
            }

            // When true, shouldClearTms is false for every id, so shows that follow a relaxed pass
            // never clear history.
            capData.ignoreSoftCaps = ignoreSoftCaps;
            List<ClipProvider> softCapped;
            // raise the soft cap limits step by step until more providers pass than in the last run
            for (int step = 0; ; ++step) {
                softCapped = new LinkedList<ClipProvider>(initialProviders);
                Iterator<ClipProvider> cpI = softCapped.iterator();
                while (cpI.hasNext()) {
                    ClipProvider cp = cpI.next();

                    String id = cp.getO7CallProviderID();
                    Logger.debug("==1430==", "soft caps check, id = " + id);
                    JSONResponse.Ad.Cap cap = jsonResponse.ad.rewardedClipsCaps.get(id);

                    if (cap != null) {
                        Logger.debug("==1430==", "soft cap = " + cap);
                    } else {
                        // check for default definitions
                        cap = jsonResponse.ad.rewardedClipsCaps.get("*");
                        Logger.debug("==1430==", "def soft cap = " + cap);
                    }

                    if (cap != null && capData.apply(id, cap, tm, step)) {
                        Logger.debug("==1430==", "soft cap applies");
                        cpI.remove();
                    }
                }

                // Example: A and B with soft max 2, A has 2 recent shows and B has 3. At step 0
                // neither passes (0 > 0 fails). At step 1 A passes (2 < 3) and B stays capped (3
                // >= 3), giving 1 > 0, so the loop stops. A relaxed pass with
                // nProvidersInTheLastRun 1 reaches step 2, where both pass.
                if (softCapped.size() == initialProviders.size() ||
                        softCapped.size() > nProvidersInTheLastRun) {
                    break;
                }
            }

            Logger.debug("==000==", "loadClip() +++ 010");
            // Sets the submit time on each provider before the first one that already holds a
            // clip. With [A, B, C] where B holds a clip, only A is marked.
            Iterator<ClipProvider> cpI = softCapped.iterator();
            while (cpI.hasNext()) {
                ClipProvider cp = cpI.next();
                if (cp.haveClip()) {
                    break;
                } else {
                    cp.setSubmitTime(tm);
                }
            }

            // i is the logged waterfall position. It counts every provider visited, including
            // those that already held a clip.
            int i = 0;
            boolean clipLoaded = false;
            Queue<ClipProvider> clipCandidates = new LinkedList<ClipProvider>();
            cpI = softCapped.iterator();
            long tmLoadStart;
            boolean alreadyAvailable;
            while (cpI.hasNext()) {
                ClipProvider cp = cpI.next();

                // A clip that is loaded and already published needs no new load call and is not
                // added to the candidates again.
                alreadyAvailable = cp.haveClip() && availableClips.contains(cp);

                boolean haveClip = cp.haveClip();
                if (!haveClip) {
                    // we're starting playing waterfall game right here
                    cp.setPosition(i);

                    log("requested", cp.getGridName(), cp.getPosition());
                    showMsg("Try clip: " + cp.getProviderID());
                    Logger.debug("==1430==", "Try clip: " + cp.getProviderID());
                } else {
                    Logger.debug("==1430==", "Clip = " + cp + " alreadyAvailable 010");
                }
                ++i;

                clipLoaded = false;
                tmLoadStart = System.currentTimeMillis();
                // loadClipAndCheckIfDisabled runs only when the clip is not already available; a
                // true result counts as a successful load.
                if (alreadyAvailable || cp.loadClipAndCheckIfDisabled()) {
                    if (!haveClip) {
                        Logger.debug("==1430==", "loadClip() Loaded clip: " + cp.getProviderID());
                        //this is a key element: do not reset the caps (clear tms) for providers
                        //we reach before one of them loads clip!
                        cp.setShouldClearTms(capData.shouldClearTms(cp.getO7CallProviderID()));
                        log("loaded", cp.getGridName(), cp.getPosition(), System.currentTimeMillis() - tmLoadStart);
                        String msg = "loadClip() Loaded clip: " + cp.getProviderID();
                        showMsg(msg);
                        Logger.debug(TAG, msg);
                    } else {
                        Logger.debug("==1430==", "Clip = " + cp + " alreadyAvailable 020");
                    }

                    // A volatile success keeps at most the first volatile clip as a candidate and
                    // the waterfall goes on. Only a non-volatile success ends it. If none comes,
                    // the volatile candidate is dropped, because candidates are published only
                    // when clipLoaded is set.
                    if (cp.isVolatile()) {
                        if (jsonResponse.ad.rewardedClipUseVolatileClips) {
                            if (clipCandidates.isEmpty()) {
                                clipCandidates.offer(cp);
                                Logger.debug("==1430==", "Appending a volatile clip = " + cp);
                            } else {
                                Logger.debug("==1430==", "Not appending a volatile clip = " + cp + ", already have one");
                            }
                        } else {
                            Logger.debug("==1430==", "Not appending a volatile clip = " + cp + ", feature not enabled via grid");
                        }
                    } else {
                        // A freshly loaded provider becomes a candidate. One that is already
                        // published stays in place in the existing list appended below.
                        if (!alreadyAvailable) {
                            clipCandidates.offer(cp);
                            Logger.debug("==1430==", "Appending a non-volatile clip = " + cp);
                            Logger.debug("==000==", "loadClip() +++ 030 loaded " + cp.getProviderID());
                        } else {
                            Logger.debug("==1430==", "Clip = " + cp + " alreadyAvailable 030");
                        }
                        clipLoaded = true;
                        AdManager.getAdManagerCallback().clipLoaded();
                    }
                } else {
                    Logger.debug("==1430==", "Failed clip: " + cp.getProviderID());
                    log("load-failed", cp.getGridName(), cp.getPosition(), System.currentTimeMillis() - tmLoadStart);
                    final String msg = "Failed clip: " + cp.getProviderID();
                    showMsg(msg);
                    Logger.warning(TAG, msg);
                    Logger.debug("==000==", "loadClip() +++ 040 failed to load: " +
                            cp.getProviderID() + " " + String.valueOf(cp.getPosition()));
                }

                if (clipLoaded) {
                    // Candidates go first, then the existing list: candidates [V, N] plus existing
                    // [X] give [V, N, X], so showClip tries the volatile clip first.
                    clipCandidates.addAll(availableClips);

                    {
                        // do these two ops atomically
                        synchronized (availableClipsMonitor) {
                            // The new list and its snapshot are set together under the monitor, so
                            // readers holding the monitor never see one without the other.
                            availableClips = clipCandidates;

                            updateAvailableClipsAsync();
                        }
                    }

                    Logger.debug("==1430==", "Final clip list = " + availableClips);
                    break;
                }
            }

            // A retry runs only if some provider was soft-capped. A relaxed pass keeps the same
            // list and must let through more providers than this pass did. When every provider was
            // already tried, there is nothing left.
            if (!clipLoaded) {
                Logger.debug("==1430==", "No ad");
                nProvidersInTheLastRun = softCapped.size();
                if (nProvidersInTheLastRun != initialProviders.size()) {
                    ignoreSoftCaps = true;
                    Logger.debug("==1430==", "Retry with relaxed soft caps");
                    // Each further pass must let through more providers, so the recursion ends
                    // after at most as many passes as there are providers.
                    run();
                } else {
                    Logger.debug("==1430==", "No ad even without soft caps");
                }
            }
        }
    }

    public void loadClipDelayed() {
        loadClipDelayed(false);
    }

    /**
     * The delay comes from the config, so 3 becomes 3000 ms. The delayed task calls loadClip on
     * the handler thread, which checks the connection and posts again, so the load queues behind
     * other handler work. Nothing happens while the config is not loaded.
     */
    public void loadClipDelayed(final boolean forceVolatiles) {
        if (jsonResponse != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadClip(forceVolatiles);
                }
            }, jsonResponse.ad.rewardedClipPreloadDelaySeconds * 1000);
        }
    }

    /**
     * Blocking show that must not run on the UI thread. It refuses while a load is queued or
     * running and logs a failure with position -1.
     */
    public boolean showClip() {
        Util.ensureNotUiThread();

        boolean result = false;
        if (Util.isOnline(AdManager.getAdManagerCallback().getActivity()) &&
                AdManager.getAdManagerCallback().useOffers()) {

            if (loadCount > 0) {
                Logger.debug("==1430==", "Load in progress, won't queue show request");
                log("failed", null, -1);
            } else {
                class ResultHolder {
                    boolean result;
                }
                final ResultHolder c = new ResultHolder();
                synchronized (c) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (c) {
                                try {
                                    if (!availableClips.isEmpty()) {
                                        ClipProvider clipProvider = null;
                                        // Polls providers in order until one shows. Each polled
                                        // provider leaves the queue whether or not it showed. An
                                        // empty queue gives false without logging anything.
                                        while (!availableClips.isEmpty() && !c.result) {
                                            synchronized (availableClipsMonitor) {
                                                clipProvider = availableClips.poll();

                                                updateAvailableClipsAsync();
                                            }
                                            c.result = clipProvider.showClip();
                                            Logger.debug("==090==", "showClip() name: " + clipProvider.getProviderID() + " was shown: " + c.result);
                                        }

                                        // On success, tmShown gates the next loads and the cap
                                        // history gets this show time. Old history is cleared when
                                        // the flag set on the provider during loading asks for it.
                                        if (c.result) {
                                            tmShown = System.currentTimeMillis();
                                            log("shown", clipProvider.getGridName(), clipProvider.getPosition());

                                            lastShown = clipProvider;

                                            // Loaded fresh so the update writes to the stored
                                            // data, not to a selector's copy.
                                            CapData capData = getCapData();
                                            capData.update(clipProvider.getO7CallProviderID(), System.currentTimeMillis(),
                                                    clipProvider.shouldClearTms());

                                            Bundle params = new Bundle();
                                            params.putString("item_id", "rew_v_play");
                                            params.putString("item_name", "play");
                                            params.putString("item_category", "rewarded_video");

                                            AdManager.getAdManagerCallback().logFirebaseEvent("present_offer_video", params);
                                        } else {
                                            log("failed", null, -1);
                                        }
                                    }
                                } finally {
                                    // Notified in finally so the waiting caller wakes even if
                                    // showClip throws.
                                    c.notify();
                                }
                            }
                        }
                    });

                    try {
                        c.wait();
                    } catch (InterruptedException e) {
                        // can be ignored
                    }
                    result = c.result;
                }
            }
        }


        return result;
    }

    /**
     * Built and shown on the UI thread. requestWindowFeature comes before setContentView, as
     * Android requires. The dialog is not cancelable, so only dismissProgressDialog removes it.
     * Errors are logged.
     */
    void showProgressDialog() {
        final Activity activity = AdManager.getAdManagerCallback().getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Dialog progressDialog = new ImmersiveDialog(activity);
                    mDialog = progressDialog;

                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);

                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    progressDialog.setContentView(progressBar);

                    progressDialog.setCancelable(false);
                    progressDialog.setOwnerActivity(activity);

                    progressDialog.show();
                } catch (Exception e) {
                    Logger.error("==090==", "clips show progress dialog", e);
                }
            }
        });
    }

    /**
     * Works on the calling thread without switching to the UI thread, and does nothing when no
     * dialog is set.
     */
    void dismissProgressDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public void checkPoints() {

    }


    /**
     * Amount of the first non-volatile ready clip, or 0 when there is none.
     */
    public int getClipAmount() {
        int result = 0;
        synchronized (availableClipsMonitor) {
            for (ClipProvider cp : availableClips) {
                if (cp.haveClip() && !cp.isVolatile()) {
                    result = cp.getAmount();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Answer of the first non-volatile ready clip, or false when there is none.
     */
    public boolean canOnlyGiveGC() {
        boolean result = false;
        synchronized (availableClipsMonitor) {
            for (ClipProvider cp : availableClips) {
                if (cp.haveClip() && !cp.isVolatile()) {
                    result = cp.canOnlyGiveGC();
                    break;
                }
            }
        }
        return result;
    }

    protected void showMsg(String msg) {
        showMsg(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Toasts appear only in debug mode; otherwise the message is dropped.
     */
    protected void showMsg(final String msg, final int length) {
        final BaseAdManager.AdManagerCallback adManagerCallback =
                AdManager.getAdManagerCallback();
        if (adManagerCallback.isInDebugMode()) {
            adManagerCallback.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A single Toast is reused so that a new message replaces the old one. It is
                    // created once with the length of the first call, and later lengths do not
                    // change it.
                    if (toast == null) {
                        toast = Toast.makeText(
                                adManagerCallback.getActivity()
                                        .getApplicationContext(), "", length);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    }
                    toast.setText(msg);
                    toast.show();
                }
            });
        }
    }

    @Override
    public void onEvent(int eventId, Object eventData) {
        Logger.debug(TAG, "");

        // A new intent is forwarded on the handler thread to the last shown provider. At the
        // activity's destroy the manager leaves the bus; a recreated activity makes a new one.
        if (eventId == CommonEvents.MAIN_ACTIVITY_ON_DESTROY) {
            EventBus.getInstance().removeListener(this);
        }
        if (eventId == CommonEvents.MAIN_ACTIVITY_ON_NEW_INTENT && providers != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // lastShown is written by showClip on the handler thread and read here on the
                    // same thread.
                    if (lastShown != null) {
                        lastShown.onNewIntent();
                    }
                }
            });
        }
    }

    void log(String event, String provider, int position) {
        log(event, provider, position, 0);
    }

    /**
     * Params are key and value pairs. For example, log("loaded", "Bee7Clips", 2, 850) sends
     * "video-loaded" with p1 and the carrier (only if not empty), p2 "Bee7Clips", p3 "850" and p4
     * "2". Duration 0 leaves out p3, and a null provider leaves out p2.
     */
    void log(String event, String provider, int position, long duration) {
        String eventName = "video-" + event;

        List<String> params = new ArrayList<String>();

        String carrier = AdProviderBase.getCarrier();

        if (carrier.length() > 0) {
            params.add("p1");
            params.add(carrier);
        }

        if (provider != null) {
            params.add("p2");
            params.add(provider);
        }

        if (duration > 0) {
            params.add("p3");
            params.add("" + duration);
        }

        params.add("p4");
        params.add("" + position);

        AdManager.getAdManagerCallback().getAdManager().logEvent(
                eventName, "ads",
                params.toArray(new String[0]));

        Logger.debug("==880==", "event = " + eventName);
        Logger.debug("==880==", "provider = " + provider);
        Logger.debug("==880==", "index = " + position);
        Logger.debug("==880==", "duration = " + duration);
    }

    /**
     * Always true in debug mode, false until the config is loaded, and otherwise the grid flag.
     */
    boolean canUseVideoClipPreloading() {
        final BaseAdManager.AdManagerCallback adManagerCallback =
                AdManager.getAdManagerCallback();

        if (adManagerCallback.isInDebugMode()) {
            return true;
        }

        if (jsonResponse == null) {
            return false;
        }

        return jsonResponse.ad.useVideoClipPreloading;
    }

    /**
     * True while the config is not loaded.
     */
    boolean s2sInLandscape() {
        if (jsonResponse == null) {
            return true;
        }

        return jsonResponse.ad.s2sRewardedClipsInLandscape;
    }

    @Override
    public void logClickedEvent() {
        Logger.debug("==827==", "logClickedEvent");
    }

    @Override
    public void logClosedEvent() {
        Logger.debug("==827==", "logClosedEvent");
    }

    @Override
    public void logEvent(String event, String partial,  int result) {
        this.logEvent(event, partial, result, null);
    }

    /**
     * Events from S2SClips instances that received setEventLogger(this) arrive here.
     */
    @Override
    public void logEvent(String event, String partial, int result, String JSONData) {
        logSimpleEvent(event, partial, result, JSONData);
    }

    /**
     * Sent as "interstitial-custom-event" with p1 the event, p2 the provider and p3 the index,
     * plus "data" only when JSON is given.
     */
    private void logSimpleEvent(String event, String partial, int result, String JSONData) {
        Logger.debug("==827==", "logEvent = " + event + ", provider = " + partial +
                ", index = " + result + ", jsonData = " + JSONData);
        List<String> params = new ArrayList<String>();

        params.add("p1");
        params.add(event);

        params.add("p2");
        params.add(partial);

        params.add("p3");
        params.add("" + result);

        if (JSONData != null) {
            params.add("data");
            params.add(JSONData);
        }

        AdManager.getAdManagerCallback().getAdManager().logEvent(
                "interstitial-custom-event", "ads",
                params.toArray(new String[0]));
    }
}
