/*
 * Contract for a launchable app entry exposing icon, icon URL, name and start.
 */
package com.ixtenix.gamewall.publisher.apps;

import android.graphics.drawable.Drawable;

import java.net.URL;

public interface InstalledApp {
    Drawable getIcon();
    URL getIconURL();

    String getName();

    boolean start();
}
