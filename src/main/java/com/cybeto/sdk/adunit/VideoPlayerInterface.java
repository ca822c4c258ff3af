/*
 * Declares the controls a video screen drives: forwarding its lifecycle, stopping, replaying,
 * reading progress and finished state, and switching the sound.
 */
package com.cybeto.sdk.adunit;

/**
 * A video player of the video ad unit.
 */
public interface VideoPlayerInterface {

    void onResume();

    void onPause();

    void onDestroy();

    void stopVideo();

    void replayVideo();

    /**
     * Percent of the video played (0 to 100).
     */
    int getProgress();

    boolean isFinishedPlaying();

    /**
     * Switches the sound on or off (off when forceMute); true when it is on afterwards.
     */
    boolean toggleSound(boolean forceMute);
}
