/*
 * Wraps a Smaato SDK RewardedVideo as a rewarded full-page ad and maps its listener callbacks onto
 * FullpageAdapter load, show and close events. setup creates the video, sets the publisher and
 * adspace ids (0 and 3090 in test mode) and registers this adapter as listener, so it must come
 * before fetch and show. fetch loads asynchronously, and the result arrives via onReadyToShow or
 * onFailedToLoadAd. Between show and onWillClose, the gotReward flag records whether
 * onRewardedVideoCompleted fired, and that decides whether the close is reported as rewarded.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.smaato.soma.video.RewardedVideo;
import com.smaato.soma.video.RewardedVideoListener;

public class SmaatoRewardedAdapter extends FullpageAdapter<SmaatoRewardedAdapter.GridParams> implements RewardedVideoListener {

    private final static String TAG = SmaatoRewardedAdapter.class.getSimpleName();

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public Integer placement;
        public Integer publisherId;

        public GridParams() {
        }

        public GridParams(Integer publisherId, Integer placement) {
            this.placement = placement;
            this.publisherId = publisherId;
        }

        protected String getParams() {
            return "placement=" + placement + ", publisherId=" + publisherId;
        }

    }

    /**
     * Created in setup and used by fetch and show, so it stays null until setup has run.
     */
    private RewardedVideo mRewardedVideo;
    /**
     * Cleared by show, set by onRewardedVideoCompleted, then read and cleared by onWillClose; if
     * completion never fires before the close, the close is unrewarded.
     */
    private boolean gotReward;

    public SmaatoRewardedAdapter(Context context, String gridName, O7AdType adTypeName) {
        super(context, gridName, adTypeName);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        mRewardedVideo = new RewardedVideo(activity);
        mRewardedVideo.getAdSettings().setPublisherId(getPublisherId(isTestMode()));
        mRewardedVideo.getAdSettings().setAdspaceId(getAdspaceId(isTestMode()));
        mRewardedVideo.setRewardedVideoListener(this);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        // Hands this video's user settings to SmaatoManager.setIBA before every load request.
        SmaatoManager.setIBA(this, mRewardedVideo.getUserSettings());
        mRewardedVideo.asyncLoadNewBanner();
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        // Reset before every show so that a completion left over from an earlier video cannot
        // reward this one.
        gotReward = false;
        // Readiness is not checked here; show success is reported later, from onWillShow.
        mRewardedVideo.show();
    }

    @Override
    public void onRewardedVideoStarted() {
        getLogger().debug("onRewardedVideoStarted()");
    }

    @Override
    public void onFirstQuartileCompleted() {
        getLogger().debug("onFirstQuartileCompleted()");
    }

    @Override
    public void onSecondQuartileCompleted() {
        getLogger().debug("onSecondQuartileCompleted()");
    }

    @Override
    public void onThirdQuartileCompleted() {
        getLogger().debug("onThirdQuartileCompleted()");
    }

    @Override
    public void onRewardedVideoCompleted() {
        getLogger().debug("onRewardedVideoCompleted()");
        // Completion of the video is the only event that earns the reward; the quartile callbacks
        // above only log.
        gotReward = true;
    }

    @Override
    public void onReadyToShow() {
        getLogger().debug("onReadyToShow()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onWillShow() {
        getLogger().debug("onWillShow()");
        // Show success is reported from the SDK's callback, so a show that never reaches this
        // point reports neither success nor failure.
        super.onAdShowSuccess();
    }

    @Override
    public void onWillOpenLandingPage() {
        getLogger().debug("onWillOpenLandingPage()");
    }

    @Override
    public void onWillClose() {
        getLogger().debug("onWillClose()");
        // Example: show, onWillShow, onRewardedVideoCompleted, then onWillClose gives
        // onAdClosed(true); without the completion callback, the same sequence gives
        // onAdClosed(false).
        if (gotReward) {
            gotReward = false;
            super.onAdClosed(true);
        } else {
            super.onAdClosed(false);
        }

    }

    @Override
    public void onFailedToLoadAd() {
        getLogger().debug("onFailedToLoadAd()");
        // The callback carries no reason, so every load failure is reported as NO_FILL.
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    private Integer getPublisherId(boolean testMode) {
        return testMode ? 0 : getGridParams().publisherId;
    }

    private Integer getAdspaceId(boolean testMode) {
        // Test mode uses the fixed adspace id 3090, paired with publisher id 0, in place of the
        // grid params.
        return testMode ? 3090 : getGridParams().placement;
    }

    @Override
    public String getPlacementId() {
        // Reports the configured placement even in test mode, where the SDK was given 3090.
        return Integer.toString(getGridParams().placement);
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
