/*
 * Two fixed cases, so any switch over this enum must cover both.
 */
package com.ixtenix.funnetworks.consent;

/**
 * Where the consent screen was opened from: the main menu or the settings.
 */
public enum ConsentFromSceneType {
    MAIN, SETTINGS
}
