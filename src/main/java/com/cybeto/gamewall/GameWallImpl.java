package com.cybeto.gamewall;

import android.app.Activity;
import android.content.Intent;

import com.cybeto.gamewall.interfaces.Bee7GameWallManager;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.publisher.Publisher;

import java.util.List;

/**
 * The game wall. Interim: the publisher behind it (DefaultPublisher) is not in the build yet, so
 * it has no offers and is never available; the calls keep the state they are given.
 */
public class GameWallImpl {

    private final Activity activity;
    private final Bee7GameWallManager manager;
    private final String apiKey;
    private boolean immersiveMode;
    private boolean visible;

    public GameWallImpl(Activity activity, Bee7GameWallManager manager, String apiKey, String testVendorId,
            List<Object> localOffers) {
        this.activity = activity;
        this.manager = manager;
        this.apiKey = apiKey;
    }

    public void checkForClaimData(Intent intent) {
    }

    public void setImmersiveMode(boolean immersiveMode) {
        this.immersiveMode = immersiveMode;
    }

    public void updatePromoConfiguration(String promoConfiguration) {
    }

    public void requestAppOffersOfType(Publisher.AppOffersType type) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }

    /**
     * True when the wall was showing and took the back key to close.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void updateView() {
    }

    public void show(Activity activity) {
    }

    public void showReward(Reward reward, Activity activity) {
    }
}
