/*
 * Holds one format's collaborators and rebuilds its waterfall. loadGridProviders reads the stored
 * config, turns each provider entry into an adapter through createAdapter, numbers the adapters by
 * entry position and swaps in the new list. setupProviders then gives every adapter the handlers,
 * event sinks, age gate info and test and debug flags. S2S adapters are cached per entry across
 * rebuilds, while the others come from the registry the app fills. Subclasses supply the config
 * class and the entry list.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.AdapterList;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7Ad;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.models.AdProviderGridDetails;
import com.ixtenix.ads.models.AdProviderGridPayload;
import com.ixtenix.ads.s2s.utils.DeviceSizeProvider;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What every ad format's manager shares: its config (T, read from the stored grid), and the
 * providers of its waterfall, built from the config's provider list (getGridProviderList) and
 * the adapters the app registers. Provider work runs on the manager handler, ad UI on the UI one.
 */
public abstract class CommonAdManager<T extends BaseConfig> implements O7Ad {

    private final Activity mActivity;
    private final ConfigurationParser mConfigurationParser;
    private final AdSelector<T> mAdSelector;
    private final AdProvidersRegistry mProvidersRegistry;
    private final Handler mUiHandler;
    private final Handler mManagerHandler;
    private final O7AdType mAdType;
    private final DeviceSizeProvider mDeviceSizeProvider;
    private final BaseEventHandler mEventHandler;
    private final AdSummaryEventHandler mAdSummaryEventHandler;
    private final O7AdsLogger mLogger;

    /**
     * This class replaces the list as a whole rather than changing it in place, and the field is
     * volatile, so a list built on the manager handler is seen at once by readers on other
     * threads.
     */
    private volatile List<BaseAdapter> mGridAndRegisteredProviders = new ArrayList<>();
    /**
     * S2S adapters are made from their grid entry, once per entry.
     */
    private final Map<String, BaseAdapter> mS2SAdapters = new HashMap<>();

    public CommonAdManager(Activity activity, ConfigurationParser configurationParser, AdSelector<T> adSelector,
                           AdProvidersRegistry providersRegistry, Handler uiHandler, Handler managerHandler,
                           O7AdType adType, DeviceSizeProvider deviceSizeProvider,
                           BaseEventHandler eventHandler, AdSummaryEventHandler adSummaryEventHandler) {
        mActivity = activity;
        mConfigurationParser = configurationParser;
        mAdSelector = adSelector;
        mProvidersRegistry = providersRegistry;
        mUiHandler = uiHandler;
        mManagerHandler = managerHandler;
        mAdType = adType;
        mDeviceSizeProvider = deviceSizeProvider;
        mEventHandler = eventHandler;
        mAdSummaryEventHandler = adSummaryEventHandler;
        // The logger is named after the format, as in "AdManager-BANNER".
        mLogger = O7AdsLoggerFactory.getO7AdsLogger("AdManager-" + adType);
    }

    public abstract Class<T> getManagerConfigClass();

    /**
     * The config's provider entries ("backendId:{details}") in waterfall order.
     */
    public abstract List<String> getGridProviderList();

