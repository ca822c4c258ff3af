/*
 * Builds the ad-debugging section of a preference screen and reads back the values that section
 * stores. ProvidersList and PreferenceEntry constants are turned into list, checkbox or
 * click-action preferences and attached to a PreferenceCategory that is looked up by key on a
 * PreferenceActivity, with setupProviderPreferenceList driving both kinds in a fixed order.
 * Entries with keys persist their values under the KEY_ constants, and the static readers look
 * those values up later, away from the screen. showDebugBtns separately overlays a row of debug
 * buttons on an activity's content view when debug mode or the alwaysShow flag allows it.
 */
package com.ixtenix.ads.utils.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.R;
import com.ixtenix.ads.managers.CommonAdManager;
import com.ixtenix.ads.models.AdProviderGridPayload;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.S2STemplate;
import com.ixtenix.talkingfriends.gui.LongTitleCheckBoxPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *    Contains functions to work with Ads settings preferences list.
 *    Adds shared preferences methods to search for settings which are used in Ads module.
 */
@SuppressWarnings({"unused", "deprecated", "WeakerAccess"})
public class AdsPreferenceUtil implements NonObfuscatable {

    // Public preference keys let callers read the stored values through isAdsPreferenceChecked or
    // readAdsWaterfallPreference without repeating the literal strings.
    public static final String KEY_DEBUG_PREFERENCES = "debugMode";
    public static final String KEY_TEST_PREFERENCES = "adsInTestMode";
    public static final String KEY_BANNER_PREFERENCES = "bannerProvidersManualList";
    public static final String KEY_INTERSTITIAL_PREFERENCES = "interstitialProvidersManualList";
    public static final String KEY_REWARDED_PREFERENCES = "clipProvidersManualList";
    public static final String KEY_NATIVE_ADS_PREFERENCES = "nativeProvidersManualList";
    public static final String KEY_CDN_TEMPLATE_PREFERENCES = "useCDNS2STemplates";
    // Sentinel label always placed first in every provider list; readAdsWaterfallPreference turns
    // it into null, meaning no manual provider was chosen.
    public static final String GRID_ORDER = "Grid defined";
    public static final String KEY_AD_TRACKING_DISABLED = "adTrackingDisabled";
    // Private keys for checkboxes that addPreferenceEntry creates and that the matching
    // is...Enabled readers query; changing one here changes both sides together.
    private static final String KEY_ENABLE_ADS_ID_CHECKING = "enableAdsIdChecking";
    private static final String KEY_IGNORE_ADS_TIMEOUT = "ignoreAdsTimeouts";
    private static final String KEY_DISABLE_HARD_CODED_AD_IDS = "disableHardCodedAdIds";
    // Passed as the first argument of mLogger.error in isDisableHardCodedAdIdsEnabled.
    private static final String TAG = "AdsDebugUiUtils";

    private static final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(AdsPreferenceUtil.class);

    // Returns the manually chosen provider value stored under preferenceName, or null when nothing
    // is stored or GRID_ORDER is stored.
    public static String readAdsWaterfallPreference(Context context, String preferenceName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields the GRID_ORDER default, so the case-insensitive check below maps
        // both "never set" and "Grid defined" (or "grid defined") to null. A key holding a
        // non-string value makes getString throw ClassCastException.
        String stringPreference =  sharedPreferences.getString(preferenceName, GRID_ORDER);
        //if GRID_ORDER string is selected return null, we should behave in that case like the Preference did not find any selection.
        if (stringPreference.equalsIgnoreCase(GRID_ORDER)) stringPreference = null;
        return stringPreference;
    }

    // Reads a boolean flag from the default shared preferences; a missing key gives false.
    public static boolean isAdsPreferenceChecked(Context context, String preferenceName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean checkedPreference =  sharedPreferences.getBoolean(preferenceName, false);
        return checkedPreference;
    }

