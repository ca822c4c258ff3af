/*
 * Gives each reason an adapter or tracking check can report a short string code that toString
 * returns; AgeGateInfo.canTrackAppsFlyer returns one of these.
 */
package com.ixtenix.funnetworks.agegate;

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

	private final String value;

	private AdapterSkipReason(String value) {
		this.value = value;
	}

	/**
	 * Returns the code rather than the constant name, e.g. "no-consent" for CONSENT_FAILED.
	 */
	@Override
	public String toString() {
		return value;
	}
}
