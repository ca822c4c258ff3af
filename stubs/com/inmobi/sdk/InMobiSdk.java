// Stand-in for the InMobi SDK (an ad service, not rebuilt here): only the members the project
// calls. Settings are only kept.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public final class InMobiSdk {

    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    public enum LogLevel { NONE, ERROR, DEBUG }

    public enum Gender { FEMALE, MALE }

    public enum AgeGroup {
        BELOW_18, BETWEEN_18_AND_24, BETWEEN_25_AND_29, BETWEEN_30_AND_34, BETWEEN_35_AND_44,
        BETWEEN_45_AND_54, BETWEEN_55_AND_65, ABOVE_65
    }

    private static JSONObject consent;

    /**
     * Does nothing in this stub, unlike the SDK, which initialises itself for the account.
     */
    public static void init(Context context, String accountId) {
    }

    public static void init(Context context, String accountId, JSONObject consentObject) {
        consent = consentObject;
    }

    public static void updateGDPRConsent(JSONObject consentObject) {
        consent = consentObject;
    }

    /**
     * A fixed text in this stub, not the SDK's version.
     */
    public static String getVersion() {
        return "stand-in";
    }

    public static void setLogLevel(LogLevel logLevel) {
    }

    public static void setAge(int age) {
    }

    public static void setAgeGroup(AgeGroup ageGroup) {
    }

    public static void setGender(Gender gender) {
    }
}
