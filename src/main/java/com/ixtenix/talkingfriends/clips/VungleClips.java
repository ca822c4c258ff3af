/*
 * Rewarded-clip provider on the Vungle SDK, configured from grid parameters. setup copies the
 * grid's app id and placement into VungleManager's static fields and checks that a placement id
 * resolves. Its first successful call also registers this object as the clip event listener and
 * starts the SDK. loadClip asks the manager for an ad and waits briefly, and showClip spends the
 * ready flag and plays. The SDK callbacks report the outcome through videoCompleted and keep
 * hasClip in step with availability.
 */
package com.ixtenix.talkingfriends.clips;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.VungleManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.vungle.publisher.VungleAdEventListener;

/**
 * Rewarded clips from Vungle's clip placement; the shared VungleManager starts the SDK and routes
 * the placement's events here. A clip watched to the end earns the reward.
 */
public class VungleClips extends ClipProvider<VungleClips.GridParams> implements VungleAdEventListener {
    private static final String TAG = "VungleClips";

    /**
     * Counts setup calls that got past the id check; only the first one runs super.setup,
     * registers the listener and calls init.
     */
    private int nSetup;

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String appId;
        public String placement;

        @Override
        protected String getParams() {
            return "appId=" + appId + ", placement=" + placement;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public String getProviderID() {
        return TAG;
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    @Override
    public String getO7CallProviderID() {
        return "vungle-clips";
    }

    @Override
    public void setup() {
        // Grid values overwrite VungleManager's ids only when present, so a grid without them
        // keeps whatever is already set there.
        if (getGridParams().appId != null) {
            VungleManager.appId = getGridParams().appId;
        }
        if (getGridParams().placement != null) {
            VungleManager.clipPlacement = getGridParams().placement;
        }
        VungleManager manager = VungleManager.getInstance();
        // Thrown before nSetup is incremented, so a later setup that does find an id can still
        // perform the one-time start.
        if (manager.getClipPlacementID(isInTestMode()) == null) {
            throw new MissingAdProviderIdException(this);
        }
        if (nSetup++ <= 0) {
            super.setup();
            manager.setClipEventListener(this);
            manager.init();
        }
    }

    /** Asks Vungle for the clip and polls it for up to three seconds, within the timeout. */
    @Override
    public boolean loadClip() {
        if (checkPointsOnLoadClip) {
            checkPoints();
        }
        VungleManager manager = VungleManager.getInstance();
        if (hasClip || manager.haveClip()) {
            hasClip = true;
            return true;
        }
        manager.loadAdvert(true);
        long started = System.currentTimeMillis();
        // Each pass stops early when the clip manager stopped loading after this request's
        // submitTime, or when the timeout has run out. With a timeout of 1500 ms, the third pass
        // sees about 2000 ms elapsed and breaks, leaving only the final check.
        for (int i = 0; i < 3; i++) {
            if (clipManager.getTmStopLoading() > submitTime || System.currentTimeMillis() - started > timeout) {
                break;
            }
            if (manager.haveClip()) {
                hasClip = true;
                return true;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
        // A last look after the loop; the assignment sets hasClip only when a clip is there, and
        // the expression still yields true.
        return manager.haveClip() && (hasClip = true);
    }

    @Override
    public synchronized boolean showClip() {
        if (!hasClip) {
            return false;
        }
        // Cleared before playing, so a second call cannot show the same clip; the flag comes back
        // through loadClip or onAdAvailabilityUpdate.
        hasClip = false;
        return VungleManager.getInstance().showClip(getAdManager());
    }

    @Override
    public void onResume() {
        VungleManager.getInstance().onResume();
    }

    @Override
    public void onPause() {
        VungleManager.getInstance().onPause();
    }

    @Override
    public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
        Logger.debug(TAG, "onAdEnd: " + wasSuccessfulView);
        // Only a view the SDK reports as successful earns getAmount(); any other end is reported
        // with 0. Either way the next clip is requested straight away.
        videoCompleted(wasSuccessfulView ? getAmount() : 0, false);
        preloadVideo();
    }

    @Override
    public void onAdStart(String placementId) {
        Logger.debug(TAG, "onAdStart");
    }

    @Override
    public void onUnableToPlayAd(String placementId, String reason) {
        Logger.debug(TAG, "onUnableToPlayAd: " + reason);
        // A failed show still ends with a completion of 0, so it is reported like an unrewarded
        // view.
        videoCompleted(0, false);
    }

    @Override
    public void onAdAvailabilityUpdate(String placementId, boolean isAdAvailable) {
        hasClip = isAdAvailable;
    }
}
