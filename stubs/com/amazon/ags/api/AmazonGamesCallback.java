/*
 * Stand-in for Amazon GameCircle's service callback (a sign-in service, not rebuilt here).
 */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceNotReady(AmazonGamesStatus status);

    void onServiceReady(AmazonGamesClient amazonGamesClient);
}
