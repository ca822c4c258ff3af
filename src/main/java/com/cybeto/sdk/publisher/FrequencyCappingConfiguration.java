/*
 * Parses frequency capping settings from a JSON object into enabled and reset flags, a list of
 * offer types and a position limit, none of which change after construction. Slot names map
 * AD_UNIT to REGULAR and PROMO_UNIT to CROSS_PROMO. A null object leaves both flags false, the
 * plan null and the limit 0.
 */
package com.cybeto.sdk.publisher;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frequency capping settings parsed from a JSON configuration, including the
 * slot plan of offer types.
 */

public class FrequencyCappingConfiguration implements NonObfuscatable {

	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_RESET = "reset";
	private static final String KEY_SLOT_PLAN = "slotPlan";
	private static final String KEY_MAX_POSITIONS = "maxPositions";


	/**
	 * Values held by the slot plan; EXTERNAL is never produced by this parser.
	 */
	public static enum OfferType implements NonObfuscatable {
		REGULAR, CROSS_PROMO, EXTERNAL
	}
	
	public static enum SlotType {
		AD_UNIT, PROMO_UNIT, AD_UNIT_EXTERNAL
	}

	private boolean enabled;
	private boolean reset;
	private List<OfferType> slotPlan;
	private int maxPositions;

	/**
	 * Given an object, the plan is an empty list rather than null even without slotPlan, and
	 * maxPositions defaults to 15. Example: ["AD_UNIT","X","PROMO_UNIT"] gives [REGULAR,
	 * CROSS_PROMO], with X logged and skipped.
	 */
	public FrequencyCappingConfiguration(JSONObject configJ) {
		if (configJ != null) {
			enabled = configJ.optBoolean(KEY_ENABLED, false);
			reset = configJ.optBoolean(KEY_RESET, false);
			slotPlan = new ArrayList<OfferType>(5);
			if (configJ.has(KEY_SLOT_PLAN)) {
				try {
					JSONArray slotPlanJ = configJ.getJSONArray(KEY_SLOT_PLAN);
					for (int i = 0, len = slotPlanJ.length(); i < len; i++) {
						// valueOf throws IllegalArgumentException on an unknown name; such slots
						// are skipped. AD_UNIT_EXTERNAL is accepted but adds nothing to
						// the plan.
						SlotType slot;
						try {
							slot = SlotType.valueOf(slotPlanJ.getString(i));
						} catch (IllegalArgumentException e) {
							Logger.error("FrequencyCappingConfiguration", e, "Unknown slot type in slot plan");
							continue;
						}
						if (slot.equals(SlotType.AD_UNIT)) {
							slotPlan.add(OfferType.REGULAR);
						} else if (slot.equals(SlotType.PROMO_UNIT)) {
							slotPlan.add(OfferType.CROSS_PROMO);
						}
					}
				} catch (JSONException e) {
					// A slotPlan value that is not an array, or an unreadable element, stops
					// parsing; slots already added are kept.
					Logger.error("FrequencyCappingConfiguration", e, "Failed to parse slot plan");
				}
			}
			maxPositions = configJ.optInt(KEY_MAX_POSITIONS, 15);
		} else {
			enabled = false;
			reset = false;
			slotPlan = null;
			maxPositions = 0;
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isReset() {
		return reset;
	}

	/**
	 * Returns the internal list itself, so changes by callers change this configuration; null when
	 * built from a null object.
	 */
	public List<OfferType> getSlotPlan() {
		return slotPlan;
	}

	public int getMaxPositions() {
		return maxPositions;
	}

	@Override
	public String toString() {
		return "FrequencyCappingConfiguration [enabled=" + enabled + ", reset=" + reset + ", slotPlan=" + slotPlan
				+ ", maxPositions=" + maxPositions + "]";
	}
}
