/*
 * Chooses and shows full-page ads by trying providers in a set order. init fills adProviders
 * through setupProviders, takes the provider order from the stored grid, a periodic override or
 * the debug preference, and keeps the providers that set up and stay enabled. fetchAd blocks the
 * calling thread while it walks that list. Each provider's fresh instance starts a load, and the
 * thread waits on loadMonitor until adLoaded or adFailed sets loadState and notifies, or until the
 * timeout passes. The first instance that then has an ad becomes currAdProvider, and showAd shows
 * it at most once until resetShownFlag or the next load.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.S2SInterstitial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The interstitial waterfall: the grid's fullPageAdProviders name the providers in order; fetchAd
 * asks each for an ad until one loads (or the load timeout passes), and showAd shows the loaded
 * one.
 */
public abstract class BaseInterstitial {
    private static final String TAG = "BaseInterstitial";

    /**
     * The preference file and key that hold the time an interstitial was last shown.
     */
    private static final String PREFS = "interstitial";
    private static final String LAST_AD_SHOWN = "lastAdShown";

    /** One interstitial provider; newInstance gives a fresh copy for each load. */
    public interface Ads {
        String getName();

        void init();

        boolean isEnabled();

        /** False while the provider cannot take another load (its last ad is still on screen). */
        boolean canFetchNewAd();

        void fetchAd();

        boolean haveAd();

        boolean showAd();

        void hideAd();

        Ads newInstance();

        void onResume();

        void onPause();

        void expire();

        /** The ad is being replaced by a newer one. */
        void invalidate();
    }

    private static class JSONResponse implements NonObfuscatable {
        public List<String> fullPageAdProviders = new ArrayList<String>();
    }

    public final BaseAdManager.AdManagerCallback adManagerCallback;

    /**
     * Known providers, keyed by lower-case grid name; filled by setupProviders and handed out live
     * by getAdProviderList.
     */
    protected final Map<String, Ads> adProviders = new HashMap<String, Ads>();

    protected final boolean fake = BaseAdManager.IS_FAKE;

    /**
     * True when the last init kept at least one provider.
     */
    protected boolean haveInterstitials;

    /**
     * init rebuilds this under its lock and fetchAd copies it under the same lock, so a walk never
     * sees a half-built list.
     */
    private final List<Ads> waterfall = new ArrayList<Ads>();

    /**
     * Shared by every BaseAd of this interstitial: fetchAd waits on it, and adLoaded and adFailed
     * notify it.
     */
    private final Object loadMonitor = new Object();

    /**
     * The instance that last loaded; only fetchAd and ageGateForceLoadNewAd change it.
     */
    private Ads currAdProvider;

    /**
     * Set after a successful showAd; cleared by a new load or by resetShownFlag.
     */
    private boolean shown;

    /**
     * The most recently constructed instance; each new one replaces it, and getAdProviderList
     * reads it.
     */
    private static BaseInterstitial current;

    public BaseInterstitial(BaseAdManager.AdManagerCallback callback) {
        adManagerCallback = callback;
        current = this;
    }

    /** The providers of the app's interstitial, by grid name. */
    public static Map<String, Ads> getAdProviderList() {
        // Copied to a local so the null check and the read see the same instance; the map returned
        // is the live one, not a copy.
        BaseInterstitial interstitial = current;
        return interstitial == null ? new HashMap<String, Ads>() : interstitial.adProviders;
    }

    public BaseAdManager.AdManagerCallback getAdManagerCallback() {
        return adManagerCallback;
    }

    /** The grid names of the providers, for the debug picker. */
    public static String[] getAvailableProviders() {
        // Copies the names so sorting leaves the shared list alone; each add at index 0 pushes the
        // earlier one back, so GRID_ORDER ends up first and ALL_AVAILABLE second.
        List<String> names = new ArrayList<String>(providerNames);
        Collections.sort(names);
        names.add(0, BaseAdManager.ALL_AVAILABLE);
        names.add(0, BaseAdManager.GRID_ORDER);
        return names.toArray(new String[0]);
    }

