package com.ixtenix.funnetworks.consent;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unique representation of Consent Provider (ad network names, AppsFlyer, ..).
 */
public class ConsentProvider {
    /**
     * Holds one provider's consent state; id and display name come from the grid, and the
     * remaining fields are filled from stored state.
     */
    private static final String TAG = ConsentProvider.class.getSimpleName();

    private String id;
    private String displayName;
    private boolean consentProvided = false;
    private boolean alreadyShown = false;
    /**
     * -1 until consent is recorded; expiry and base-time checks only read it once the provider has
     * been shown.
     */
    private long consentTimestamp = -1;

    // Constructor for Jackson (de)serialization
    @SuppressWarnings("UnusedDeclaration")
    ConsentProvider() {
    }
    
    public ConsentProvider(String id, String displayName, boolean consentProvided, boolean alreadyShown, long consentTimestamp) {
        this.id = id;
        this.displayName = displayName;
        this.consentProvided = consentProvided;
        this.alreadyShown = alreadyShown;
        this.consentTimestamp = consentTimestamp;
    }

    // Actual constructor used in program
    ConsentProvider(JSONObject gridData) throws JSONException {
        id = gridData.getString(ConsentGrid.AD_NETWORK_ID_TAG);
        displayName = gridData.getString(ConsentGrid.AD_NETWORK_NAME_TAG);
    }

    // --- Getters and setters ---
    
    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean getConsentProvided() {
        return consentProvided;
    }

    public long getConsentTimestamp() {
        return consentTimestamp;
    }

    public void setConsentProvided(boolean consentProvided) {
        this.consentProvided = consentProvided;
    }

    public void setConsentTimestamp(long consentTimestamp) {
        this.consentTimestamp = consentTimestamp;
    }

    public boolean hasConsentBeenShownBefore() {
        return alreadyShown;
    }

    public void setShown(boolean alreadyShown) {
        this.alreadyShown = alreadyShown;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConsentProvider that = (ConsentProvider) o;

        if (consentProvided != that.consentProvided) return false;
        if (alreadyShown != that.alreadyShown) return false;
        if (consentTimestamp != that.consentTimestamp) return false;
        // Throws NullPointerException when id or display name is null, as on an instance made
        // through the no-argument constructor and never filled.
        if (!id.equals(that.id)) return false;
        return displayName.equals(that.displayName);
    }

    @Override
    public String toString() {
        return "ConsentProvider{" +
                "id='" + id + '\'' +
                ", displayName='" + displayName + '\'' +
                ", consentProvided=" + consentProvided +
                ", alreadyShown=" + alreadyShown +
                ", consentTimestamp=" + consentTimestamp +
                '}';
    }

    // --- Validation helpers ---

    /**
     * Checks if provided consent has expired by using verified current time.
     *
     * @param validPeriod period in milliseconds for which the consent is valid
     * @param context context used to read verified time
     * @return true if consent is expired, false otherwise
     */
    public boolean isExpired(long validPeriod, Context context) {
        // A provider never shown is never expired, so its state is judged by the not-shown check
        // instead.
        boolean expired = false;
        if (hasConsentBeenShownBefore()) {
            long timeNow = Util.getVerifiedCurrentTimestamp(context);
            // Expired strictly after timestamp + period. Example: timestamp 1,000, period 500 is
            // still valid at time 1,500 and expired at 1,501.
            expired = getConsentTimestamp() + validPeriod < timeNow;
            if (expired) {
                Logger.debug(TAG,  "'"+getId()+"' expired. CurrentTime: "+timeNow+" consentTime: "+getConsentTimestamp()+" validPeriod: "+validPeriod);
            }
        }
        return expired;
    }

    /**
     * Checks that the consent timestamp is not before consentBaseTime.
     *
     * @param consentBaseTime earliest timestamp a consent may have to be valid
     * @return true if consent is valid, false otherwise
     */
    public boolean isConsentTimeValid(long consentBaseTime) {
        // Never-shown providers count as valid here too; only shown consents are compared to the
        // base time.
        boolean valid = true;
        if (hasConsentBeenShownBefore()) {
            // Equal to the base time is still valid.
            valid = getConsentTimestamp() >= consentBaseTime;
            Logger.debug(TAG, "'"+ getId() +"' consent time is " + (valid?"'valid'":"'invalid'"));
        }
        return valid;
    }

    /**
     * Complex check if consent is valid and returns true if objects consent is valid.
     *
     * @param validPeriod period in milliseconds for which the consent is valid
     * @param consentBaseTime earliest timestamp a consent may have to be valid
     * @param context context used to read verified time
     * @return true if valid, false otherwise
     */
    public boolean isConsentValid(long validPeriod, long consentBaseTime, Context context) {
        // The base-time check runs first, so the verified clock is only read when that check
        // passes.
        return isConsentTimeValid(consentBaseTime) && !isExpired(validPeriod, context);
    }

    /**
     * Complex boolean check that will indicate whether this has user provided consent for this Consent Provider AND
     * if that consent is valid (not before base time, not expired).
     *
     * @param validPeriod period in milliseconds for which the consent is valid
     * @param consentBaseTime earliest timestamp a consent may have to be valid
     * @param context context used to read verified time
     * @return true if user has consent for this ad provider, false otherwise
     */
    public boolean hasValidConsent(long validPeriod, long consentBaseTime, Context context) {
        // Consent must be granted and also within the validity window; a granted but expired
        // consent returns false.
        return getConsentProvided() && isConsentValid(validPeriod, consentBaseTime, context);
    }
}
