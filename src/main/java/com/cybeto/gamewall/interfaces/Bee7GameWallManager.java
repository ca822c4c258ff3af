/*
 * Declares the callbacks through which GameWallImpl reaches the host app: rewards to credit,
 * changes of availability and visibility, a reporting id, and a veto over closing.
 */
package com.cybeto.gamewall.interfaces;

import com.cybeto.sdk.common.Reward;

/**
 * The app's side of the game wall: told of rewards to give, of offers becoming available, of the
 * wall showing and closing, and of the reporting id.
 */
public interface Bee7GameWallManager {

    void onGiveReward(Reward reward);

    void onAvailableChange(boolean available);

    /**
     * GameWallImpl always passes isGameWall as true.
     */
    void onVisibleChange(boolean visible, boolean isGameWall);

    void onReportingId(String reportingId, long reportingIdTs);

    /**
     * Asked before the wall closes; false keeps it open.
     */
    boolean onGameWallWillClose();
}