    /**
     * Refilled by init from adProviders' keys; static, so getAvailableProviders works without an
     * instance.
     */
    private static final List<String> providerNames = new ArrayList<String>();

    /** Puts the providers this app knows under their grid names. */
    protected void setupProviders() {
        // Only empties the map; init looks names up lower-cased with Locale.US, so keys must be
        // lower case to match.
        adProviders.clear();
    }

    /**
     * Builds the waterfall from the stored grid (or the debug choice in the preferences). Grid
     * names with no provider, or whose provider fails its setup, are left out.
     */
    public void init() {
        setupProviders();
        // Locked because getAvailableProviders copies this list and must not see it half refilled.
        synchronized (providerNames) {
            providerNames.clear();
            providerNames.addAll(adProviders.keySet());
        }
        List<String> names = new ArrayList<String>();
        // A missing or unreadable grid leaves an empty list, so the waterfall ends up empty
        // instead of init failing.
        try {
            names = Util.JSONToObj(adManagerCallback.getActivity(), "jsonResponse", JSONResponse.class).fullPageAdProviders;
        } catch (Exception e) {
            Logger.debug(TAG, "no grid: " + e);
        }
        // A non-null periodic response replaces the grid's list entirely.
        JSONResponse periodic = BaseAdManager.usePeriodicAdsOverGridAds(adManagerCallback.getActivity(), JSONResponse.class);
        if (periodic != null) {
            names = periodic.fullPageAdProviders;
        }
        // The debug choice wins over both: ALL_AVAILABLE takes every known provider in the map's
        // unordered key order, and any other value except GRID_ORDER names the one provider to
        // use, e.g. applifier.
        String selected = adManagerCallback.getPreferences().getString("interstitialProvidersManualList", BaseAdManager.GRID_ORDER);
        if (BaseAdManager.ALL_AVAILABLE.equalsIgnoreCase(selected)) {
            names = new ArrayList<String>(adProviders.keySet());
        } else if (!BaseAdManager.GRID_ORDER.equalsIgnoreCase(selected)) {
            names = Collections.singletonList(selected);
        }
        synchronized (waterfall) {
            waterfall.clear();
            // A null list counts as empty.
            for (String entry : names == null ? new ArrayList<String>() : names) {
                // Splits the entry into a name, an s2s flag, a template version and params; s2s
                // entries get a new S2SInterstitial bound to this interstitial, and the others are
                // looked up by lower-case name.
                BaseAdManager.DynamicAdParams params = AdManager.dynamicSdkSetup(entry);
                Ads ad = params.isS2S
                        ? new S2SInterstitial((com.ixtenix.talkingfriends.ad.Interstitial) this, params.name, params.s2sVersion, params.params)
                        : adProviders.get(params.name.toLowerCase(Locale.US));
                // Unknown names are skipped with a warning.
                if (ad == null) {
                    Logger.warning(TAG, "no interstitial provider " + entry);
                    continue;
                }
                try {
                    // Grid params are applied before init so init can read them; s2s entries
                    // already got theirs through the constructor.
                    if (ad instanceof BaseAd && params.params != null && !params.isS2S) {
                        ((BaseAd<?>) ad).setGridParams(params.params);
                    }
                    // A provider whose init throws a RuntimeException is logged and left out, and
                    // so is one that disables itself during init.
                    ad.init();
                    if (ad.isEnabled()) {
                        waterfall.add(ad);
                    }
                } catch (RuntimeException e) {
                    Logger.error(TAG, "init " + entry, e);
                }
            }
            // Computed inside the lock, so it matches the list just built.
            haveInterstitials = !waterfall.isEmpty();
        }
        Logger.debug(TAG, "interstitials: " + waterfall);
    }

