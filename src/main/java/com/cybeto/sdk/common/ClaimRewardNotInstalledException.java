/*
 * Subclass of ClaimRewardException, so a catch of the base type catches it too; its only
 * constructor takes the reward.
 */
package com.cybeto.sdk.common;

/**
 * The app that the reward comes from is not installed.
 */
public class ClaimRewardNotInstalledException extends ClaimRewardException {

    public ClaimRewardNotInstalledException(String message, Reward reward) {
        super(message, reward);
    }
}
