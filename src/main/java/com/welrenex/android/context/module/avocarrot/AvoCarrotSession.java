/*
 * Runs a single native-assets ad request for one app ID and keeps its outcome. Passing a non-null
 * activity to setActivityContext posts the load onto the main looper, and the SDK callbacks then
 * store either the loaded ad or a failure flag, which callers poll through sdkIsAdAvailable,
 * adFailed and getLoadedAd. Passing null destroys the ad that was requested. Because the load runs
 * in a posted Runnable, the outcome getters report nothing until that Runnable and the SDK
 * callback have both run.
 */
package com.welrenex.android.context.module.avocarrot;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.avocarrot.sdk.mediation.ResponseStatus;
import com.avocarrot.sdk.nativeassets.NativeAssetsAd;
import com.avocarrot.sdk.nativeassets.NativeAssetsAdPool;
import com.avocarrot.sdk.nativeassets.NativeAssetsConfig;
import com.avocarrot.sdk.nativeassets.listeners.NativeAssetsAdCallback;
import com.avocarrot.sdk.nativeassets.model.NativeAssets;

import welrenex.MainLooperHandler;
import welrenex.VideoAds;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvoCarrotSession {
    private static final Logger logger = LoggerFactory.getLogger(AvoCarrotSession.class);
    private final String adType;
    private final String appID;
    private final Context context;
    private final Map<String, String> properties;

    /**
     * Set to true by onAdFailed; nothing in this class sets it back to false.
     */
    private boolean adFailed;
    /**
     * Assigned inside the posted Runnable; once it is non-null, setActivityContext never starts
     * another load.
     */
    private NativeAssetsAd nativeAssetsAd;
    /**
     * Null until onAdLoaded runs; it holds both the ad object and the assets the SDK returned with
     * it.
     */
    private NativeLoadedAd adLoaded;

    public AvoCarrotSession(final Context context, final String appID, String adType, final Map<String, String> properties) {
        this.properties = properties;
        this.adType = adType;
        this.context = context;
        this.appID = appID;
    }

    /**
     * The activity only decides which branch runs: a non-null value starts a load and null tears
     * one down. The activity itself is never stored or handed to the SDK.
     */
    public void setActivityContext(final Activity context){
        final Handler handler = new MainLooperHandler(Looper.getMainLooper());
        logger.debug("avo ad set activity " + context);
        // All three conditions are needed: with no app ID, or with an ad already requested, a
        // non-null activity is only logged.
        if(context != null && appID != null && nativeAssetsAd == null) {
            logger.debug("avo ad load start");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NativeAssetsConfig.Builder config = new NativeAssetsConfig.Builder();
                    // The load uses the context given to the constructor, not the activity
                    // argument; the pool's return value is kept so the null-activity branch can
                    // destroy it later.
                    nativeAssetsAd = NativeAssetsAdPool.load(AvoCarrotSession.this.context, appID, config, new NativeAssetsAdCallback() {

                        @Override
                        public void onAdLoaded(@NonNull NativeAssetsAd nativeAssetsAd, @NonNull NativeAssets nativeAssets) {
                            logger.debug("appnext ad loaded ");
                            // From here on sdkIsAdAvailable returns true and getLoadedAd returns
                            // this wrapper.
                            adLoaded = new NativeLoadedAd(nativeAssetsAd, nativeAssets);
                        }

                        @Override
                        public void onAdFailed(@NonNull NativeAssetsAd nativeAssetsAd, @NonNull ResponseStatus responseStatus) {
                            logger.debug("appnext ad failed " + responseStatus);
                            logger.debug("appnext ad toString " + responseStatus.toString());
                            logger.debug("appnext ad name " + responseStatus.name());
                            logger.debug("appnext ad ordinal " + responseStatus.ordinal());
                            // adLoaded stays null, so a failed request reads as sdkIsAdAvailable
                            // false and adFailed true.
                            adFailed = true;
                        }

                        @Override
                        public void onAdOpened(@NonNull NativeAssetsAd nativeAssetsAd) {

                        }

                        @Override
                        public void onAdClicked(@NonNull NativeAssetsAd nativeAssetsAd) {

                        }
                    });


                }
            });
        } else if (context == null && nativeAssetsAd != null) {

            // The field keeps pointing at the destroyed ad, so later calls with an activity still
            // find it non-null and start no new load.
            nativeAssetsAd.destroy();
        }
    }

    public void close() {
        stopAd();
    }

    private void stopAd(){

    }

    public boolean sdkIsAdAvailable() {
        return adLoaded != null;
    }

    public boolean adFailed(){
        return adFailed;
    }

    /**
     * Starts as an empty anonymous implementation, so it is non-null unless setVideoListener is
     * given null.
     */
    private VideoAds.VideoListener videoListener = new VideoAds.VideoListener() {

    };

    public void setVideoListener(VideoAds.VideoListener listener){
        videoListener = listener;
    }

    public void showAd(Activity activity){

    }

    public NativeLoadedAd getLoadedAd() {
        return adLoaded;
    }
}