    /**
     * Runs the waterfall (blocking): each provider gets a fresh instance and the load timeout;
     * the first that loads becomes the current ad. Returns whether one loaded.
     */
    public boolean fetchAd() {
        List<Ads> providers;
        synchronized (waterfall) {
            // Walks a snapshot, so init can rebuild the waterfall while this loop blocks.
            providers = new LinkedList<Ads>(waterfall);
        }
        for (Ads provider : providers) {
            if (!provider.canFetchNewAd()) {
                continue;
            }
            // Each attempt uses a new instance, so state from a failed or shown instance does not
            // carry over.
            Ads ad = provider.newInstance();
            if (ad == null) {
                continue;
            }
            // Gives the new instance the configured provider's grid params, in case its
            // newInstance did not copy them.
            if (ad instanceof BaseAd && provider instanceof BaseAd) {
                ((BaseAd) ad).gridParams = ((BaseAd) provider).gridParams;
            }
            // The deadline is fixed before the load starts; providers that are not a BaseAd get
            // the default interstitial timeout.
            long end = System.currentTimeMillis() + (ad instanceof BaseAd ? ((BaseAd) ad).getTimeout() : BaseAdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT);
            // The load starts while this thread holds loadMonitor. A provider that reports on this
            // same thread gets back in because the lock is reentrant, and one that reports from
            // another thread waits until wait releases the lock, so no notify is missed.
            synchronized (loadMonitor) {
                ad.fetchAd();
                // Only BaseAd instances are waited for; loadState 0 means neither adLoaded nor
                // adFailed has run. wait can return early, so the remaining time is computed again
                // on each pass.
                while (ad instanceof BaseAd && ((BaseAd) ad).loadState == 0) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    try {
                        loadMonitor.wait(left);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait for this provider only; the walk goes on to
                        // the next one.
                        break;
                    }
                }
            }
            // The outcome is judged by haveAd rather than loadState, so an instance that did not
            // report in time still counts if it has an ad by now.
            if (ad.haveAd()) {
                // The previous ad is told it is being replaced, unless the same instance loaded
                // again.
                if (currAdProvider != null && currAdProvider != ad) {
                    currAdProvider.invalidate();
                }
                currAdProvider = ad;
                // A fresh ad may be shown once.
                shown = false;
                Logger.debug(TAG, "loaded " + ad.getName());
                return true;
            }
            Logger.debug(TAG, "failed " + ad.getName());
        }
        return false;
    }

    public boolean haveAd() {
        Ads ad = currAdProvider;
        // Reads the field once, since fetchAd may replace it in the meantime.
        return ad != null && !shown && ad.haveAd();
    }

    /** Shows the loaded ad once and remembers when, for the time between full-page ads. */
    public boolean showAd() {
        Ads ad = currAdProvider;
        // An ad already shown, or one its provider no longer holds, is not shown again.
        if (ad == null || shown || !ad.haveAd()) {
            return false;
        }
        boolean result = ad.showAd();
        if (result) {
            shown = true;
            // The time is stored only when the provider reports success; apply writes it in the
            // background.
            getPrefs(adManagerCallback.getActivity()).edit().putLong(LAST_AD_SHOWN, System.currentTimeMillis()).apply();
        }
        return result;
    }

    public Ads getCurrAdProvider() {
        return currAdProvider;
    }

    /** Lets the same loaded ad be shown again. */
    public void resetShownFlag() {
        shown = false;
    }

    /** The age gate changed: the providers are set up again for the new state. */
    public void ageGateForceLoadNewAd() {
        // With the current ad dropped before init, haveAd and showAd return false until the next
        // fetchAd.
        currAdProvider = null;
        init();
    }

    public boolean isTestMode() {
        return adManagerCallback.getAdManager().runAdsInTestMode();
    }

    public int getFingerPrint(String name) {
        return BaseAdManager.getFingerPrint(name, BaseAdManager.bannerFingerPrints);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** When an interstitial was last shown (ms), 0 if never. */
    public static long getLastAdShown(Context context) {
        // Reads the value that showAd stores.
        return getPrefs(context).getLong(LAST_AD_SHOWN, 0L);
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onNewIntent() {
    }

    /**
     * Base of each provider. The provider reports its load with adLoaded or adFailed, which wake
     * the waterfall.
     */
    public abstract class BaseAd<G extends BaseAdManager.GridParams> implements Ads {
        /**
         * Counts showAd calls on this instance; subclasses use it to show an instance at most
         * once.
         */
        protected int adShown;
        /**
         * Stays true after the first adLoaded, unlike loadState.
         */
        protected boolean wasAdLoaded;
        private boolean disabled;
        /**
         * 0 while loading, 1 after adLoaded, -1 after adFailed; volatile because the provider may
         * set it on a thread other than the one waiting in fetchAd.
         */
        private volatile int loadState;
        private G gridParams;
        private long timestamp;
        private int payload;

        protected abstract G newGridParams();

        @Override
        public String getName() {
            // Example: ApplifierInterstitials and ApplifierInterstitial both give applifier, which
            // matches the lower-case keys init looks up.
            return getClass().getSimpleName().replaceAll("Interstitials?$", "").toLowerCase(Locale.US);
        }

        @Override
        public void init() {
        }

        @Override
        public boolean isEnabled() {
            return !disabled;
        }

        protected void disable() {
            disabled = true;
        }

        @Override
        public boolean canFetchNewAd() {
            return true;
        }

        @Override
        public void hideAd() {
        }

        void setGridParams(String params) {
            // Parses the entry's parameter string into a fresh params object of this provider's
            // own type.
            gridParams = BaseAdManager.GridParams.read(newGridParams(), params, getName());
        }

        protected G getGridParams() {
            // Created on demand, so subclasses get an empty params object instead of null when the
            // grid gave none.
            if (gridParams == null) {
                gridParams = newGridParams();
            }
            return gridParams;
        }

        /** A new instance takes over this one's grid params. */
        public BaseAd<G> copyGridParams(BaseAd<G> other) {
            // Shares the params object instead of copying it.
            gridParams = other.gridParams;
            return this;
        }

        protected Activity getActivity() {
            return adManagerCallback.getActivity();
        }

        protected AdManager getAdManager() {
            return adManagerCallback.getAdManager();
        }

        public void adLoaded() {
            // loadState is written before notifying, so the woken waiter's loop check sees the new
            // state.
            wasAdLoaded = true;
            loadState = 1;
            synchronized (loadMonitor) {
                loadMonitor.notifyAll();
            }
        }

        /** code: 1 no fill, 2 timeout, 3 error. */
        public void adFailed(int code) {
            Logger.debug(TAG, getName() + " failed, code " + code);
            // As in adLoaded, the state is set before the waiter is woken.
            loadState = -1;
            synchronized (loadMonitor) {
                loadMonitor.notifyAll();
            }
        }

        public void logClickedEvent() {
            adManagerCallback.logEvent("interstitial-clicked", "ads", "p2", getName());
        }

        public void logClosedEvent() {
            adManagerCallback.logEvent("interstitial-closed", "ads", "p2", getName());
        }

        /** An event the ad reported, with its data when given. */
        protected void logEvent(String event) {
            adManagerCallback.logEvent("interstitial-custom-event", "ads", "p1", event, "p2", getName());
        }

        protected void logEvent(String event, String data) {
            adManagerCallback.logEvent("interstitial-custom-event", "ads", "p1", event, "p2", getName(), "data", data);
        }

        protected void setTimestampAndPayload() {
            timestamp = System.currentTimeMillis();
            // The payload is the last five decimal digits of the time. Example: 123456789 gives
            // 56789. Both values stay 0 until this runs.
            payload = (int) (timestamp % 100000);
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getPayload() {
            return payload;
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void expire() {
        }

        @Override
        public void invalidate() {
        }

        protected boolean isInTestMode() {
            return isTestMode();
        }

        /** How long a load may take (ms): the grid entry's timeout, else the interstitials'. */
        protected long getTimeout() {
            int t = getGridParams() == null ? 0 : getGridParams().cfg.timeout;
            // The grid timeout is in seconds. Example: 5 gives 5000 ms, while 0 or a negative
            // value uses INTERSTITIAL_AD_REFRESH_TIMEOUT.
            return t > 0 ? t * 1000L : BaseAdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT;
        }

        protected void destroy() {
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
