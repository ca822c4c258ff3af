/*
 * Bridges an S2S template and the VAST player. loadAd blocks on a one-count latch that vastReady
 * or vastError releases, and only vastReady sets the ready flag. That flag decides both loadAd's
 * result and whether showAd goes ahead. showAd publishes this object in Communication under its
 * hash-code id and starts the player activity with that id; the activity then pulls the player,
 * fingerprint data and click URL through the MainCommunication getters and registers itself as
 * target. cleanUp, also reached through fail, clears ready and removes the mapping, so a later
 * show returns false.
 */
package com.ixtenix.ads.s2s.presenters;

import android.app.Activity;
import android.content.Intent;

import com.ixtenix.ads.barcode.FingerprintPayload;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SFullpageJSBridge;
import com.ixtenix.ads.s2s.presenters.interfaces.VASTPresenter;
import com.ixtenix.ads.s2s.presenters.interfaces.VASTPresenterCallback;
import com.ixtenix.ads.s2s.presenters.vast.Communication;
import com.ixtenix.ads.s2s.presenters.vast.O7VASTAdActivity;
import com.ixtenix.ads.s2s.presenters.vast.interfaces.MainCommunication;
import com.ixtenix.ads.s2s.presenters.vast.interfaces.VASTCommunication;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import o7.org.nexage.sourcekit.vast.VASTPlayer;

/**
 * A VAST video ad of an S2S template: loading reads the VAST response (following its wrappers)
 * and waits, up to the config's load timeout, for a playable media file; a loaded presenter is
 * queued with the adapter. Showing opens O7VASTAdActivity, which finds this presenter through
 * Communication and reports back through the template's JavaScript (execJS).
 */
public class VASTPresenterImpl implements VASTPresenter, MainCommunication, VASTPlayer.VASTPlayerListener {

    private final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);
    private final String adResponse;
    private final VASTPresenterCallback callback;
    private final S2SFullpageJSBridge javascriptBridge;
    private final boolean isRewarded;
    private final BaseConfig config;
    /**
     * Passed to the player and read back by the activity, which closes itself when playback
     * completes if this is true.
     */
    private final boolean closeUponCompletion;
    private final FingerprintPayload fingerprintPayload;
    private final int fingerprint;
    private final String clickUrl;

    /**
     * Created anew by each loadAd and null until then; the activity finishes at once if it finds
     * it still null.
     */
    private VASTPlayer vastPlayer;
    /**
     * Set by the activity's registerTarget in onCreate, so it is null until the ad is first shown.
     */
    private VASTCommunication target;
    /**
     * One count, released by vastReady or vastError; it is recreated on every loadAd so an earlier
     * load's count does not carry over.
     */
    private CountDownLatch loaded;
    private boolean ready;

    public VASTPresenterImpl(String adResponse, VASTPresenterCallback callback, S2SFullpageJSBridge javascriptBridge,
                             boolean isRewarded, BaseConfig config, boolean closeUponCompletion,
                             FingerprintPayload fingerprintPayload, int fingerprint, String clickUrl) {
        this.adResponse = adResponse;
        this.callback = callback;
        this.javascriptBridge = javascriptBridge;
        this.isRewarded = isRewarded;
        this.config = config;
        this.closeUponCompletion = closeUponCompletion;
        this.fingerprintPayload = fingerprintPayload;
        this.fingerprint = fingerprint;
        this.clickUrl = clickUrl;
    }

    /**
     * The hash code in decimal stays the same string for this object's whole life, so showAd and
     * cleanUp address the same Communication entry.
     */
    private String getId() {
        return "" + hashCode();
    }

    /**
     * Blocks until the VAST response is ready or failed; must not run on the UI thread, where the
     * answer comes.
     */
    @Override
    public boolean loadAd(Activity activity) {
        loaded = new CountDownLatch(1);
        vastPlayer = new VASTPlayer(activity.getApplicationContext(), this);
        vastPlayer.setCloseUponCompletion(closeUponCompletion);
        vastPlayer.loadVideoWithData(adResponse);
        try {
            // Waits at most adLoadTimeout seconds; with 10 it gives up after 10 s. The latch's own
            // result is not checked, since ready already tells whether vastReady came in time. A
            // player answer after the timeout no longer changes this call's result.
            loaded.await(config.adLoadTimeout, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait counts as a failed load, and nothing is stored with the
            // callback.
            return false;
        }
        // Only a ready ad marks the bridge as VAST and is queued through the callback.
        if (ready) {
            javascriptBridge.isVast(true);
            callback.storePresenter(this);
        }
        return ready;
    }

    @Override
    public boolean showAd(Activity activity) {
        // Covers an ad that was not loaded, timed out, failed or was cleaned up: nothing is
        // started.
        if (!ready) {
            return false;
        }
        // Both registrations come before startActivity, because onCreate looks the id up in
        // Communication and finishes at once when it finds nothing.
        javascriptBridge.setCurrentVASTPresenter(this);
        Communication.setInstanceMapping(getId(), this);
        activity.startActivity(new Intent(activity, O7VASTAdActivity.class).putExtra(O7VASTAdActivity.EXTRA_ID, getId()));
        return true;
    }

    @Override
    public void fail() {
        cleanUp();
    }

    @Override
    public void cleanUp() {
        // Clearing ready makes a later showAd return false, and removing the mapping means an
        // activity created afterwards for this id finishes without playing.
        ready = false;
        Communication.removeInstanceMapping(getId());
    }

    @Override
    public VASTCommunication getVASTCommunicationInterface() {
        return target;
    }

    // VASTPlayerListener

    @Override
    public void vastReady() {
        // Set before countDown, whose release happens-before await returns, so loadAd reads true.
        ready = true;
        loaded.countDown();
    }

    @Override
    public void vastError(int error) {
        // Releases loadAd with ready left false, so the load fails at once instead of waiting for
        // the timeout.
        mLogger.debug("VAST error " + error);
        loaded.countDown();
    }

    @Override
    public void vastClick() {
    }

    @Override
    public void vastComplete() {
    }

    @Override
    public void vastDismiss() {
    }

    // MainCommunication

    @Override
    public VASTPlayer getVastPlayer() {
        return vastPlayer;
    }

    @Override
    public boolean closeUponCompletion() {
        return closeUponCompletion;
    }

    @Override
    public boolean isRewarded() {
        return isRewarded;
    }

    @Override
    public boolean getUseExtendedBarcode() {
        // Read from the config on each call, not fixed at construction.
        return config.ad.bannerFingerPrintingUseExtendedBarcode;
    }

    @Override
    public String getClickUrl() {
        return clickUrl;
    }

    @Override
    public int getPayload() {
        return fingerprintPayload.payload;
    }

    @Override
    public void registerTarget(VASTCommunication target) {
        this.target = target;
    }

    @Override
    public void execJS(String js) {
        // Every playback event the activity reports, such as vastStarted() and vastClose(),
        // reaches the template through this bridge.
        javascriptBridge.exec(js);
    }

    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    @Override
    public long getTimestamp() {
        return fingerprintPayload.timestamp;
    }

    @Override
    public void runEndCardDelayedClosingRoutine() {
        callback.runEndCardDelayedClosingRoutine();
    }
}
