/*
 * Stands in as a clip provider that needs no ad SDK: loading always reports success, and showing
 * notifies the ad manager and reports success without displaying anything.
 */
package com.ixtenix.talkingfriends.clips;

import com.ixtenix.talkingfriends.ad.BaseAdManager;

public class NoClips extends ClipProvider {


    @SuppressWarnings("unused")
    private static final String ID = "NoClips";

    @Override
    public String getProviderID() {
        return "NoClips";
    }

    @Override
    public String getIAPUID() {
        return this.getProviderID();
    }

    @Override
    public boolean loadClip() {
        return true;
    }

    @Override
    public boolean showClip() {
        this.getAdManager().checkIfInterstitialWillBeShown(getProviderID());
        return true;
    }

    @Override
    protected BaseAdManager.GridParams newGridParams() {
        // Returns an anonymous GridParams subclass that adds nothing, so this provider carries
        // only the base grid settings.
        return new BaseAdManager.GridParams() {};
    }

}
