/*
 * Keeps the user's country code in the "prefs" shared preferences and wires it to a settings list.
 * countryChangeListener either removes the list when override is disabled, or fills it from the
 * stored code. On each change, the listener shows the matching country name, stores the new code
 * as the user override, logs a settings event and asks the GridManager for a forced grid check.
 * getCountryCode prefers the user override and falls back to the code stored under cC, and the
 * code and name arrays are read in parallel by index.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.grid.GridManager;

import java.util.Arrays;

public class CountryManager {

    /**
     * Country code override
     * @param cco
     * @param settingsPreferenceCategory
     * @param gridManager
     */
    public static void countryChangeListener(ListPreference cco, final Context context, PreferenceCategory settingsPreferenceCategory, final GridManager gridManager) {
        // The sCCO flag defaults to true, so the list is shown unless the flag is stored as false.
        if (!isCountryCodeOverrideEnabled(context)) {
            settingsPreferenceCategory.removePreference(cco);
        } else {
            setValueToCountriesList(context, cco);

            // getEntry is null when no value is set or the value is not among the entries, leaving
            // the summary empty.
            cco.setSummary(cco.getEntry());
            cco.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The name is found by the code's index in the codes array, e.g. the third
                    // code maps to the third name; a code missing from that array gives index -1
                    // and the lookup throws.
                    preference.setSummary(getCountryNames(context)[Arrays.asList(getCountryCodes(context)).indexOf(newValue.toString())]);
                    setCountryCode(context, newValue.toString());
                    sendEvent(newValue.toString(), true, context);
                    gridManager.gridCheck(true);
                    // Returning true lets the list store the new value too.
                    return true;
                }
            });
        }
    }

    public static boolean isCountryCodeOverrideEnabled(Context context) {
        return context.getSharedPreferences("prefs", 0).getBoolean("sCCO", true);
    }

    /**
     * Selects the stored code in the list; failures while setting it are ignored.
     */
    private static void setValueToCountriesList(Context context, ListPreference cco) {
        try {
            if (!TextUtils.isEmpty(getCountryCode(context))) {
                cco.setValue(getCountryCode(context));
            } else if (!TextUtils.isEmpty(getBackendCountryCode(context))) {
                cco.setValue(getBackendCountryCode(context));
            }
        } catch (Exception ex) { }
    }

    public static String getBackendCountryCode(Context context) {
        return context.getSharedPreferences("prefs", 0).getString("cC", null);
    }

    public static String getCountryCodeOverride(Context context) {
        return context.getSharedPreferences("prefs", 0).getString("ccUserOverride", null);
    }

    /**
     * Returns the user override, else the backend code, else null; empty strings count as absent,
     * e.g. an override of "" with cC "DE" returns "DE".
     */
    public static String getCountryCode(Context context) {
        String ccUserOverride = context.getSharedPreferences("prefs", 0).getString("ccUserOverride", null);
        if (TextUtils.isEmpty(ccUserOverride)) {
            if (TextUtils.isEmpty(getBackendCountryCode(context))) {
                ccUserOverride = null;
            } else {
                ccUserOverride = getBackendCountryCode(context);
            }
        }
        return ccUserOverride;
    }

    public static void setCountryCode(Context context, String cc) {
        // commit() writes synchronously, so the code is stored before the listener's grid check
        // runs.
        context.getSharedPreferences("prefs", 0).edit().putString("ccUserOverride", cc).commit();
    }

    public static String[] getCountryCodes(Context context) {
        return context.getResources().getStringArray(R.array.county_codes);
    }

    public static String[] getCountryNames(Context context) {
        return context.getResources().getStringArray(R.array.countries);
    }

    /**
     * Records a settings/country-select event with the code as its first parameter; forceActive is
     * passed through to the tracker.
     */
    public static void sendEvent(String countryCode, boolean forceActive, Context context) {
        BigQueryEvent.Builder bqEvent = new BigQueryEvent.Builder("settings", "country-select");
        bqEvent.setP1(countryCode);
        GridManager.getBigQueryTracker().addEvent(bqEvent.build(context), forceActive);
    }

}
