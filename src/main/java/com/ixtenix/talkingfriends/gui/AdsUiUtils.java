/*
 * Adds the production-facing ad-tracking preference to a category through the inherited
 * addPreferenceEntry, which shows it only for the required age-gate state.
 */
package com.ixtenix.talkingfriends.gui;

import android.preference.PreferenceActivity;

@SuppressWarnings("deprecation")
public class AdsUiUtils extends AdsDebugUiUtils {

    public static void addProductionPreferences(final PreferenceActivity preferenceActivity, final String categoryKey) {
        addPreferenceEntry(preferenceActivity, categoryKey, PreferenceEntry.AD_TRACKING);
    }
}
