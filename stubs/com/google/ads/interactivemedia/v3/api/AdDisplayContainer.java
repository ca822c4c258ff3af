// Stand-in for Google's Interactive Media Ads (IMA) SDK, as the video gallery's preroll calls it.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/** Where the ad plays: the player and the views over it. */
public class AdDisplayContainer {
    private VideoAdPlayer player;
    private ViewGroup adContainer;

    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }

    /**
     * The container is only kept here; nothing is drawn into it.
     */
    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }
}
