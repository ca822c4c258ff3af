/*
 * Turns a grid JSON object into consent settings: whether consent is required, the earliest
 * accepted consent time, how long a consent stays valid, and the ad networks that need consent.
 * Only the consent-required key is mandatory; a missing key makes getBoolean throw a JSONException
 * out of the constructor. Other missing keys are logged and their field defaults are kept. Two
 * further constructors build grids directly, and equals compares only the required flag and the
 * provider list.
 */
package com.ixtenix.funnetworks.consent;

import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This represents the Consent specific data received in the grid.
 */
class ConsentGrid {
    static final String AD_NETWORK_ID_TAG = "aN";
    static final String AD_NETWORK_NAME_TAG = "cPN";
    /**
     * 1000L makes the product long: 86,400,000 ms per day times 364 is 31,449,600,000 ms, which
     * would not fit in an int.
     */
    private static final long DEFAULT_VALID_PERIOD = 1000L * 60 * 60 * 24 * 364;

    private static final String TAG = ConsentGrid.class.getSimpleName();
    private static final String CONSENT_REQUIRED_TAG = "cR";
    private static final String CONSENT_FOR_AD_NETWORKS_TAG = "cFANs";
    private static final String CONSENT_VALID_PERIOD_TAG = "cVIDs";
    private static final String FULL_CONSENT_BASE_DATE_TAG = "fCBD";

    private boolean consentRequired = false;
    private List<ConsentProvider> consentForAdNetworks = new ArrayList<>();
    /**
     * -1 marks that no base time was supplied; both non-JSON constructors leave it at this value.
     */
    private long consentBaseTime = -1;
    private long consentValidPeriod = DEFAULT_VALID_PERIOD;

    ConsentGrid(JSONObject gridData) throws JSONException {
        // Grab relevant data from JSONObject
        consentRequired = gridData.getBoolean(CONSENT_REQUIRED_TAG);

        if (gridData.has(FULL_CONSENT_BASE_DATE_TAG)) {
            consentBaseTime = gridData.getLong(FULL_CONSENT_BASE_DATE_TAG);
        } else {
            Logger.error(TAG, "Grid data has no 'consentBaseTime ('"+FULL_CONSENT_BASE_DATE_TAG+"')' tag");
        }

        if (gridData.has(CONSENT_VALID_PERIOD_TAG)) {
            // The grid gives days. For example, 30 days gives 30 * 24 * 3600 = 2,592,000, and the
            // final 1000L multiply gives 2,592,000,000 ms.
            consentValidPeriod = gridData.getInt(CONSENT_VALID_PERIOD_TAG) * 24 * 3600 * 1000L; // Make milliseconds from days
        } else {
            Logger.error(TAG, "Grid data has no 'consentValidPeriod ('"+CONSENT_VALID_PERIOD_TAG+"')' tag");
        }

        if (gridData.has(CONSENT_FOR_AD_NETWORKS_TAG)) {
            JSONArray adProvidersJSONArray = gridData.getJSONArray(CONSENT_FOR_AD_NETWORKS_TAG);
            List<ConsentProvider> providerList = new ArrayList<>();
            if (adProvidersJSONArray != null) {
                for (int i = 0; i < adProvidersJSONArray.length(); i++) {
                    try {
                        // A malformed entry is logged and skipped: a non-object element, or one
                        // missing the id or name key. The remaining providers keep their array
                        // order.
                        providerList.add(new ConsentProvider(adProvidersJSONArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        Logger.warning(TAG, "Unable to get json object idx: "+i+" in "+adProvidersJSONArray, e);
                    }
                }
            } else {
                Logger.error(TAG, "No ad provider list in grid: "+gridData.toString());
            }
            // The default list is replaced only when the key is present; an empty array yields an
            // empty list.
            consentForAdNetworks = providerList;
        } else {
            Logger.error(TAG, "Grid data has no 'consentForAdNetworks ('"+CONSENT_FOR_AD_NETWORKS_TAG+"')' tag");
        }
    }

    ConsentGrid(boolean consentRequired, List<ConsentProvider> consentForAdNetworks, long consentValidPeriod) {
        this.consentRequired = consentRequired;
        this.consentForAdNetworks = consentForAdNetworks;
        this.consentValidPeriod = consentValidPeriod;
    }

    ConsentGrid() {
        this(false, new ArrayList<ConsentProvider>(), DEFAULT_VALID_PERIOD);
    }

    // --- Getters and setters ---

    public boolean isConsentRequired() {
        return consentRequired;
    }

    public List<ConsentProvider> getConsentForAdNetworks() {
        return consentForAdNetworks;
    }

    public long getConsentValidPeriod() {
        return consentValidPeriod;
    }

    public void setConsentValidPeriod(long consentValidPeriod) {
        this.consentValidPeriod = consentValidPeriod;
    }

    public long getConsentBaseTime() {
        return consentBaseTime;
    }

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConsentGrid that = (ConsentGrid) o;

        // Valid period and base time are not compared, so grids differing only in those are equal.
        if (consentRequired != that.consentRequired) return false;
        // Element-wise list comparison through ConsentProvider.equals, so stored consent state and
        // timestamps also matter.
        if (!consentForAdNetworks.equals(that.consentForAdNetworks)) return false;

        return true;
    }
}
