/*
 * Lists why an adapter was skipped or passed; each constant carries a short string label.
 */
package com.ixtenix.ads.selectors;

public enum AdapterSkipReason {

    DEBUG_FAIL("debug"),
    PASSED("passed"),
    PROVIDER_AGE_GATE_FAIL("specific-age-gate-limit"),
    CONSENT_FAILED("no-consent"),
    AGE_GATE_FAILED_IN_OTHER_APPS("failed-age-gate-other-app"),
    AGE_GATE_FAILED("age-gate-failed"),
    IBA_OPT_OUT_SETTINGS("iba-opt-out-settings"),
    IBA_OPT_OUT_PHONE("iba-opt-out-phone"),
    NO_PLACEMENT_FAIL("placement-missing");

    AdapterSkipReason(String value) {
        this.value = value;
    }

    private final String value;

    /**
     * Returns the label, so logging or concatenation emits e.g. "placement-missing" rather than
     * NO_PLACEMENT_FAIL.
     */
    @Override
    public String toString() {
        return value;
    }

}
