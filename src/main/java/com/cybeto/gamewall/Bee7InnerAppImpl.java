/*
 * Lets a minigame built into the game appear on the wall as an offer. It passes the icon, the name
 * and the Callable that runs the game straight to MinigameAppImpl.
 */
package com.cybeto.gamewall;

import android.graphics.drawable.Drawable;

import com.ixtenix.gamewall.publisher.apps.MinigameAppImpl;

import java.util.concurrent.Callable;

/**
 * An app inside the game (a minigame) offered on the game wall beside other apps' offers: the
 * game's MinigameAppImpl under the wall's name.
 */
public class Bee7InnerAppImpl extends MinigameAppImpl {

    public Bee7InnerAppImpl(Drawable icon, String name, Callable<Boolean> runMinigame) {
        super(icon, name, runMinigame);
    }
}