    /**
     * The format's config as stored now; a default one while no grid is stored.
     */
    public T getManagerConfig() {
        T config = mConfigurationParser.getConfig(getManagerConfigClass());
        if (config == null) {
            try {
                // newInstance needs a public no-argument constructor, and the defaults come from
                // the config's field initializers. Any reflection failure is rethrown as an
                // IllegalStateException.
                config = getManagerConfigClass().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return config;
    }

    /**
     * Rebuilds the waterfall from the stored config, on the manager handler.
     */
    public void setupAdProviders() {
        // Posting keeps the rebuild on the manager handler's thread, which fetch also uses, so
        // rebuilds posted from either place run one after another.
        mManagerHandler.post(new Runnable() {
            @Override
            public void run() {
                loadGridProviders();
            }
        });
    }

    /**
     * Builds the waterfall from the stored config now, or of the one provider chosen on the
     * settings screen. An entry is left out when it can't be read or the app has no adapter for it.
     */
    protected void loadGridProviders() {
        T config = getManagerConfig();
        List<BaseAdapter> providers = new ArrayList<>();
        List<String> entries = getProviderEntries();
        String chosen = getChosenProvider();
        // A chosen provider replaces the whole list, so the waterfall then holds at most that one
        // adapter, with grid index 1.
        if (chosen != null) {
            entries = Collections.singletonList(chosen);
        }
        for (int i = 0; i < entries.size(); i++) {
            BaseAdapter adapter = createAdapter(entries.get(i), config);
            if (adapter != null) {
                // The index is the entry's 1-based position, counted before any entry is skipped.
                // With entries a, b and c where b is unreadable, a gets 1 and c gets 3.
                adapter.setGridIndex(i + 1);
                providers.add(adapter);
            }
        }
        // The new list must be in place first, because setupProviders walks the field, not the
        // local list.
        setGridAndRegisteredProviders(providers);
        setupProviders();
    }

    /**
     * The provider chosen on the settings screen for this format, or null for the grid's order.
     */
    private String getChosenProvider() {
        String key = null;
        // FLOATER has no case, so its key stays null and it always uses the grid order.
        switch (mAdType) {
            case BANNER:
                key = AdsPreferenceUtil.KEY_BANNER_PREFERENCES;
                break;
            case INTERSTITIAL:
                key = AdsPreferenceUtil.KEY_INTERSTITIAL_PREFERENCES;
                break;
            case REWARDED:
                key = AdsPreferenceUtil.KEY_REWARDED_PREFERENCES;
                break;
            case NATIVE_AD:
                key = AdsPreferenceUtil.KEY_NATIVE_ADS_PREFERENCES;
                break;
        }
        return key == null ? null : AdsPreferenceUtil.readAdsWaterfallPreference(mActivity, key);
    }

    private List<String> getProviderEntries() {
        // A subclass may return null, which is treated as having no entries.
        List<String> entries = getGridProviderList();
        return entries == null ? new ArrayList<String>() : entries;
    }

    private BaseAdapter createAdapter(String entry, T config) {
        AdProviderGridPayload payload = AdProviderGridPayload.getAdProviderGridPayload(entry);
        // An entry without a colon, with unreadable JSON or without an integration type gives null
        // here.
        if (payload == null) {
            mLogger.warning("Unreadable provider entry: " + entry);
            return null;
        }
        AdProviderGridDetails.IntegrationData data = payload.details.integrationData;
        BaseAdapter adapter;
        if (payload.details.integrationType == AdProviderGridDetails.IntegrationType.s2s) {
            // The lookup and the insert happen under one lock, so concurrent callers get a single
            // adapter per entry. The key is the whole entry text, so two entries that differ only
            // in their JSON get separate adapters.
            synchronized (mS2SAdapters) {
                adapter = mS2SAdapters.get(entry);
                if (adapter == null) {
                    // The config and template name passed here are the ones current when the entry
                    // is first seen; later rebuilds reuse the cached adapter. A missing
                    // integration data block gives a null template name.
                    adapter = AdapterList.createS2SAdapter(mActivity.getApplicationContext(), mUiHandler, config,
                            mDeviceSizeProvider, payload.providerBackendId, data == null ? null : data.templateName, mAdType);
                    mS2SAdapters.put(entry, adapter);
                }
            }
        } else {
            // An SDK id in the integration data takes precedence over the backend id as the
            // registry name; without one, the backend id is looked up.
            String name = data != null && data.sdkId != null ? data.sdkId : payload.providerBackendId;
            adapter = mProvidersRegistry.getAdapter(name, mAdType);
        }
        if (adapter == null) {
            mLogger.warning("No " + mAdType + " adapter registered for " + entry);
            return null;
        }
        // Set on every build, for cached and registry adapters alike, so the adapter carries this
        // entry's backend id and raw JSON parameters.
        adapter.setAdProviderBEIdentifier(payload.providerBackendId);
        adapter.setGridParams(payload.providerPayloadJson);
        return adapter;
    }

    /**
     * The config's entries that have an adapter, for the settings screen's provider lists.
     */
    public List<String> getPreferencesProviders() {
        T config = getManagerConfig();
        List<String> providers = new ArrayList<>();
        for (String entry : getProviderEntries()) {
            // Builds adapters only to test each entry. Like a rebuild, this can create and cache
            // S2S adapters and set identifiers and parameters on registry adapters, but it leaves
            // the list in use untouched.
            if (createAdapter(entry, config) != null) {
                providers.add(entry);
            }
        }
        return providers;
    }

    /**
     * Hands each provider what it reports through.
     */
    protected void setupProviders() {
        // Walks the current list. The test and debug flags are read from O7Ads at each setup, so a
        // change there reaches the adapters on the next rebuild.
        for (BaseAdapter adapter : mGridAndRegisteredProviders) {
            adapter.setUiHandler(mUiHandler);
            adapter.setEventHandler(mEventHandler);
            adapter.setAdSummaryEventHandler(mAdSummaryEventHandler);
            adapter.setAgeGateInfo(mAdSelector.getAgeGateInfo());
            adapter.setTestMode(O7Ads.isTestMode());
            adapter.setDebugMode(O7Ads.isDebugMode());
        }
    }

    public List<BaseAdapter> getGridAndRegisteredProviders() {
        return mGridAndRegisteredProviders;
    }

    public void setGridAndRegisteredProviders(List<BaseAdapter> providers) {
        mGridAndRegisteredProviders = providers;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public AdSelector<T> getAdSelector() {
        return mAdSelector;
    }

    public BaseEventHandler getEventHandler() {
        return mEventHandler;
    }

    public O7AdType getAdType() {
        return mAdType;
    }

    public Handler getUiHandler() {
        return mUiHandler;
    }

    public Handler getManagerHandler() {
        return mManagerHandler;
    }

    public O7AdsLogger getLogger() {
        return mLogger;
    }
}
