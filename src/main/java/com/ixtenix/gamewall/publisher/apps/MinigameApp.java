/*
 * Contract for a mini-game entry offering an icon, a name and a boolean start.
 */
package com.ixtenix.gamewall.publisher.apps;

import android.graphics.drawable.Drawable;

public interface MinigameApp {

    Drawable getIcon();

    String getName();

    boolean start();
}
