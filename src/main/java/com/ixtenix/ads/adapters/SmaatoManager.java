/*
 * Lists the provider variants and prepares the SDK's user settings and the IAB consent preferences
 * before a banner request. setIBA first resets age and gender. Only in IBA mode does it add age,
 * gender and a consent string, the string only for GDPR countries. It sets COPPA to the inverse of
 * IBA mode, then writes the GDPR flag and consent string to the default shared preferences.
 */
package com.ixtenix.ads.adapters;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.smaato.soma.internal.requests.settings.UserSettings;

import java.util.Calendar;

public enum SmaatoManager {
    /** The variants of the Smaato providers. */
    SMAATO, SMAATO_13PLUS, SMAATO_2ND;

    protected static void setIBA(final Adapter adapter, final UserSettings userSettings) {

        // Stays null outside IBA mode or outside GDPR countries; putString with null removes the
        // key from preferences.
        String consentString = null;
        // Reset first so age and gender from an earlier call do not carry over when IBA is off or
        // the age gate withholds them.
        userSettings.setAge(0);
        userSettings.setUserGender(UserSettings.Gender.UNSET);
        if (adapter.isIBAMode()) {
            AgeGateInfo ageGateInfo = adapter.getAgeGateInfo();
            if (ageGateInfo.isGdprCountry()) {
                consentString = CONSENT_STRING;
            }
            setAgeAndSex(adapter, userSettings);
        }
        setCoppa(adapter, userSettings);
        addGdprToPreferences(adapter, consentString);
    }

    private static void addGdprToPreferences(final Adapter adapter, final String consentString) {
        // Stored as the string "1" for a GDPR country and "0" otherwise.
        String subjectToGDPR = String.valueOf(adapter.getAgeGateInfo().isGdprCountry() ? 1 : 0);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(adapter.getApplicationContext());
        SharedPreferences.Editor prefsEditor = defaultSharedPreferences.edit();
        prefsEditor.putString(IAB_CONSENT_SUBJECT_TO_GDPR, subjectToGDPR);
        prefsEditor.putString(IAB_CONSENT_CONSENT_STRING, consentString);
        // commit writes synchronously, so the values are stored before the request starts.
        prefsEditor.commit();
        adapter.getLogger().debug(IAB_CONSENT_SUBJECT_TO_GDPR + ": " + subjectToGDPR);
        adapter.getLogger().debug(IAB_CONSENT_CONSENT_STRING + ": " + consentString);
    }

    private static void setCoppa(final Adapter adapter, final UserSettings userSettings) {
        // COPPA is flagged whenever IBA mode is off.
        userSettings.setCOPPA(!adapter.isIBAMode());
    }

    private static void setAgeAndSex(final Adapter adapter, final UserSettings userSettings) {
        AgeGateInfo ageGateInfo = adapter.getAgeGateInfo();
        if (ageGateInfo.canPassAge()) {
            int year = ageGateInfo.getAgeGateYearOfBirth();
            // A year of zero or below counts as unknown and leaves the age at 0; otherwise the age
            // is the current calendar year minus the birth year.
            if (year > 0) {
                int age = Calendar.getInstance().get(Calendar.YEAR) - year;
                userSettings.setAge(age);
            }

            if (ageGateInfo.canPassGender()) {
                int gender = ageGateInfo.getAgeGateUserGender().getValue();
                // Value 1 maps to male and 2 to female; any other value leaves the gender UNSET.
                if (gender == 1) {
                    userSettings.setUserGender(UserSettings.Gender.MALE);
                } else if (gender == 2) {
                    userSettings.setUserGender(UserSettings.Gender.FEMALE);
                }
            }
        }
    }

    /**
     * Preference key names under which the GDPR flag and consent string are stored.
     */
    private static final String IAB_CONSENT_SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR";
    private static final String IAB_CONSENT_CONSENT_STRING = "IABConsent_ConsentString";
    private static final String CONSENT_STRING = "BON5pkYON5rkaABABAENAQ_AAAAIqABACkA";
}
