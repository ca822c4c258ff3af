/*
 * Applies age-gate data to AdMob requests and derives the device id that AdMob test mode needs.
 * Both methods are static and synchronized on the class.
 */
package com.ixtenix.ads.adapters;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.ads.AdRequest;
import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AdmobManager {

    /**
     * In IBA mode, forwards birth year and gender when the age gate allows it. Otherwise it marks
     * the request either with an under-age-of-consent extra or as child-directed.
     */
    static synchronized void setIBA(final Adapter adapter, AdRequest.Builder requestBuilder, final Bundle extras) {
        AgeGateInfo ageGateInfo = adapter.getAgeGateInfo();
        if (adapter.isIBAMode()) {

            if (ageGateInfo.canPassAge()) {
                int birthYear = ageGateInfo.getAgeGateYearOfBirth();
                if (birthYear > 0) {
                    // Turns a year into a date on 1 February of that year, for example 2005 into 1
                    // February 2005. A year of zero or less sends no birthday.
                    GregorianCalendar cal = new GregorianCalendar(ageGateInfo.getAgeGateYearOfBirth(), Calendar.FEBRUARY, 1);
                    requestBuilder.setBirthday(cal.getTime());
                }
            }

            if (ageGateInfo.canPassGender()) {
                int gender = ageGateInfo.getAgeGateUserGender().getValue();
                // Only gender values 0, 1 and 2 are forwarded; any other value leaves the gender
                // unset.
                if (gender == 0) {
                    requestBuilder.setGender(0);
                }
                if (gender == 1) {
                    requestBuilder.setGender(1);
                }
                if (gender == 2) {
                    requestBuilder.setGender(2);
                }
            }

        } else {
            // In GDPR countries the flag goes into the extras bundle; elsewhere the builder's
            // child-directed tag is used instead.
            if (ageGateInfo.isGdprCountry()) {
                extras.putBoolean("tag_for_under_age_of_consent", true);
            } else {
                requestBuilder.tagForChildDirectedTreatment(true);
            }
        }
    }

    /**
     * Returns a non-null argument unchanged. Otherwise it hashes ANDROID_ID, uppercases it with a
     * fixed locale, and returns null if any exception occurs.
     */
    static synchronized String getDeviceIdMd5(final Context context, String md5DeviceIdInHex) {
        if (md5DeviceIdInHex == null) {
            try {
                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                md5DeviceIdInHex = Util.getMd5(deviceId).toUpperCase(Locale.US);
            } catch (Exception ignored) {
            }
        }
        return md5DeviceIdInHex;
    }

}
