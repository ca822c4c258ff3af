package com.ixtenix.funnetworks.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that keeps the consent grid and per-provider consent in SharedPreferences and caches
 * both in memory after first read.
 */
public class ConsentTool {

    private static final String TAG = ConsentTool.class.getSimpleName();
    private static ConsentTool singleton;
    private static String MAIN_GRID_TAG = "iGC";
    private static String FB_CUSTOM_AUDIENCES = "FbCustomAudiences";
    private static String AD_WORDS = "AdWords";

    private final static String SHARED_PREFERENCES_NAME = "consent_preferences";
    final static String SHARED_PREF_GRID = "grid";
    final static String SHARED_PREF_CONSENT_PROVIDERS = "consent_providers";
    final static String SHARED_PREF_CONSENT_BEEN_SHOWN_BEFORE = "has_been_shown";

    /**
     * Serializes fields directly, whatever their visibility, and tolerates unknown properties and
     * nulls for primitives so stored JSON still loads after field changes.
     */
    private static ObjectMapper mapper = new ObjectMapper().setVisibility(JsonMethod.FIELD,
            JsonAutoDetect.Visibility.ANY).configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false).
            configure(DeserializationConfig.Feature.FAIL_ON_NULL_FOR_PRIMITIVES, false);

    private Context mContext;

    private ConsentTool(Context context) {
        this.mContext = context;
    }

    public String getMainTag() {
        return MAIN_GRID_TAG;
    }

    /**
     * Call to instruct ConsentTool that a new grid data was received and saves this data to
     * SharedPreferences for later use by this instance.
     *
     * @param gridData new grid data object
     */
    public void onReceiveNewGrid(JSONObject gridData) {
        Logger.debug(TAG, "Received new grid data: "+gridData.toString());
        try {
            // The in-memory grid is replaced before saving, so a save failure still leaves the new
            // grid in use for this process.
            cachedGrid = new ConsentGrid(gridData);
            // Save grid data
            try {
                SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                sharedPreferences.edit().putString(SHARED_PREF_GRID, mapper.writeValueAsString(cachedGrid)).apply();
            } catch (IOException e) {
                Logger.error(TAG, "Unable to save (serialize) new grid data: "+gridData.toString());
            }
            // Save new ad provider list
            HashMap<String, ConsentProvider> consentProviderHashMap = new HashMap<>();
            // Rebuilds the stored map from the new grid only; providers absent from the new grid
            // are dropped along with their consent.
            List<ConsentProvider> newProviders = new ArrayList<>(cachedGrid.getConsentForAdNetworks());
            for (ConsentProvider newProvider: newProviders) {
                // Check if the new grid contains stored provider - copy saved values
                ConsentProvider oldProvider = getConsentProviders().get(newProvider.getId());
                if (oldProvider != null) {
                    newProvider.setConsentTimestamp(oldProvider.getConsentTimestamp());
                    newProvider.setShown(oldProvider.hasConsentBeenShownBefore());
                    newProvider.setConsentProvided(oldProvider.getConsentProvided());
                }
                consentProviderHashMap.put(newProvider.getId(), newProvider);
            }
            setConsentProvidersHashMap(consentProviderHashMap);
        } catch (JSONException e) {
            Logger.error(TAG, "Unable to parse new grid data: "+gridData.toString());
        }
    }

    /**
     * Returns saved ConsentGrid. If grid was not created nor saved (read) create one.
     *
     * @return New or stored ConsentGrid 
     */
    ConsentGrid getGrid() {
        // Get if we have grid in memory
        if (cachedGrid != null) {
            // Just return the grid
            return cachedGrid;
        }

        // Grid in memory not found - search the saved data
        try {
            // Read the stored grid data
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // An empty stored string makes Jackson fail to parse, which leads into the
            // default-grid branch below.
            String storedGrid = sharedPreferences.getString(SHARED_PREF_GRID, "");
            cachedGrid = mapper.readValue(storedGrid, ConsentGrid.class);

            Logger.debug(TAG, "Restored grid from file: "+(cachedGrid != null ? cachedGrid.toString() : "NULL"));
        } catch (IOException e) {
            // Grid was not read nor created
            // * Create a new one and return it
            Logger.error(TAG, "Unable to read (deserialize) saved grid. Creating new default grid", e);
            // Default grid: consent not required, no providers, default period, base time -1.
            cachedGrid = new ConsentGrid();
        }
        return cachedGrid;
    }

    ConsentGrid cachedGrid;
    HashMap<String, ConsentProvider> cachedAdNetworks;
    /**
     * Updates stored ad provider list with new values.
     *
     * @param newAdNetworkConsents new ad provider list
     */
    void setConsentProvidersHashMap(HashMap<String, ConsentProvider> newAdNetworkConsents) {
        // The in-memory map is swapped even if saving fails, so changes last for this process
        // only.
        cachedAdNetworks = newAdNetworkConsents;
        // Save updated networks
        try {
            mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().
                    putString(SHARED_PREF_CONSENT_PROVIDERS, mapper.writeValueAsString(newAdNetworkConsents)).apply();
        } catch (IOException e) {
            Logger.error(TAG, "Unable to serialize and save consents for ad providers. Changed consents are lost.", e);
        }
        Logger.debug(TAG, "Saved consent for ad providers: "+newAdNetworkConsents.values());
    }

    /**
     * Returns current stored ad provider list - if not stored yet returns new HashMap<String, ConsentProvider>
     *
     * @return stored or empty ad provider HashMap
     */
    HashMap<String, ConsentProvider> getConsentProviders() {
        if (cachedAdNetworks != null) {
            return cachedAdNetworks;
        }

        SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A null default separates never saved from saved; a parse failure is logged and also ends
        // with an empty map.
        String storedAdNetworks = preferences.getString(SHARED_PREF_CONSENT_PROVIDERS, null);
        if (storedAdNetworks != null) {
            try {
                cachedAdNetworks = mapper.readValue(storedAdNetworks, new TypeReference<HashMap<String, ConsentProvider>>() {});
                Logger.debug(TAG, "Restored contents for ad providers from file: "+cachedAdNetworks);
            } catch (IOException e) {
                Logger.warning(TAG, "Unable to read stored consents for ad providers", e);
            }
        } else {
            Logger.debug(TAG, "No saved content for ad providers");
        }

        // If we didn't initialize list yet - do it here
        if (cachedAdNetworks == null) {
            cachedAdNetworks = new HashMap<>();
        }
        return cachedAdNetworks;
    }

    /**
     * Check if ConsentTool has been shown by this app previously.
     *
     * @return true if consent was shown before, false otherwise
     */
    boolean hasConsentToolBeenShownBefore() {
        SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(SHARED_PREF_CONSENT_BEEN_SHOWN_BEFORE, false);
    }

    /**
     * Set storage that ConsentTool has been presented before.
     *  @param hasBeenShownBefore - if ConsentTool has been shown before
     */
    void saveConsentToolBeenShownBefore(boolean hasBeenShownBefore) {
        mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(SHARED_PREF_CONSENT_BEEN_SHOWN_BEFORE, hasBeenShownBefore)
                .apply();
    }

    /**
     * Returns information that any of ad provider consent is not shown before.
     *
     * @return true if any not shown, false otherwise
     */
    boolean isAnyNotShownConsents() {
        HashMap<String, ConsentProvider> adProviderMap = getConsentProviders();
        for (ConsentProvider provider : adProviderMap.values()) {
            if (!provider.hasConsentBeenShownBefore()) {
                Logger.debug(TAG, "Consent '"+provider+"' not shown before");
                return true;
            }
        }
        return false;
    }

    /**
     * This method instructs if there is any invalid consent (because one consent was given invalid
     * because it's of too old valid date or because consent forms changed... major changes) and
     * we should reset all ads providers consent.
     *
     * @return true if any consent for ad provider is invalid, otherwise false
     */
    boolean isAnyInvalidConsent() {
        for(ConsentProvider consentProvider: getConsentProviders().values()) {
            if (!consentProvider.isConsentValid(getGrid().getConsentValidPeriod(), getGrid().getConsentBaseTime(), mContext)) {
                Logger.debug(TAG, "Consent for: '"+consentProvider+"' invalid. Valid period: '"+getGrid().getConsentValidPeriod()+"' ConsentBaseTime: '"+getGrid().getConsentBaseTime()+"'");
                return true;
            }
        }
        return false;
    }

    public enum ShowConsent {
        /**
         * The int values are exposed through getValue, so their numbering should stay fixed.
         */
        DONT_SHOW(0), SHOW_FIRST_TIME(1), SHOW_NOT_FIRST_TIME(2);

        private final int value;

        ShowConsent(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Returns singleton instance of ConsentTool or creates one if needed.
     */
    public static ConsentTool getInstance(Context context) {
        // Singleton code using double-check locking
        if (singleton == null) {
            synchronized (ConsentTool.class) {
                if (singleton == null) {
                    singleton = new ConsentTool(context.getApplicationContext());
                }
            }
        }
        return singleton;
    }

    /**
     * Returns a ShowConsent enum which value states is:
     * 1) ConsentTool can not be shown (because some consent reason?), 
     * 2) it can first time (because some of the reason) or 
     * 3) it can be shown and it is not the first time thus 
     * we can show it with no consent gumpf text.
     *
     * @return One of the ShowConsent values 
     */
    public ShowConsent mustShowConsentTool() {
        ShowConsent result;

        // First verify is age gate passed - if not don't show
        if (AgeGateInfo.getStoredAgeGatePassed(mContext)) {

            // Determine it that consent is even needed - if all consents are valid maybe not needed?
            if (isAnyNotShownConsents() || isAnyInvalidConsent()) {
                // If not shown return what to show in ConsentTool.
                boolean toolBeenShownBefore = hasConsentToolBeenShownBefore();
                if (toolBeenShownBefore) {
                    result = ShowConsent.SHOW_NOT_FIRST_TIME;
                } else {
                    result = ShowConsent.SHOW_FIRST_TIME;
                }
            } else {
                result = ShowConsent.DONT_SHOW;
            }
            Logger.debug(TAG, "mustShowConsentTool returning: '"+result.name()+"'");
        } else {
            // AgeGate not passed - don't show consent tool
            Logger.debug(TAG, "AgeGate not passed - Don't show consent tool");
            result = ShowConsent.DONT_SHOW;
        }
        return result;
    }

    /**
     * Gives us the providerList needed for showing also for ConsentTool. If the user opened
     * ConsentTool for the first time use case is diffrent than when using from settings.
     *
     * @param calledFromScene - from where will ConsentTool be called, specific = Settings, MainMenu, ...
     * @return Consent Provider list for providing consent
     */
    public List<ConsentProvider> providerListForConsent(ConsentFromSceneType calledFromScene) {
        if (AgeGateInfo.getStoredAgeGatePassed(mContext)) {
            // Get full list
            List<ConsentProvider> result = new ArrayList<>(getConsentProviders().values());

            // 1st case: If any consent (no matter which ad provider) is invalid -  we should consider
            //           all consents invalid reset all consents and ask for them appropriately :)
            if (isAnyInvalidConsent()) {
                // * Any invalid consent results in all old consent to be cleared and the list
                //   to be returned to be full
                for (ConsentProvider consentProvider: result) {
                    consentProvider.setConsentProvided(false);
                }

            } else {
                switch (calledFromScene) {
                    // 2nd case: User came from settings
                    case SETTINGS:
                        // * return full list allow the user to only pick what he wants
                        break;
                    // 3rd case: User came from direct call to ConsentTool that is having one
                    //           screen to show and that is MainMenu
                    case MAIN:
                    // Any scene other than settings takes the main-menu path and gets only
                    // providers never shown.
                    default:
                        // * Reduce the list to all not shown values to only return non shown
                        //   ad providers
                        result = Util.filter(result, getGrid().getConsentValidPeriod(), unseenFilter);
                        break;
                }
            }
            Logger.debug(TAG, "Providing consent ad provider list: "+result);
            return result;
        } else {
            // AgeGate not passed - return empty list
            Logger.debug(TAG, "AgeGate not passed - providerListForConsent returning empty");
            return new ArrayList<>();
        }
    }

    /**
     * Filters ConsentProvider's based on if ConsentProvider has been shown at least once and returns
     * true to leave it in list.
     */
    private Util.IPredicate<ConsentProvider, Long> unseenFilter =
            new Util.IPredicate<ConsentProvider, Long>() {
                @Override
                public boolean apply(ConsentProvider type, Long validPeriod) {
                    return !type.hasConsentBeenShownBefore();
                }
            };


    // --- Save Consent Providers and stored mechanics  ---

    public void setConsentProviders(List<ConsentProvider> consentProviders) {
        Logger.debug(TAG, "Received consents for ad providers: "+consentProviders);
        // Returns the cached map itself, so the puts below change the cache before it is saved.
        HashMap<String, ConsentProvider> consentStatuses = getConsentProviders();

        if (consentProviders != null) {
            // One verified timestamp for the whole batch, so all consents given together share an
            // expiry time.
            long currentTime = Util.getVerifiedCurrentTimestamp(mContext);
            for (ConsentProvider providerConsent: consentProviders) {
                // The incoming objects replace stored entries by id and are then marked shown with
                // the current time.
                consentStatuses.put(providerConsent.getId(), providerConsent);
                providerConsent.setConsentTimestamp(currentTime);
                providerConsent.setShown(true);
            }
        }
        // Saves even when the list is null, and the tool is still marked as shown.
        setConsentProvidersHashMap(consentStatuses);

        // We also set flag that consent is shown for this instance - maybe this is from settings
        // and no one else would set has_been_shown
        saveConsentToolBeenShownBefore(true);

        // Notify listeners on Event Bus about consent change
        // Make sure that we call the changeEvent notify from UI (Main) thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().fireEvent(CommonEvents.CONSENT_CHANGED);
            }
        });
    }

    /**
     * Return if consent is required or not.
     *
     * @return true if consent is required, false otherwise
     */
    public boolean isConsentRequired() {
        return AgeGateInfo.getStoredAgeGatePassed(mContext) &&
                getGrid().isConsentRequired();
    }

    /**
     * Checks if consent for name passed is given.
     *
     * @param providerName name of the consent provider
     * @return true if provider with provider name has valid consent, false otherwise
     */
    public boolean haveConsentForProvider(String providerName) {
        if (AgeGateInfo.getStoredAgeGatePassed(mContext)) {
            ConsentProvider provider = getConsentProviders().get(providerName);
            if (provider != null) {
                Logger.debug(TAG, "Asking for provider: '" + providerName + "' consent: " + provider);
                return provider.hasValidConsent(getGrid().getConsentValidPeriod(), getGrid().getConsentBaseTime(), mContext);
            }
        }
        // AgeGate not passed or provider null
        Logger.debug(TAG, "AgeGate not passed or null provider - haveConsentForProvider: 'false'");
        return false;
    }

    /**
     * True only when both the FbCustomAudiences and the AdWords providers have valid consent.
     */
    public boolean hasAppsFlyerConsent() {
        Logger.debug(TAG, "Asking for Apps flyer consent");
        return AgeGateInfo.getStoredAgeGatePassed(mContext) &&
                haveConsentForProvider(ConsentTool.FB_CUSTOM_AUDIENCES)
                &&  haveConsentForProvider(ConsentTool.AD_WORDS);
    }

    /**
     * Reads the grid flag alone, without the age-gate check used by isConsentRequired.
     */
    public boolean isGdprCountry(){
        return getGrid().isConsentRequired();
    }
}
