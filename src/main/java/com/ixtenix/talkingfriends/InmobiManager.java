/*
 * Initializes the InMobi SDK on the first call and, at most once per process, passes the user's
 * age and gender to it. Age and gender are only sent when the user is over 13, over-13 ad
 * positions are allowed, and AgeGenderCheckHelper finds the matching field in the stored response.
 * The age comes from the age-gate year of birth and is then mapped onto InMobi's age groups.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;

import com.inmobi.sdk.InMobiSdk;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.util.Calendar;

public class InmobiManager {

    private static final String TAG = "InmobiManager";

    /**
     * Counts init calls; only the call that finds it at 0 or below initializes the SDK.
     */
    private static int nInMobiInit = 0;
    private static boolean hasBeenInMobiAgeAndGenderSet = false;

    public static void initInMobi(boolean isDebug, Activity activity) {
        Util.ensureUiThread();
        // Post-increment: the first call sees 0 and initializes, and later calls see 1 or more and
        // skip.
        if (nInMobiInit++ <= 0) {
            InMobiSdk.setLogLevel(isDebug ? InMobiSdk.LogLevel.DEBUG : InMobiSdk.LogLevel.NONE);
            InMobiSdk.init(activity, "YOUR_INMOBI_ACCOUNT_ID");

            Logger.debug(TAG, "Inmobi version sdk: " + InMobiSdk.getVersion());
        }
    }

    public static synchronized void setInMobiAgeAndGenderMaybe(boolean bOver13, AdManager adManager)
    {
        if (!hasBeenInMobiAgeAndGenderSet)
        {
            // Set before any check, so a call with bOver13 false also uses up the single attempt
            // and later calls do nothing.
            hasBeenInMobiAgeAndGenderSet = true;

            boolean bAgeAllowed = false, bGenderAllowed = false;
            if (bOver13 && AdManager.canUseOver13AdPositions()) {
                bAgeAllowed = AgeGenderCheckHelper.canPassAge(AdManager.getAdManagerCallback().getActivity());
                bGenderAllowed = AgeGenderCheckHelper.canPassGender(AdManager.getAdManagerCallback().getActivity());
            }

            if (bAgeAllowed) {
                int iAge = adManager.getAgeGateYearOfBirth();
                // A year of 0 or less means no year of birth was given, so neither age nor age
                // group is sent.
                if (iAge > 0) {
                    Calendar calendar = Calendar.getInstance();
                    int iYear = calendar.get(Calendar.YEAR);
                    // Current year minus year of birth, ignoring month and day; e.g. a difference
                    // of 17 is sent as age 17 with BELOW_18.
                    iAge = iYear - iAge;
                    InMobiSdk.setAge(iAge);

                    if (18 > iAge) {
                        InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BELOW_18);
                    }
                    if (18 <= iAge && iAge <= 24) {
                        InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BETWEEN_18_AND_24);
                    }
                    if (25 <= iAge && iAge <= 29) {
                        InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BETWEEN_25_AND_29);
                    }
                    if (30 <= iAge && iAge <= 34) {
                        InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BETWEEN_30_AND_34);
                    }
                    if (35 <= iAge && iAge <= 44) {
                        InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BETWEEN_35_AND_44);
                    }
                    if (45 <= iAge && iAge <= 54) {
                        InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BETWEEN_45_AND_54);
                    }
                    // At exactly 65 both this and the next check match, and the later call leaves
                    // ABOVE_65.
                    if (55 <= iAge && iAge <= 65) {
                        InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BETWEEN_55_AND_65);
                    }
                    if (iAge >= 65) {
                        InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.ABOVE_65);
                    }
                }
            }

            if (bGenderAllowed) {
                // Codes 1 and 2 map to male and female; any other value sends no gender.
                int i_gender = AdManager.getAgeGateUserGender(adManager.getActivity());

                if (i_gender == 1)
                    InMobiSdk.setGender(InMobiSdk.Gender.MALE);

                if (i_gender == 2)
                    InMobiSdk.setGender(InMobiSdk.Gender.FEMALE);
            }
        }
    }
}
