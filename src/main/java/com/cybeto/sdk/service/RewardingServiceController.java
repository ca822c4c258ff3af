/*
 * Operations to pause, resume, signal session start and update identifiers.
 */
package com.cybeto.sdk.service;

public interface RewardingServiceController {

    void resumeService();

    void pauseService();

    void sessionStarted();

    void updateData(String deviceId, String userToken);
}
