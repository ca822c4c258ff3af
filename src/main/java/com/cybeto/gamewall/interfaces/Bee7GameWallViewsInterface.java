package com.cybeto.gamewall.interfaces;

/**
 * Lets the app hand the game wall views of its own.
 */
public interface Bee7GameWallViewsInterface {
}
