package com.cybeto.gamewall.interfaces;

/**
 * The game wall manager of the second version of the wall.
 */
public interface Bee7GameWallManagerV2 extends Bee7GameWallManager {
}
