package com.soltavia.swampattack;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.util.Logger;

/**
 * The game's activity on the Marmalade loader: it sets up the app's parts, hands them the
 * lifecycle, and carries out each call that libO7 gets from the native game.
 */
public class MainActivity extends LoaderActivity {

    private static final String TAG = "MainActivity";

    private static MainActivity instance;

    public PlayServices playServices;

    public bee7_wrapper bee7 = new bee7_wrapper();

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * The game is paused while a screen of ours covers it (the game wall, an ad).
     */
    public static void pauseApp() {
        libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_PauseApp);
    }

    public static void resumeApp() {
        libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_RestoreApp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        // The store the app is built for gives the sign-in service: Play games on Google Play,
        // GameCircle on Amazon.
        if ("googleplay".equals(AppConfig.STORE_GROUP)) {
            playServices = new PlayServices_Google();
        } else if ("amazon".equals(AppConfig.STORE_GROUP)) {
            playServices = new PlayServices_Amazon();
        }
        if (playServices != null) {
            playServices.onCreate(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (playServices != null) {
            playServices.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bee7.onResume();
        if (playServices != null) {
            playServices.onResume();
        }
    }

    @Override
    protected void onPause() {
        bee7.onPause();
        if (playServices != null) {
            playServices.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (playServices != null) {
            playServices.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        bee7.onDestroy();
        if (playServices != null) {
            playServices.onDestroy();
        }
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (playServices != null) {
            playServices.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        bee7.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        if (bee7.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        bee7.onConfigurationChanged();
    }


    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---------------------------------------------------------------- libO7: start

    public void initO7(boolean hasPlayerBoughtAnything, boolean pushNotificationsEnabled) {
        Logger.debug(TAG, "initO7 bought=" + hasPlayerBoughtAnything + " push=" + pushNotificationsEnabled);
        setDidUserBuyAnything(hasPlayerBoughtAnything);
    }

    // ---------------------------------------------------------------- age and gender gate
    // Waits for com.ixtenix.funnetworks.agegate.

    public void genderSelected(int gender) {
    }

    public void ageSelected(int age) {
    }

    public boolean mustShowAgeGate() {
        return false;
    }

    public boolean mustShowGenderGate() {
        return false;
    }

    public boolean didUserPassAgeGate() {
        return false;
    }

    public int getUserBirthYear() {
        return -1;
    }

    public int getUserGender() {
        return 0;
    }

    // ---------------------------------------------------------------- country code override
    // Waits for com.ixtenix.funnetworks.util.CountryManager.

    public int setCountryCodeOverride(String args) {
        return 0;
    }

    public int isCountryCodeOverrideEnabled() {
        return 0;
    }

    public int updateCountryCodeOverride() {
        return 0;
    }

    // ---------------------------------------------------------------- analytics
    // Waits for com.ixtenix.funnetworks.analytics and tracker.

    public void setPage(String page) {
    }

    public void flurryEvent(String eventId, String[] params) {
    }

    public void sendBQEvent(String eventId, String groupId, String[] params, boolean sendNow, boolean onDemand) {
    }

    public void adjustEvent(String eventToken) {
    }

    public void reportPuchase(float price, String currency) {
    }

    // ---------------------------------------------------------------- backend profile
    // Waits for com.ixtenix.funnetworks (RESTClient).

    public int saveProfileBE(String profileJson, String mode) {
        return 0;
    }

    // ---------------------------------------------------------------- purchases and offers
    // Waits for com.ixtenix.funnetworks.grid.

    public void setDidUserBuyAnything(boolean didUserBuyAnything) {
        bee7.setDidUserBuyAnything(didUserBuyAnything);
    }

    public void verifyIAP(String userId, String itemId, String purchaseToken, String currency, int priceInMillis) {
    }

    public boolean isIAPEnabled() {
        return false;
    }

    public boolean isUpSellEnabled() {
        return false;
    }

    public void updateSpecialOffers() {
    }

    public int ABTestGroup() {
        return 0;
    }

    // ---------------------------------------------------------------- ad settings
    // Waits for com.ixtenix.funnetworks.

    public void setInterestBasedAdsDisabled(boolean disabled) {
    }

    public boolean areInterestBasedAdsDisabled() {
        return false;
    }

    // ---------------------------------------------------------------- interstitial ads
    // Waits for com.soltavia.swampattack.ads.

    public void showInterstitial() {
    }

    public boolean isInterstitialPending() {
        return false;
    }

    // ---------------------------------------------------------------- rewarded video
    // Waits for com.ixtenix.talkingfriends.clips.

    public int haveClip() {
        return 0;
    }

    public void loadClip() {
    }

    public void showClip() {
    }

    public void updateRewardedClipsData() {
    }

    // ---------------------------------------------------------------- news
    // Waits for com.ixtenix.promo.news.

    public void showNews() {
    }

    public boolean isNewsPending() {
        return false;
    }

    // ---------------------------------------------------------------- grid
    // Waits for com.ixtenix.funnetworks.grid.

    public boolean isGridAvailable() {
        return false;
    }

    public void showGrid() {
    }

    public void addGridButton(int x, int y) {
    }

    public void removeGridButton() {
    }

    public void showRate() {
    }

    // ---------------------------------------------------------------- push notifications
    // Waits for com.ixtenix.funnetworks.push.

    public void registerPush() {
    }

    public void enablePushNotifications(boolean enable) {
    }

    public boolean isSubscribedToPushNotifications(Context context) {
        return false;
    }

    // ---------------------------------------------------------------- local notifications
    // Waits for com.ixtenix.funnetworks.

    public void createNotification(String id, String message, long when) {
    }

    public void eraseNotifications() {
    }

    // ---------------------------------------------------------------- multiplayer and content attributes
    // Waits for com.ixtenix.funnetworks.grid.

    public void updateMPExtAttributes() {
    }

    public void updatePlayerData() {
    }

    public void updateCDExtAttributes() {
    }
}
