/*
 * Checked exception that claimReward throws when the advertiser is disabled, a session is running
 * or no points are left; only the last case carries the reward.
 */
package com.cybeto.sdk.common;

/**
 * A reward could not be claimed; carries the reward asked for, when known.
 */
public class ClaimRewardException extends Exception {

    private final Reward reward;

    public ClaimRewardException(String message) {
        this(message, null);
    }

    public ClaimRewardException(String message, Reward reward) {
        super(message);
        this.reward = reward;
    }

    public Reward getReward() {
        return reward;
    }
}
