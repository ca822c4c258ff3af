package com.cybeto.sdk.publisher.appoffer;

import com.cybeto.sdk.common.NonObfuscatable;

public interface AppOfferV2 extends AppOffer, NonObfuscatable {
	enum FlagType { NEW, HOT }
	enum IconEffectType { WOBBLE }

	/**
	 * @return priority
	 */
	public int getOrPriority();

	public void setOrPriority(int priority);

	public FlagType getFlag();

	public IconEffectType getIconEffect();

	public boolean isHidden();

	/**
	 * Takes the current time in milliseconds from the caller so validity checks can be repeated
	 * against a fixed clock.
	 */
	public boolean isValid(long currentTimeMillis);

	/**
	 * Initializes state from newState if it's different than current state.
	 * @param newState
	 * @return true if state was changed from currentState.
	 */
	public boolean update(State newState);
}