    /**
     *    All preference entry types.
     */
    public enum PreferenceEntry {
        AD_TRACKING,                    // Pass on a selection to player whether ad tracking is disabled or not
        REFRESH_GRID,                   // Invoke force grid check
        REFRESH_PROVIDERS,              // Download Ad providers GRID entity only
        DISABLE_PREMIUM,                // Disable premium entry
        DELETE_S2S_TEMPLATE,            // Delete S2S templates
        ENABLE_CLIP_FALLBACK,           // Enable CLIP fallback functionality
        /**
         * These four entries have no inline notes: a thread-dump action, a checkbox for missing ad
         * id errors, a checkbox for ignoring timeouts, and a checkbox that turns off hard-coded ad
         * ids.
         */
        GENERATE_THREAD_DUMP,
        ADS_ID_CHECK,
        IGNORE_ADS_TIMEOUT,
        DISABLE_HARD_CODED_AD_IDS
    }

    /**
     *    Fixed list of supported provider lists.
     */
    public enum ProvidersList {
        /**
         * Each constant pairs the key under which the selected provider value is persisted with
         * the dialog title of its ListPreference.
         */
        BANNERS(KEY_BANNER_PREFERENCES, "Select the banner provider"),
        INTERSTITIALS(KEY_INTERSTITIAL_PREFERENCES, "Select the interstitial provider"),
        REWARDED_INTERSTITIALS(KEY_REWARDED_PREFERENCES, "Select the clip provider"),
        NATIVE_ADS(KEY_NATIVE_ADS_PREFERENCES, "Select the native provider");

        /**
         * Preference key under wich the list should be stored persistently.
         */
        private final String          mKey;
        /**
         * Ad format title.
         */
        private final String          mTitle;

        ProvidersList(String pKey, String pTitle) {
            mKey = pKey;
            mTitle = pTitle;
        }

        /**
         * Return an array of ad provider names that are available in the grid and registered in the SDK. This provides choice in DEBUG MENU used
         * while testing.
         * @return the provider names, preceded by GRID_ORDER
         */
        private String[] getIntersectedGridAndRegisteredProviderNames() {
            // Starts empty so that an unmatched case would still produce an array holding only
            // GRID_ORDER.
            List<String> gridAndRegisteredProviders = new ArrayList<>();
            // All four managers are fetched and cast on each call, whichever constant is asking,
            // so each must be a CommonAdManager or a ClassCastException follows.
            CommonAdManager banners = (CommonAdManager) O7Ads.getBanners();
            CommonAdManager interstitials = (CommonAdManager) O7Ads.getInterstitials();
            CommonAdManager rewardedVideos = (CommonAdManager) O7Ads.getRewardedVideos();
            CommonAdManager nativeAds = (CommonAdManager) O7Ads.getNativeAds();
            switch (this) {
                case BANNERS:
                    gridAndRegisteredProviders = banners.getPreferencesProviders();
                    break;
                case INTERSTITIALS:
                    gridAndRegisteredProviders = interstitials.getPreferencesProviders();
                    break;
                case REWARDED_INTERSTITIALS:
                    gridAndRegisteredProviders = rewardedVideos.getPreferencesProviders();
                    break;
                case NATIVE_ADS:
                    gridAndRegisteredProviders = nativeAds.getPreferencesProviders();
                    break;
            }
            // One extra slot holds GRID_ORDER at index 0, shifting providers by one: providers [a,
            // b] give ["Grid defined", a, b], length 3.
            String[] adProviderNames = new String[gridAndRegisteredProviders.size() + 1];
            adProviderNames[0] = GRID_ORDER;
            for (int i = 0; i < gridAndRegisteredProviders.size(); i++) {
                adProviderNames[i + 1] = gridAndRegisteredProviders.get(i);
            }

            return adProviderNames;
        }

        /**
         * Can be passed to readAdsWaterfallPreference to read this list's current selection.
         */
        public String getKey() {
            return mKey;
        }

