package com.ixtenix.ads.adapters;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Shared request targeting for PublisherAdRequest builders. It mirrors the AdMob setIBA call
 * shape.
 */
public class AdxManager {
    static synchronized void setIBA(Adapter adapter, PublisherAdRequest.Builder builder, Bundle data) {
        AgeGateInfo ageGate = adapter.getAgeGateInfo();
        // Targeting by birthday and gender is applied only in IBA mode. Otherwise the request is
        // marked as protected.
        if (adapter.isIBAMode()) {
            if (ageGate.canPassAge()){
                int year = ageGate.getAgeGateYearOfBirth();
                // A year of zero or less means no year is known, so no birthday is set.
                if (year > 0){
                    // only the year of birth is known, day and month are fixed
                    builder.setBirthday(new GregorianCalendar(ageGate.getAgeGateYearOfBirth(), Calendar.FEBRUARY, 1).getTime());
                }
            }

            if (ageGate.canPassGender()){
                int gender = ageGate.getAgeGateUserGender().getValue();

                // Gender values other than 0, 1 and 2 leave the gender unset.
                if (gender == 1) {
                    builder.setGender(PublisherAdRequest.GENDER_MALE);
                }
                if (gender == 2) {
                    builder.setGender(PublisherAdRequest.GENDER_FEMALE);
                }
                if (gender == 0) {
                    builder.setGender(PublisherAdRequest.GENDER_UNKNOWN);
                }
            }
        } else {

            //non-personalized / child-directed
            if(ageGate.isGdprCountry()) {
                data.putBoolean("tag_for_under_age_of_consent", true);
            } else {
                builder.tagForChildDirectedTreatment(true);
            }
        }
    }

    /**
     * A non-null id is returned unchanged. Otherwise the result is the uppercase MD5 of
     * ANDROID_ID, or null if hashing throws. The argument is a local copy, so nothing is stored.
     */
    static synchronized String getDeviceIdMd5(Context context, String testDeviceId) {
        if (testDeviceId == null) {
            try {
                String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
                testDeviceId = Util.getMd5(android_id).toUpperCase(Locale.US);
            } catch (Exception e) {}
        }
        return testDeviceId;
    }
}
