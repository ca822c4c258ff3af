/*
 * Wraps an icon, a display name and a Callable that launches a mini-game; start runs the Callable
 * and turns any failure into false.
 */
package com.ixtenix.gamewall.publisher.apps;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.ixtenix.funnetworks.util.Logger;

import java.net.URL;
import java.util.concurrent.Callable;

public class InstalledAppImpl implements InstalledApp {

    private Drawable icon;
    private String name;
    
    private Callable<Boolean> runMinigame;
    
    public InstalledAppImpl(Drawable icon, String name, Callable<Boolean> runMinigame) {
        this.icon = icon;
        this.name = name;
        this.runMinigame = runMinigame;
    }

    /**
     * Resolves icon and name from resource IDs at creation time, so an unknown ID makes Resources
     * throw before any instance exists.
     */
    public static InstalledApp create(Resources res, int iconRID, int nameRID, Callable<Boolean> runMinigame) {
        return new InstalledAppImpl(res.getDrawable(iconRID), res.getString(nameRID), runMinigame);
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean start() {
        try {
            // A Callable that returns null fails unboxing with NullPointerException, which the
            // catch below also turns into false.
            return runMinigame.call().booleanValue();
        } catch (Exception e) {
            Logger.error("Can't start minigame '" + name + "' because: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public URL getIconURL() {
        return null;
    }
}