        /**
         * Rebuilds this provider ListPreference inside the category keyed by category and does
         * nothing except log a warning if the category is absent.
         */
        void execute(final PreferenceActivity preferenceActivity, String category) {

            PreferenceCategory devCategory = (PreferenceCategory) preferenceActivity.getPreferenceScreen().getPreferenceManager().findPreference(category);
            if(devCategory == null) {
                mLogger.warning("Unable to find preference category " + category);
                return;
            }

            // Removing any earlier preference with the same key keeps repeated calls from stacking
            // duplicate lists in the category.
            Preference existingPreference = preferenceActivity.findPreference(mKey);
            if (existingPreference != null) {
                devCategory.removePreference(existingPreference);
            }

            // Each name, GRID_ORDER included, becomes an item; after sort the array supplies
            // parallel display names and payload values for the list.
            AdsPreferenceProviderArray adsPreferenceProviderArray = new AdsPreferenceProviderArray();
            String[] entries = getIntersectedGridAndRegisteredProviderNames();
            for (String entry : entries) {
                adsPreferenceProviderArray.add(new AdsPreferenceProviderItem(entry));
            }
            adsPreferenceProviderArray.sort();

            ListPreference listPreference = new ListPreference(preferenceActivity);
            listPreference.setKey(mKey);
            listPreference.setTitle(mTitle);
            listPreference.setEntries(adsPreferenceProviderArray.getNames());
            listPreference.setEntryValues(adsPreferenceProviderArray.getPayloads());
            // A newly built ListPreference has no value yet, so getEntry is null and the first
            // entry of the sorted array is selected as the starting value.
            if (listPreference.getEntry() == null) {
                listPreference.setValueIndex(0);
            }

            // The stored value wins for the summary; with nothing stored, the label of the current
            // entry is used instead.
            String summary = preferenceActivity.getPreferenceManager().getSharedPreferences().getString(mKey, (String) listPreference.getEntry());
            // The stored string is parsed for its backend identifier, and the summary is set only
            // when an item with that name exists, so an unknown value leaves the summary blank.
            AdsPreferenceProviderItem selectedItem = adsPreferenceProviderArray.getItemByName(AdProviderGridPayload.getBEIdentifierFromJson(summary));
            if (selectedItem != null) {
                listPreference.setSummary(selectedItem.getProviderName());
            }

            // Show the newly selected value as the summary, with '%' escaped
            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the entry value string the user picked in the list dialog.
                    String str = (String) newValue;
                    //noinspection UnnecessaryLocalVariable
                    String newString = str.replace("%", "%%");
                    preference.setSummary(newString);
                    // Returning true lets the new value be saved under mKey.
                    return true;
                }
            });

            devCategory.addPreference(listPreference);
        }
    }

    /**
     *    Add provider lists to the ads settings preference list, using the native game type.
     * 
     *    @param pPreferenceActivity
     *        Preference activity.
     * 
     *    @param pList
     *        List of entries which should be added to ads settings preference list.
     */
    public static void setupProviderPreferenceList(PreferenceActivity pPreferenceActivity, String category, ProvidersList... pList) {
        // Uses GameType.NATIVE, so the ignore-timeout checkbox is not added.
        setupProviderPreferenceList(pPreferenceActivity, GameType.NATIVE, category, pList);
    }

    /**
     * Actual implementation of setupProviderPreferenceList
     */
    public static void setupProviderPreferenceList(PreferenceActivity pPreferenceActivity, GameType gameType, String category, ProvidersList... pList) {
        // Order on screen: refresh-providers action, thread-dump action, then the ignore-timeout
        // checkbox for UNITY only, then one list per ProvidersList argument in argument order.
        // With no lists passed, only the entries are added.
        addPreferenceEntry(pPreferenceActivity, category, PreferenceEntry.REFRESH_PROVIDERS);
        addPreferenceEntry(pPreferenceActivity, category, PreferenceEntry.GENERATE_THREAD_DUMP);

        if (GameType.UNITY == gameType) {
            addPreferenceEntry(pPreferenceActivity, category, PreferenceEntry.IGNORE_ADS_TIMEOUT);
        }
        for (ProvidersList servlet : pList) {
            servlet.execute(pPreferenceActivity, category);
        }
    }

    /**
     *    Add ads settings preference list entry.
     * 
     *    @param preferenceActivity
     *        Preference activity.
     * 
     *    @param categoryKey
     *        Category of where entry should be added. If not provided add entry to "settings_category" category.
     * 
     *    @param preferenceEntry
     *        Preference entry which is generated and added to preference.
     */

    public static void addPreferenceEntry(final PreferenceActivity preferenceActivity, String categoryKey, PreferenceEntry preferenceEntry) {

        // Both null and "" fall back to "settings_category".
        if (TextUtils.isEmpty(categoryKey)) {
            categoryKey = "settings_category";
        }

        PreferenceCategory preferenceCategory = (PreferenceCategory)preferenceActivity
                .getPreferenceScreen().getPreferenceManager().findPreference(categoryKey);
        // With no matching category nothing is added and only a warning is logged.
        if (preferenceCategory == null) {
            mLogger.warning("Unable to find preference category " + categoryKey);
            return;
        }

        // Stays null for cases that create nothing, such as AD_TRACKING when its conditions fail,
        // so the final add is skipped.
        Preference preference = null;
        switch (preferenceEntry) {
            case AD_TRACKING:
                // The ad tracking checkbox appears only after the age gate has been passed and
                // only outside GDPR countries as reported by ConsentTool.
                if (O7Ads.isAgeGatePassed()){
                    Context context = preferenceActivity.getApplicationContext();
                    if (!ConsentTool.getInstance(context).isGdprCountry()){
                        preference = new LongTitleCheckBoxPreference(preferenceActivity);
                        preference.setTitle(R.string.ad_tracking_title);
                        // Its checked state is persisted under KEY_AD_TRACKING_DISABLED.
                        preference.setKey(KEY_AD_TRACKING_DISABLED);
                    }
                }
                break;
            case REFRESH_GRID:
                preference = new Preference(preferenceActivity);
                preference.setTitle("Refresh GRID");
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Asks the ad manager callback to run a grid check right away; the toast
                        // only reports that the request was made.
                        AdManager.getAdManagerCallback().forceGridCheck();
                        Toast.makeText(preferenceActivity, "Fetching new GRID", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
                preferenceCategory.addPreference(preference);
                break;
            case REFRESH_PROVIDERS:
                preference = new Preference(preferenceActivity);
                preference.setTitle("Refresh Periodic Ad Providers");
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The Runnable is invoked by GridManager once the download step finishes;
                        // it hops to the UI thread with runOnUiThread because a Toast must be
                        // shown from the main thread, whichever thread runs the callback.
                        GridManager.periodicAdListDownloadMaybe(new Runnable() {
                            @Override
                            public void run() {
                                preferenceActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(preferenceActivity, "Ad providers are refreshed", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }, preferenceActivity, true);
                        return true;
                    }
                });
                break;
            case DISABLE_PREMIUM:
                preference = new CheckBoxPreference(preferenceActivity);
                preference.setTitle("Disable premium");
                // Persisted under the literal key "disablePremium", which has no KEY_ constant in
                // this class.
                preference.setKey("disablePremium");
                break;
            case DELETE_S2S_TEMPLATE:
                preference = new Preference(preferenceActivity);
                preference.setTitle("Delete S2S templates");
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        List<String> deletedTemplates = new ArrayList<>();
                        // listFiles returns null when the templates directory does not exist or
                        // cannot be read, which the null check treats as nothing to delete.
                        File[] s2sTemplates = S2STemplate.getTemplatesDir().listFiles();
                        if (s2sTemplates != null) {
                            for (File file : s2sTemplates) {
                                // Only files whose delete call succeeded are reported; failures
                                // are silently left out of the list.
                                if (file.delete()) {
                                    deletedTemplates.add(file.getName());
                                }
                            }
                        }
                        // The list prints in List.toString form, for example "Deleted: [a, b]", or
                        // "Deleted: []" when nothing was removed.
                        Toast.makeText(preferenceActivity, "Deleted: " + deletedTemplates, Toast.LENGTH_LONG).show();
                        return true;
                    }
                });
                break;
            case ENABLE_CLIP_FALLBACK:
                preference = new CheckBoxPreference(preferenceActivity);
                preference.setTitle("Enable CLIP fallback");
                preference.setKey("useClipFallback");
                break;
            case GENERATE_THREAD_DUMP:
                preference = new Preference(preferenceActivity);
                preference.setTitle("Generate a thread dump");
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Toast.makeText(preferenceActivity, "Generating a thread dump", Toast.LENGTH_SHORT).show();
                        // Sends SIGQUIT to this app's own process; the Android runtime answers it
                        // by writing stack traces of its threads rather than exiting.
                        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_QUIT);
                        return true;
                    }
                });
                preferenceCategory.addPreference(preference);
                break;
            case ADS_ID_CHECK:
                preference = new CheckBoxPreference(preferenceActivity);
                preference.setTitle("Show errors if ADS ids are missing");
                // The summary warns that enabling id checks also disables banners, matching the
                // warning logged by isAdsIdCheckingEnabled.
                preference.setSummary("This will disable banners!!!");
                preference.setKey(KEY_ENABLE_ADS_ID_CHECKING);
                break;
            case IGNORE_ADS_TIMEOUT:
                preference = new CheckBoxPreference(preferenceActivity);
                preference.setTitle("Ignore Unity ads timeouts");
                preference.setSummary("Combined with DEBUG mode, this will load ads regardless of the Unity's timeout settings");
                preference.setKey(KEY_IGNORE_ADS_TIMEOUT);
                break;
            case DISABLE_HARD_CODED_AD_IDS:
                preference = new CheckBoxPreference(preferenceActivity);
                preference.setTitle("Disable HardCoded AD ids.");
                preference.setSummary("For Dynamic placement testing. This will disable the HardCoded AD ids, so only the ones in GRID are used.");
                preference.setKey(KEY_DISABLE_HARD_CODED_AD_IDS);
                break;
        }

        if (preference != null) {
            preferenceCategory.addPreference(preference);
        }
    }

    // Reads the checkbox stored by the ADS_ID_CHECK entry, defaulting to false, and logs a warning
    // on every call that finds it enabled.
    public static boolean isAdsIdCheckingEnabled(Context pContext) {
        boolean isChecking = getPreferencesActivityStorage(pContext).getBoolean(KEY_ENABLE_ADS_ID_CHECKING, false);
        if (isChecking) {
            mLogger.warning("AdsIdChecking is enabled. This will disable banners");
        }
        return isChecking;
    }

    // The "<package>_preferences" file name matches the one PreferenceManager uses for default
    // shared preferences, so values saved from the preference screen are read here.
    private static SharedPreferences getPreferencesActivityStorage(Context pContext) {
        return pContext.getSharedPreferences(pContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    // Any exception during the read, such as a non-boolean stored under the key, is swallowed and
    // the result stays false.
    public static boolean isIgnoreAdsTimeoutsEnabled(Context pContext) {
        boolean isIgnoreTimout = false;
        try {
            isIgnoreTimout = getPreferencesActivityStorage(pContext).getBoolean(KEY_IGNORE_ADS_TIMEOUT, false);
        } catch (Exception e) {
        }
        return isIgnoreTimout;
    }


    // Reads from the callback's own preferences rather than the default file; any exception,
    // including a NullPointerException from a null callback, is logged and yields false.
    public static boolean isDisableHardCodedAdIdsEnabled(BaseAdManager.AdManagerCallback mAdManagerCallback){
        boolean isDisableHardCodedAdIds = false;
        try{
            isDisableHardCodedAdIds = mAdManagerCallback.getPreferences().getBoolean(KEY_DISABLE_HARD_CODED_AD_IDS, false);
        }catch(Exception e){
            mLogger.error(TAG, "", e);
        }
        return isDisableHardCodedAdIds;
    }


    /**
     * Show the regular debug buttons (test ads) in accordance to the debug mode.
     * @param interstitialBtnListener
     * the OnClickListener for the interstitial button
     * @param settingsBtnListener
     * the OnClickListener for the settings button
     * @param videoBtnListener
     * the OnClickListener for the video button
     * @param pAdManagerCallback
     * The current AdManagerCallback where we will grab preference info for debug mode.
     */
    public static void showDebugBtns(final View.OnClickListener interstitialBtnListener, final View.OnClickListener settingsBtnListener, final View.OnClickListener videoBtnListener, final BaseAdManager.AdManagerCallback pAdManagerCallback) {
        // Passes alwaysShow as false, so buttons appear only while the callback reports debug
        // mode.
        showDebugBtns(interstitialBtnListener, settingsBtnListener, videoBtnListener, pAdManagerCallback, false);
    }

    /**
     * Adds the debug ad buttons to the main activity's content view.
     *
     *
     * @param interstitialBtnListener
     *      the OnClickListener for the interstitial button
     * @param settingsBtnListener
     *      the OnClickListener for the settings button
     * @param videoBtnListener
     *      the OnClickListener for the video button
     * @param adManagerCallback
     *      The current AdManagerCallback where we will grab preference info for debug mode.
     * @param alwaysShow
     *      If true, Show the debug button even if the debugMode parameter is false.
     *      If false, visibility of the debug button depends on the debugMode paramter.
     *
     *
     * The interstitial debug button can be found under tag debug_interstitial_btn,
     * the layout the buttons belong to can be found under tag debug_ads_btns_layout.
     */
    public static void showDebugBtns(final View.OnClickListener interstitialBtnListener, final View.OnClickListener settingsBtnListener, final View.OnClickListener videoBtnListener, final BaseAdManager.AdManagerCallback adManagerCallback, final boolean alwaysShow) {

        // With alwaysShow true, isInDebugMode is never called because of short-circuit evaluation.
        if ((!alwaysShow && !adManagerCallback.isInDebugMode())) {
            return;
        }

        // The activity is taken from the callback, and the view work is posted to its UI thread
        // because views may only be changed there, whichever thread calls this method.
        final Activity activity = adManagerCallback.getActivity();
        // add debug ads
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout rootView = (FrameLayout) activity.findViewById(android.R.id.content);
                // Looking up the layout by tag makes the call idempotent: buttons are created only
                // the first time, and later calls leave the existing row in place.
                LinearLayout ll = (LinearLayout) rootView.findViewWithTag("debug_ads_btns_layout");
                if (ll == null) {
                    // Buttons are added left to right as "ads", "..." and "clip", wired to the
                    // interstitial, settings and video listeners in that order.
                    Button btnShowInterstitial = new Button(activity);
                    btnShowInterstitial.setTag("debug_interstitial_btn");
                    btnShowInterstitial.setText("ads");
                    btnShowInterstitial.setOnClickListener(interstitialBtnListener);
                    Button btnPreferences = new Button(activity);
                    btnPreferences.setText("...");
                    btnPreferences.setOnClickListener(settingsBtnListener);
                    Button btnShowVideo = new Button(activity);
                    btnShowVideo.setText("clip");
                    btnShowVideo.setOnClickListener(videoBtnListener);

                    ll = new LinearLayout(activity);
                    ll.setTag("debug_ads_btns_layout");
                    ll.addView(btnShowInterstitial);
                    ll.addView(btnPreferences);
                    ll.addView(btnShowVideo);

                    // Wrap-content size with CENTER_HORIZONTAL gravity places the row centered at
                    // the top of the content FrameLayout, drawn above the views already in it.
                    rootView.addView(ll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
                } else { //already added
                    Button btnShowInterstitial = (Button) ll.findViewWithTag("debug_interstitial_btn");
                }
            }
        });
    }

    // UNITY adds the ignore-timeout checkbox in setupProviderPreferenceList; NATIVE is what the
    // shorter overload passes.
    public enum GameType {UNITY, NATIVE}

}
