/*
 * Declares what a video player reports to the screen showing it: the surface handover, start,
 * buffering, progress, time left, end and errors.
 */
package com.cybeto.sdk.adunit;

import android.view.TextureView;
import android.view.ViewGroup;

/**
 * What a video player tells its screen.
 */
public interface VideoCallbackListener {

    /**
     * The surface to show the video on; returns the view group holding it.
     */
    ViewGroup onSurfaceView(TextureView videoSurface);

    /**
     * ExoVideoPlayer passes isVideoDisabled as true when setting up the source fails, and false
     * for a player error during playback.
     */
    void onError(String description, boolean isVideoDisabled);

    /**
     * @param timePlayed percent of the video played
     */
    void onVideoEnd(int timePlayed, boolean playerError);

    void onVideoStart();

    void onBuffer(boolean isBuffering);

    /**
     * Milliseconds left.
     */
    void onTimeToEndUpdate(long remaining);

    /**
     * Position and length, in milliseconds.
     */
    void onProgress(long progress, long total);
}
