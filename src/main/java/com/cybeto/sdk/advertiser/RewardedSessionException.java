/*
 * Checked exception that startOrResumeRewardedSession and endRewardedSession throw while no
 * session has been loaded yet.
 */
package com.cybeto.sdk.advertiser;

/**
 * A rewarded session was asked to do what its state doesn't allow (end one never started, start
 * one before the advertiser has).
 */
public class RewardedSessionException extends Exception {

    public RewardedSessionException(String message) {
        super(message);
    }
}
