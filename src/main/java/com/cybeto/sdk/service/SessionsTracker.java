/*
 * Only a constant holder; the private constructor keeps it from being instantiated.
 */
package com.cybeto.sdk.service;

/**
 * Sessions tracking of the rewarding service. Rewards that the SDK itself grants (re-engagement,
 * silent connect) name DUMMY_APP as their source app.
 */
public final class SessionsTracker {

    public static final String DUMMY_APP = "com.cybeto.sdk.dummy";

    private SessionsTracker() {
    }
}
