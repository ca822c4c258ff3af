/*
 * Declares the advertiser side of the SDK: setup with context, API key and an enable listener, a
 * start that reports whether it is enabled, lifecycle calls, and rewarded sessions whose points
 * build the accumulated reward that claimReward sends to the publisher app.
 */
package com.cybeto.sdk.advertiser;

import android.content.Context;

import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.ixtenix.talkingfriends.task.TaskFeedback;

/**
 * The advertiser side of the SDK: the game earns points in rewarded sessions and the player claims
 * them, as the publisher app's virtual currency, in the publisher app the game was installed from.
 */
public interface Advertiser {

    void setContext(Context context);

    void setApiKey(String apiKey);

    void setOnEnableChangeListener(OnEnableChangeListener listener);

    /**
     * Loads the stored state and fetches the configuration; finishes with whether it is enabled.
     */
    void start(TaskFeedback<Boolean> feedback);

    void resume();

    void pause();

    void stop();

    boolean isEnabled();

    /**
     * A rewarded session is started or resumed, may be paused, and ends with the points it earned;
     * starting and ending can fail with RewardedSessionException.
     */
    void startOrResumeRewardedSession() throws RewardedSessionException;

    void pauseRewardedSession();

    void endRewardedSession(int points) throws RewardedSessionException;

    /**
     * Points earned and not yet claimed, with what they are worth in the publisher's currency.
     */
    Reward getAccumulatedReward();

    /**
     * Opens the publisher app with the accumulated points; feedback finishes with the reward sent.
     */
    void claimReward(TaskFeedback<Reward> feedback) throws ClaimRewardException;
}
