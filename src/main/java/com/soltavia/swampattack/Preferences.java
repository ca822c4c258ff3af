/*
 * Builds the settings screen from a preferences XML resource and adds ad-provider and ad-tracking
 * entries with one of two helper libraries, chosen by a compile-time flag. It sets the dev-backend
 * checkbox from whether a marker file exists, and appends build and purchase details to the debug
 * entry's summary. While the activity is resumed it listens for shared-preference changes and
 * shows the chosen entry of any changed list as that list's summary.
 */
package com.soltavia.swampattack;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.soltavia.swampattack.ads.SAAdManager;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.movingeye.swampattack.R;
import com.ixtenix.talkingfriends.gui.AdsDebugUiUtils;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public static final int RC_ACTIVITY = 2010;
	private static final String TAG = Preferences.class.getName();
	static final String KEY_PURCHASE = "isPurchase";
	
	private boolean mIsPurchased;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The caller passes the purchase state as an intent extra; without the extra it reads as
		// false.
		mIsPurchased = getIntent().getBooleanExtra(KEY_PURCHASE, false);
		
		addPreferencesFromResource(R.xml.preferences);

		// The flag picks the helper: either one adds banner, interstitial and
		// rewarded-interstitial provider lists under "development_category", the second one also
		// adds a VAST list, and both add an ad-tracking entry under "settings_category".
		if (SAAdManager.USE_O7_ADS_LIBRARY) {
			AdsPreferenceUtil.setupProviderPreferenceList(this,
					"development_category", AdsPreferenceUtil.ProvidersList.BANNERS,
					AdsPreferenceUtil.ProvidersList.INTERSTITIALS,
					AdsPreferenceUtil.ProvidersList.REWARDED_INTERSTITIALS);
			AdsPreferenceUtil.addPreferenceEntry(Preferences.this, "settings_category",
					AdsPreferenceUtil.PreferenceEntry.AD_TRACKING);
		} else {
			AdsDebugUiUtils.setupProviderPreferenceList(this,
					"development_category", AdsDebugUiUtils.ProvidersList.BANNERS,
					AdsDebugUiUtils.ProvidersList.INTERSTITIALS,
					AdsDebugUiUtils.ProvidersList.REWARDED_INTERSTITIALS, AdsDebugUiUtils.ProvidersList.VAST);
			AdsDebugUiUtils.addPreferenceEntry(Preferences.this, "settings_category",
					AdsDebugUiUtils.PreferenceEntry.AD_TRACKING);
		}
		
		// findPreference returns null when the XML has no such key, so each lookup is checked
		// before use.
		CheckBoxPreference devCheckbox = (CheckBoxPreference) findPreference("devBackend");
		if (devCheckbox != null) {
			devCheckbox.setChecked(FunNetworks.getDevBackendMarker().exists());
		}
		
		Preference debugPreference = findPreference("debugInfo");
		if (debugPreference != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Build type: ");
			sb.append("rc");
			sb.append('\n');
			sb.append("Is AdManager being used: ");
			sb.append("true");
			sb.append('\n');
			// The summary already set in the XML is kept after the two fixed lines, and the
			// purchase flag follows it.
			sb.append(debugPreference.getSummary());
			sb.append("is Purchase: ");
			sb.append(mIsPurchased);
			
			debugPreference.setSummary(sb.toString());
		}
	}
	
	/** While the screen shows, a choice shows as its list's summary. */
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		// Unregisters before super.onPause, mirroring the registration in onResume, so no change
		// callbacks arrive while paused.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = findPreference(key);
		// A key not on this screen gives null, which fails instanceof; non-list preferences keep
		// their summary.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}

}
