/*
 * Presents ironSource rewarded video through the static IronSource API as a rewarded full-page ad.
 * fetch does not request a video. It reports load success or NO_FILL from
 * IronSource.isRewardedVideoAvailable, and show plays the video only when one is available. The
 * reward and close callbacks can arrive in either order. Two flags, reset in show, pair them, so
 * the close is reported either once as rewarded, or first unrewarded and then again as rewarded.
 * onLog writes any SDK log message it receives to the adapter logger.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class SupersonicRewardedAdapter extends FullpageAdapter<SupersonicRewardedAdapter.GridParams> implements RewardedVideoListener, LogListener {

    /**
     * Set when the reward arrives before the close, so that onRewardedVideoAdClosed reports a
     * rewarded close; cleared by show and by that close.
     */
    private boolean gotReward;
    /**
     * Set when a close is reported unrewarded, so that a reward arriving after it is still paid.
     */
    private boolean closedWithoutReward;

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String appId;

        public GridParams() {
        }

        public GridParams(String appId) {
            this.appId = appId;
        }

        protected String getParams() {
            return "appId=" + appId;
        }
    }

    public SupersonicRewardedAdapter(Context context, String gridName, O7AdType adTypeName) {
        super(context, gridName, adTypeName);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        getLogger().debug("setup()");
        SupersonicManager.init(this, activity, getPlacementId());
        // Registered on the static IronSource class, so rewarded-video events reach this adapter
        // through that class rather than through an ad object.
        IronSource.setRewardedVideoListener(this);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        // Availability at the moment of fetch decides the result at once; a later change reported
        // to onRewardedVideoAvailabilityChanged is only logged, so a NO_FILL is never revised.
        if (IronSource.isRewardedVideoAvailable()) {
            super.onAdLoadSuccess();
        } else {
            super.onAdLoadFailed(O7LoadStatus.NO_FILL);
        }
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        // Both flags are cleared so that a reward or close left over from an earlier video cannot
        // affect this one.
        gotReward = false;
        closedWithoutReward = false;
        if (IronSource.isRewardedVideoAvailable()) {
            IronSource.showRewardedVideo();
        } else {
            super.onAdShowFail();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        getLogger().debug("onRewardedVideoAdOpened()");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        getLogger().debug("onRewardedVideoAdClosed()");
        // ironSource may send the reward callback before or after close; a reward that arrives
        // after close reports the close again, rewarded.
        if (gotReward) {
            gotReward = false;
            super.onAdClosed(true);
        } else {
            closedWithoutReward = true;
            super.onAdClosed(false);
        }
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        getLogger().debug("onRewardedVideoAvailabilityChanged()");
    }

    @Override
    public void onRewardedVideoAdStarted() {
        getLogger().debug("onRewardedVideoAdStarted()");
        // Show success is reported when playback starts, not when the ad opens.
        super.onAdShowSuccess();
    }

    @Override
    public void onRewardedVideoAdEnded() {
        getLogger().debug("onRewardedVideoAdEnded()");
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        getLogger().debug("onRewardedVideoAdRewarded()");
        // Reward after close: the close found gotReward false, set closedWithoutReward and
        // reported onAdClosed(false), and this callback then clears the flag and reports
        // onAdClosed(true). Reward before close only sets gotReward, and the close reports
        // onAdClosed(true) once.
        if (closedWithoutReward) {
            closedWithoutReward = false;
            super.onAdClosed(true);
        } else {
            gotReward = true;
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        getLogger().debug("onRewardedVideoAdShowFailed()");
        // Show failures from the SDK are reported like the unavailable case in show, with no
        // detail from the error.
        super.onAdShowFail();
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        getLogger().debug("onRewardedVideoAdClicked()");
    }

    @Override
    public void onLog(IronSourceLogger.IronSourceTag ironSourceTag, String message, int logLevel) {

        getLogger().debug("supersonic tag: " + ironSourceTag + " message: " + message + " logLevel: " + logLevel);
    }

    @Override
    public String getPlacementId() {
        // Returns the appId, which setup also passes to SupersonicManager.init.
        return getGridParams().appId;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
