/*
 * Drives one IMA SDK ad request and relays its lifecycle to a player implementing the nested
 * callback interface. play builds a display container from the player and UI container, then
 * requests ads for the stored tag URL. The loaded callback keeps the AdsManager and notifies the
 * player; initAdsManager must then be called, and the LOADED event that follows starts playback.
 * Later events pause or resume content and report start and completion, with the manager destroyed
 * on completion. Errors from either the loader or the manager go to player.adError.
 */
package com.ixtenix.talkingfriends.ad.video.instream.ima;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;

public class VideoPlayerController implements AdErrorEvent.AdErrorListener,
        AdsLoader.AdsLoadedListener, AdEvent.AdEventListener {

    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private ImaSdkFactory mSdkFactory;
    private AdDisplayContainer mAdDisplayContainer;
    private String adUrl;
    private O7VideoAdPlayer player;
    private RelativeLayout uiContainer;

    /**
     * Registers this controller as the error and loaded listener on a fresh loader; the player
     * must implement O7VideoAdPlayer or the cast throws ClassCastException.
     */
    public VideoPlayerController(Context context, VideoAdPlayer player,
            RelativeLayout uiContainer, String adUrl) {
        mSdkFactory = ImaSdkFactory.getInstance();
        mAdsLoader = mSdkFactory.createAdsLoader(context);

        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(this);

        this.player = (O7VideoAdPlayer) player;
        this.uiContainer = uiContainer;
        this.adUrl = adUrl;
    }

    public void setContentVideo(String videoPath) {
    }

    public void play() {
        requestAds();
    }
    
    /**
     * No-op before a manager has loaded or after it was destroyed.
     */
    public void resume() {
        if (mAdsManager != null) {
            mAdsManager.resume();
        }
    }
    
    public void pause() {

        if (mAdsManager != null) {
            mAdsManager.pause();
        }
    }    
    
    /**
     * Nulling the manager makes isSkippable return true and turns resume and pause into no-ops.
     */
    public void quit() {
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }
    }
    
    /**
     * True whenever no manager is held: before loading, after quit, or after all ads completed.
     */
    public boolean isSkippable() {
        if (mAdsManager == null) {
            return true;
        }
        
        return false;
    }

    private void requestAds() {
        requestAds(adUrl);
    }

    /**
     * Each call builds a new display container, replacing the previous one.
     */
    private void requestAds(String adTagUrl) {
        Logger.debug("==344==", "requestAds = " + adTagUrl);
        
        mAdDisplayContainer = mSdkFactory.createAdDisplayContainer();
        mAdDisplayContainer.setPlayer(player);
        mAdDisplayContainer.setAdContainer(uiContainer);

        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setAdDisplayContainer(mAdDisplayContainer);

        mAdsLoader.requestAds(request);
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        Logger.debug("==344==", "onAdsManagerLoaded = " + adsManagerLoadedEvent);
        // Kept so pause, resume and quit can reach it; it reports its errors and events back to
        // this controller.
        mAdsManager = adsManagerLoadedEvent.getAdsManager();
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);

        // Playback does not start here; it begins on the LOADED event that follows initAdsManager.
        player.adLoaded();
    }

    /**
     * Must follow onAdsManagerLoaded, since the manager is null before that.
     */
    public void initAdsManager() {
        mAdsManager.init();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        Log.i("ImaExample", "Event: " + adEvent.getType());
        Logger.debug("==344==", "onAdEvent = " + adEvent.getType());

        // Only the listed event types affect the player; all others are only logged.
        switch (adEvent.getType()) {
            case LOADED:
                mAdsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                player.pauseContent();
                break;
            case CONTENT_RESUME_REQUESTED:
                player.resumeContent();
                break;
            // The manager is released before the player is told, so isSkippable already returns
            // true inside allAdsCompleted.
            case ALL_ADS_COMPLETED:
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                player.allAdsCompleted();
                break;
            case STARTED:
                player.adStarted();
                break; 
            default:
                break;
        }
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.e("ImaExample",
                "Ad Error: " + adErrorEvent.getError().getMessage());
        Logger.debug("==344==",
                "onAdError = " + adErrorEvent.getError().getMessage());
        
        player.adError();
    }

    /**
     * Extra callbacks beyond VideoAdPlayer: adLoaded once the manager arrives, pauseContent and
     * resumeContent on IMA's content requests, adStarted, allAdsCompleted and adError.
     */
    public interface O7VideoAdPlayer extends VideoAdPlayer {
        public void adLoaded();

        public void resumeContent();

        public void pauseContent();

        public void allAdsCompleted();

        public void adStarted();

        public void adError();
    }

    /**
     * Tells the IMA loader the content has finished, which the SDK uses for post-roll ads.
     */
    public void onContentComplete() {
        mAdsLoader.contentComplete();
    }
}
