/*
 * Stand-in for Amazon GameCircle's pop-up places (a sign-in service, not rebuilt here).
 */
package com.amazon.ags.api.overlay;

public enum PopUpLocation {
    TOP_CENTER
}
