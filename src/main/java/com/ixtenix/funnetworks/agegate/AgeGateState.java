/*
 * Names the age gate states that AgeGateInfo keeps as ints under the "ageGateResponse" shared
 * preference; getValue gives the int to save, and getAgeGateStateByValue turns a saved int back
 * into a state.
 */
package com.ixtenix.funnetworks.agegate;

public enum AgeGateState {
	AGE_GATE_NEVER_USED (0),
	AGE_GATE_PASSED (1),
	AGE_GATE_FAILED (2),
	AGE_GATE_CANCELLED (3),
	AGE_GATE_FORCE_SHOW(4),
	AGE_GATE_GRID_LIMIT_PENDING(5);
	
	/**
	 * This is the persisted number, so changing it would make states already saved on devices
	 * decode differently.
	 */
	private final int mValue;
	
	AgeGateState(int value) {
		this.mValue = value;
	}
	
	public int getValue() {
		return mValue;
	}
	
	/**
	 * Any int other than 0 to 4, negatives included, falls through to AGE_GATE_GRID_LIMIT_PENDING,
	 * so 9 reads as pending.
	 */
	public static AgeGateState getAgeGateStateByValue(int value) {
		return (value == 0) ? AgeGateState.AGE_GATE_NEVER_USED :
				(value == 1) ? AgeGateState.AGE_GATE_PASSED :
					(value == 2) ? AgeGateState.AGE_GATE_FAILED :
						(value == 3) ? AgeGateState.AGE_GATE_CANCELLED : 
							(value == 4) ? AgeGateState.AGE_GATE_FORCE_SHOW : AgeGateState.AGE_GATE_GRID_LIMIT_PENDING;
	}

	@Override
	public String toString() {
		String returnValue = "";

		switch (mValue) {
			case 0:
				returnValue = "Age Gate never used";
				break;

			case 1:
				returnValue = "Age Gate passed";
				break;

			case 2:
				returnValue = "Age Gate failed";
				break;

			case 3:
				returnValue = "Age Gate cancelled";
				break;

			case 4:
				returnValue = "Age Gate force show";
				break;

			case 5:
				returnValue = "Age Gate waiting for GRID age limit";
				break;

			default:
				returnValue = "Unknown state";
				break;
		}

		return returnValue;
	}
}
