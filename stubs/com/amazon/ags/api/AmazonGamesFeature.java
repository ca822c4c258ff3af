/*
 * Stand-in for Amazon GameCircle's features (a sign-in service, not rebuilt here).
 */
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Achievements
}
