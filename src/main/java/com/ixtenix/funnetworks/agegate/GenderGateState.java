/*
 * Names the user's gender choice; AgeGateInfo saves getValue under "ageGateGender", removes that
 * key for GENDER_GATE_UNDEFINED, and reads it back through getGenderGateStateByValue.
 */
package com.ixtenix.funnetworks.agegate;

public enum GenderGateState {
	GENDER_GATE_UNDEFINED (0),
	GENDER_GATE_MALE (1),
	GENDER_GATE_FEMALE (2);
	
	private final int mValue;
	
	GenderGateState(int value) {
		this.mValue = value;
	}
	
	public int getValue() {
		return mValue;
	}
	
	/**
	 * Out-of-range ints such as 7 map to GENDER_GATE_UNDEFINED, so setUserGender(7) clears any
	 * stored gender.
	 */
	public static GenderGateState getGenderGateStateByValue(int value) {
		return (value == 0) ? GenderGateState.GENDER_GATE_UNDEFINED :
			(value == 1) ? GenderGateState.GENDER_GATE_MALE :
				(value == 2) ? GenderGateState.GENDER_GATE_FEMALE :
					GenderGateState.GENDER_GATE_UNDEFINED;
	}
	
	@Override
	public String toString() {
		String returnValue = "";
		
		switch (mValue) {
		case 0:
			returnValue = "Undefined";
			break;
			
		case 1:
			returnValue = "Male";
			break;
			
		case 2:
			returnValue = "Female";
			break;
		default:
			returnValue = "Undefined";
		}
		
		return returnValue;
	}
}
