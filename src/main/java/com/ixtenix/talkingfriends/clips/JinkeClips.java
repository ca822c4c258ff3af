/*
 * Clip provider with a fixed id that offers no clips: loadClip and showClip always return false,
 * and newGridParams returns null, so it carries no grid settings.
 */
package com.ixtenix.talkingfriends.clips;

import com.ixtenix.talkingfriends.ad.BaseAdManager;

public class JinkeClips
        extends ClipProvider {

    private static final String ID = "JinkeClips";

    @Override
    public String getProviderID() {
        return ID;
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    @Override
    public boolean loadClip() {
        return false;
    }

    @Override
    public boolean showClip() {
        return false;
    }

    @Override
    protected BaseAdManager.GridParams newGridParams() {
        return null;
    }
}
