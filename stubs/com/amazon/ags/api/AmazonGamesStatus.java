/*
 * Stand-in for Amazon GameCircle's service states (a sign-in service, not rebuilt here).
 */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    INITIALIZING,
    CANNOT_INITIALIZE,
    NOT_AUTHENTICATED,
    NOT_AUTHORIZED
}
