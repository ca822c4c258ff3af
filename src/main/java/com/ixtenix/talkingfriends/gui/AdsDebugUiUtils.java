/*
 * Builds debug preferences and an on-screen debug button row for ad testing, and reads back the
 * flags those preferences store. The setup methods look up a PreferenceCategory by key inside a
 * PreferenceActivity and append items to it: fixed action or checkbox entries through
 * addPreferenceEntry, then one provider ListPreference per ProvidersList constant passed in.
 * Checkbox entries persist under their keys in shared preferences, and the is...Enabled readers
 * fetch those same keys through an AdManagerCallback's preferences, defaulting to false.
 * showDebugBtns adds buttons over the callback's activity content, posted to the UI thread.
 */
package com.ixtenix.talkingfriends.gui;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.S2STemplate;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;
import com.ixtenix.talkingfriends.clips.ClipManager;
import com.ixtenix.talkingfriends.offers.Offers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdsDebugUiUtils implements NonObfuscatable {

    /**
     * Items addPreferenceEntry can build; each constant maps to one case of its switch.
     */
    public enum PreferenceEntry {
        AD_TRACKING,
        REFRESH_GRID,
        REFRESH_PROVIDERS,
        DISABLE_PREMIUM,
        DELETE_S2S_TEMPLATE,
        ENABLE_CLIP_FALLBACK,
        GENERATE_THREAD_DUMP,
        ADS_ID_CHECK,
        IGNORE_ADS_TIMEOUT,
        DISABLE_HARD_CODED_AD_IDS,
    }

    /**
     * Chooses whether setupProviderPreferenceList also adds the Unity-only timeout checkbox.
     */
    public enum GameType {
        UNITY,
        NATIVE
    }

    /**
     * Each constant pairs a shared-preferences key and dialog title with the provider names
     * offered for manual selection; the arrays are read once, when the enum is initialised.
     */
    public enum ProvidersList {
        BANNERS("bannerProvidersManualList", "Select the banner provider", AdManager.availableProviders),
        INTERSTITIALS("interstitialProvidersManualList", "Select the interstitial provider", Interstitial.getAvailableProviders()),
        REWARDED_INTERSTITIALS("clipProvidersManualList", "Select the clip provider", ClipManager.getAvailableProviders()),
        VAST("vastProvidersManualList", "Select the vast provider", S2SVideoManager.getAvailableProviders()),
        OFFERS("offerProvidersManualList", "Select the offers provider", Offers.PROVIDER_NAMES);

        private final String mKey;
        private final String mTitle;
        private final String[] mEntries;

        ProvidersList(final String key, final String title, final String[] entries) {
            this.mKey = key;
            this.mTitle = title;
            this.mEntries = entries;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * Rebuilds this list in the category: any preference already under mKey is removed first,
         * so calling this again replaces the entry instead of adding a second one with the same
         * key.
         */
        void execute(final PreferenceActivity c, final String category) {
            PreferenceCategory devCategory = (PreferenceCategory) c.getPreferenceScreen().getPreferenceManager().findPreference(category);
            if (devCategory == null) {
                Logger.warning(TAG, "Unable to find preference category " + category);
                return;
            }

            Preference existingPreference = c.findPreference(mKey);
            if (existingPreference != null) {
                devCategory.removePreference(existingPreference);
            }
            final ListPreference listPreference = new ListPreference(c);
            listPreference.setKey(mKey);
            listPreference.setTitle(mTitle);
            listPreference.setEntries(mEntries);
            // Entries and values are the same array, so the stored value is the provider name
            // itself.
            listPreference.setEntryValues(mEntries);
            // A freshly built ListPreference has no value yet, so this selects the first provider;
            // it needs a provider array with at least one name.
            if (listPreference.getEntry() == null) {
                listPreference.setValueIndex(0);
            }
            // Shows the stored choice if there is one, otherwise the name just selected, e.g.
            // "bannerProvidersManualList" missing from storage gives the first banner provider.
            final String summary = c.getPreferenceManager().getSharedPreferences().getString(mKey, (String)listPreference.getEntry());
            listPreference.setSummary(summary);
            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // Returning true accepts the change, and the summary follows the picked
                    // provider name.
                    preference.setSummary((CharSequence) newValue);
                    return true;
                }
            });
            devCategory.addPreference(listPreference);
        }
    }

    private static final String TAG = "AdsDebugUiUtils";

    /**
     * These keys are shared between the checkbox entries that write them and the is...Enabled
     * readers below.
     */
    private static final String KEY_DISABLE_HARD_CODED_AD_IDS = "disableHardCodedAdIds";
    private static final String KEY_ENABLE_ADS_ID_CHECKING = "enableAdsIdChecking";
    private static final String KEY_IGNORE_ADS_TIMEOUT = "ignoreAdsTimeouts";

    public static void setupProviderPreferenceList(final PreferenceActivity preferenceActivity,
                                                   final String category,
                                                   final ProvidersList... lists) {
        setupProviderPreferenceList(preferenceActivity, GameType.NATIVE, category, lists);
    }

    /**
     * Adds the fixed debug entries in a set order, then each requested provider list in argument
     * order; AD_TRACKING is not among them.
     */
    public static void setupProviderPreferenceList(final PreferenceActivity preferenceActivity,
                                                   final GameType gameType,
                                                   final String category,
                                                   final ProvidersList... lists) {
        addPreferenceEntry(preferenceActivity, category, PreferenceEntry.REFRESH_GRID);
        addPreferenceEntry(preferenceActivity, category, PreferenceEntry.REFRESH_PROVIDERS);
        addPreferenceEntry(preferenceActivity, category, PreferenceEntry.DISABLE_PREMIUM);
        addPreferenceEntry(preferenceActivity, category, PreferenceEntry.DELETE_S2S_TEMPLATE);
        addPreferenceEntry(preferenceActivity, category, PreferenceEntry.ENABLE_CLIP_FALLBACK);
        addPreferenceEntry(preferenceActivity, category, PreferenceEntry.GENERATE_THREAD_DUMP);
        addPreferenceEntry(preferenceActivity, category, PreferenceEntry.ADS_ID_CHECK);
        addPreferenceEntry(preferenceActivity, category, PreferenceEntry.DISABLE_HARD_CODED_AD_IDS);

        // The three-argument overload passes NATIVE, so the timeout checkbox appears only when a
        // caller asks for UNITY.
        if (GameType.UNITY == gameType) {
            addPreferenceEntry(preferenceActivity, category, PreferenceEntry.IGNORE_ADS_TIMEOUT);
        }
        for (ProvidersList pl : lists) {
            pl.execute(preferenceActivity, category);
        }
    }

    /**
     * A null or empty key falls back to "settings_category"; a category that cannot be found is
     * logged and nothing is added.
     */
    public static void addPreferenceEntry(final PreferenceActivity preferenceActivity,
                                          String categoryKey,
                                          final PreferenceEntry preferenceEntry) {

        if (TextUtils.isEmpty(categoryKey)) {
            categoryKey = "settings_category";
        }

        final PreferenceCategory preferenceCategory = (PreferenceCategory) preferenceActivity.
                getPreferenceScreen().
                getPreferenceManager().
                findPreference(categoryKey);

        if (preferenceCategory == null) {
            Logger.warning(TAG, "Unable to find preference category " + categoryKey);
            return;
        }

        Preference preference = null;

        // Each case only builds the preference; a null result, as for AD_TRACKING when the
        // age-gate state is not 1, means nothing is added below.
        switch (preferenceEntry) {
            case AD_TRACKING:
                if (AdManager.getAgeGateState() == 1) {
                    preference = new LongTitleCheckBoxPreference(preferenceActivity);
                    preference.setTitle(R.string.ad_tracking_title);
                    preference.setKey("adTrackingDisabled");
                }
                break;
            case REFRESH_GRID:
                preference = new Preference(preferenceActivity);
                preference.setTitle("Refresh GRID");
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference p) {
                        AdManager.getAdManagerCallback().forceGridCheck();
                        Toast.makeText(preferenceActivity, "Fetching new GRID", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
                preferenceCategory.addPreference(preference);
                break;
            case REFRESH_PROVIDERS:
                preference = new Preference(preferenceActivity);
                preference.setTitle("Refresh Ad Providers");
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        // The completion callback may run on another thread, so the toast is
                        // posted to the activity's UI thread.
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
                preference.setKey("disablePremium");
                break;
            case DELETE_S2S_TEMPLATE:
                preference = new Preference(preferenceActivity);
                preference.setTitle("Delete S2S templates");
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference p) {
                        final List<String> deletedTemplates = new ArrayList<String>();
                        // listFiles returns null when the directory is missing or unreadable,
                        // which leaves the list empty.
                        final File[] s2sTemplates = S2STemplate.getTemplatesDir().listFiles();
                        if (s2sTemplates != null) {
                            for (File file : s2sTemplates) {
                                if (file.delete()) {
                                    deletedTemplates.add(file.getName());
                                }
                            }
                        }
                        // Only files whose delete succeeded are named, e.g. "Deleted: [a, b]", or
                        // "Deleted: []" when there were none.
                        Toast.makeText(preferenceActivity, "Deleted: " + deletedTemplates,
                                Toast.LENGTH_LONG).show();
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
                    public boolean onPreferenceClick(final Preference p) {
                        Toast.makeText(preferenceActivity, "Generating a thread dump",
                                Toast.LENGTH_SHORT).show();
                        // signal 3 (SIGQUIT) makes the runtime write a thread dump
                        android.os.Process.sendSignal(android.os.Process.myPid(), 3);
                        return true;
                    }
                });
                preferenceCategory.addPreference(preference);
                break;
            case ADS_ID_CHECK:
                preference = new CheckBoxPreference(preferenceActivity);
                preference.setTitle("Show errors if ADS ids are missing");
                preference.setSummary("This will disable banners!!!");
                // Stored under the key read by isAdsIdCheckingEnabled, so ticking it turns that
                // check on.
                preference.setKey(KEY_ENABLE_ADS_ID_CHECKING);
                break;
            case IGNORE_ADS_TIMEOUT:
                preference = new CheckBoxPreference(preferenceActivity);
                preference.setTitle("Ignore Unity ads timeouts");
                preference.setSummary("Combined with DEBUG mode, this will load ads regardless of the Unity's timeout settings");
                // Stored under the key read by isIgnoreAdsTimeoutsEnabled.
                preference.setKey(KEY_IGNORE_ADS_TIMEOUT);
                break;
            case DISABLE_HARD_CODED_AD_IDS:
                preference = new CheckBoxPreference(preferenceActivity);
                preference.setTitle("Disable HardCoded AD ids.");
                preference.setSummary("For Dynamic placement testing. This will disable the HardCoded AD ids, so only the ones in GRID are used.");
                // Stored under the key read by isDisableHardCodedAdIdsEnabled.
                preference.setKey(KEY_DISABLE_HARD_CODED_AD_IDS);
                break;
        }

        if (preference != null) {
            preferenceCategory.addPreference(preference);
        }
    }

    /**
     * Reads through the static AdManager callback with no try block, so a failure getting
     * preferences propagates to the caller; a true result is also logged as a warning.
     */
    public static boolean isAdsIdCheckingEnabled() {
        final boolean isAdsIdChecking = AdManager.getAdManagerCallback().getPreferences().getBoolean(KEY_ENABLE_ADS_ID_CHECKING, false);
        if (isAdsIdChecking) {
            Logger.warning(TAG, "AdsIdChecking is enabled. This will disable banners");
        }
        return isAdsIdChecking;
    }

    /**
     * Any exception while reaching the preferences yields false, quietly.
     */
    public static boolean isIgnoreAdsTimeoutsEnabled() {
        boolean res = false;
        try {
            res = AdManager.getAdManagerCallback().getPreferences().getBoolean(KEY_IGNORE_ADS_TIMEOUT, false);
        } catch (Exception e) {
            // preferences not available, treat as disabled
        }
        return res;
    }

    /**
     * Uses the callback passed in rather than the static one; an exception is logged and yields
     * false.
     */
    public static boolean isDisableHardCodedAdIdsEnabled(final BaseAdManager.AdManagerCallback mAdManagerCallback) {

        boolean res = false;
        try {
            res = mAdManagerCallback.getPreferences().getBoolean(KEY_DISABLE_HARD_CODED_AD_IDS, false);
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
        return res;
    }

    /**
     * Passes showAnyway as false, so the buttons appear only when the callback reports debug mode.
     */
    public static void showDebugBtns(final View.OnClickListener interstitialBtnListener,
                                    final View.OnClickListener settingsBtnListener,
                                    final View.OnClickListener videoBtnListener,
                                    final BaseAdManager.AdManagerCallback adManagerCallback) {

        showDebugBtns(interstitialBtnListener, settingsBtnListener, videoBtnListener, adManagerCallback, false);
    }

    public static void showDebugBtns(final View.OnClickListener interstitialBtnListener,
                                     final View.OnClickListener settingsBtnListener,
                                     final View.OnClickListener videoBtnListener,
                                     final BaseAdManager.AdManagerCallback adManagerCallback,
                                     final boolean showAnyway) {

        if (!showAnyway && !adManagerCallback.isInDebugMode()) {
            return;
        }

        // Views may only be touched on the UI thread, hence the post through the activity.
        final Activity mainActivity = adManagerCallback.getActivity();
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final FrameLayout rootView = (FrameLayout) mainActivity.findViewById(android.R.id.content);
                // The tag marks the button row, so later calls find it and do not add a second
                // row; the row and its listeners come from the first call.
                LinearLayout ll = (LinearLayout) rootView.findViewWithTag("debug_ads_btns_layout");

                if (ll == null) {
                    final Button showAdBtn = new Button(mainActivity);
                    showAdBtn.setTag("debug_interstitial_btn");
                    showAdBtn.setText("ads");
                    showAdBtn.setOnClickListener(interstitialBtnListener);

                    final Button settingsBtn = new Button(mainActivity);
                    settingsBtn.setText("...");
                    settingsBtn.setOnClickListener(settingsBtnListener);

                    final Button videoBtn = new Button(mainActivity);
                    videoBtn.setText("clip");
                    videoBtn.setOnClickListener(videoBtnListener);

                    ll = new LinearLayout(mainActivity);
                    ll.setTag("debug_ads_btns_layout");
                    ll.addView(showAdBtn);
                    ll.addView(settingsBtn);
                    ll.addView(videoBtn);

                    // The row is horizontal by LinearLayout default, holding "ads", "..." and
                    // "clip", and sits centred horizontally at the top of the content frame.
                    rootView.addView(ll, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER_HORIZONTAL)
                    );
                } else {
                    final Button showAdBtn = (Button) ll.findViewWithTag("debug_interstitial_btn");
                }
            }
        });
    }
}
