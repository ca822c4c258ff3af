/*
 * Subclass of ClaimRewardException, so callers catching the base type also get it; its single
 * constructor takes the reward.
 */
package com.cybeto.sdk.common;

/**
 * The app that the reward comes from is rewarded through another reward strategy.
 */
public class ClaimRewardStrategyMismatchException extends ClaimRewardException {

    public ClaimRewardStrategyMismatchException(String message, Reward reward) {
        super(message, reward);
    }
}
