/*
 * The ad manager and clip manager are built once in the constructor and live as long as this host.
 * setupAdProviders must hand the grid to the ad manager before the clip manager's setup runs.
 * Back-press listeners sit in one list guarded by its own monitor. The callbacks the game does not
 * use return fixed values or do nothing.
 */
package com.soltavia.swampattack;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.clips.ClipManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The game as the host of the talkingfriends ad library, for its rewarded clips: it gives the
 * library the activity and its settings, pauses the game while an ad covers it, and hands the
 * clips' results to the game through libO7's native callbacks. The clip providers are set up from
 * the grid each time it is downloaded.
 */
public class ClipsHost implements BaseAdManager.AdManagerCallback, GridManager.AdProvidersCallback {
    private static final String TAG = "ClipsHost";
    private static final String PREFS = "prefs";

    private final MainActivity activity;
    private final GridManager gridManager;
    private final AdManager adManager;
    private final ClipManager clipManager;
    private final List<AdInterfaces.OnBackPressedListener> backPressedListeners =
            new ArrayList<AdInterfaces.OnBackPressedListener>();
    /**
     * Set by softPause, cleared by softResume, reported by isAppSoftPaused.
     */
    private boolean softPaused;
    private int menuDisabled;

    public ClipsHost(MainActivity activity, GridManager gridManager) {
        this.activity = activity;
        this.gridManager = gridManager;
        adManager = new AdManager(this, 0, 0);
        // The game shows no banners.
        adManager.setBannerDisabled(true);
        clipManager = new ClipManager();
        // A watched clip earns the game its reward (the game decides what it is).
        clipManager.setDefaultClipPoints(1);
    }

    public ClipManager getClipManager() {
        return clipManager;
    }

    /**
     * After a grid download: the ad manager reads its settings (the s2s template servers among
     * them) and the clip providers are set up from it.
     */
    @Override
    public void setupAdProviders(String adProviderPriority, boolean load) {
        adManager.setupAdProviders(adProviderPriority, load);
        clipManager.setup();
    }

    /** Gives the back press to the ad on screen; true when it took it. */
    public boolean onBackPressed() {
        List<AdInterfaces.OnBackPressedListener> listeners;
        // The copy is taken under the lock, so a listener may add or remove listeners from inside
        // its own onBackPressed.
        synchronized (backPressedListeners) {
            listeners = new ArrayList<AdInterfaces.OnBackPressedListener>(backPressedListeners);
        }
        boolean taken = false;
        for (AdInterfaces.OnBackPressedListener listener : listeners) {
            // |= rather than || asks every listener even after one has taken the press. With
            // listeners answering false, true, false, all three run and the result is true.
            taken |= listener.onBackPressed();
        }
        return taken;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public AdManager getAdManager() {
        return adManager;
    }

    /** The game's interstitials run outside this library. */
    @Override
    public Interstitial getInterstitial() {
        return null;
    }

    @Override
    public boolean isInDebugMode() {
        return AppConfig.DEVEL;
    }

    @Override
    public SharedPreferences getPreferences() {
        // Mode 0 is MODE_PRIVATE, on the file named by PREFS.
        return activity.getSharedPreferences(getSharedPreferencesName(), 0);
    }

    @Override
    public String getSharedPreferencesName() {
        return PREFS;
    }

    @Override
    public void logEvent(String eventId, String groupId, String... params) {
        adManager.logEvent(eventId, groupId, params);
    }

    @Override
    public void logFirebaseEvent(String name, Bundle params) {
        // These events are only written to the debug log here, not sent anywhere.
        Logger.debug(TAG, "event " + name + " " + params);
    }

    @Override
    public void softPause() {
        softPaused = true;
        // The flag is set before the native pause event, so isAppSoftPaused is already true when
        // the game is told.
        MainActivity.pauseApp();
    }

    @Override
    public void softResume() {
        softPaused = false;
        MainActivity.resumeApp();
    }

    @Override
    public boolean isAppSoftPaused() {
        return softPaused;
    }

    @Override
    public synchronized void incMenuDisabled() {
        menuDisabled++;
    }

    @Override
    public synchronized void decMenuDisabled() {
        menuDisabled--;
    }

    @Override
    public void setOnBackPressedListener(AdInterfaces.OnBackPressedListener listener) {
        synchronized (backPressedListeners) {
            // Replaces every listener with this one, unlike addOnBackPressedListener.
            backPressedListeners.clear();
            backPressedListeners.add(listener);
        }
    }

    @Override
    public void addOnBackPressedListener(AdInterfaces.OnBackPressedListener listener) {
        synchronized (backPressedListeners) {
            backPressedListeners.add(listener);
        }
    }

    @Override
    public void removeOnBackPressedListener(AdInterfaces.OnBackPressedListener listener) {
        synchronized (backPressedListeners) {
            backPressedListeners.remove(listener);
        }
    }

    @Override
    public boolean useOffers() {
        return true;
    }

    @Override
    public boolean ignoreInterstitialLoadInterval() {
        return false;
    }

    /** The game shows no premium ads. */
    @Override
    public boolean canShowPremium() {
        return false;
    }

    @Override
    public void premiumShown() {
    }

    @Override
    public boolean positionInKeywords(String position, Set<String> keywords) {
        // A position matches only if it is in the set; a null set matches nothing.
        return keywords != null && keywords.contains(position);
    }

    @Override
    public boolean isFloater(Set<String> positions) {
        return false;
    }

    /** The game has no banners. */
    @Override
    public boolean shouldStartAdsImmediately() {
        return false;
    }

    @Override
    public void setupBackground(boolean show) {
    }

    @Override
    public void startDrawing() {
    }

    @Override
    public void stopDrawing() {
    }

    @Override
    public void removeOtherViews() {
    }

    @Override
    public void houseAdClicked() {
    }

    @Override
    public String getUserAgent() {
        // The platform's default HTTP user agent from the http.agent system property, which can be
        // null.
        return System.getProperty("http.agent");
    }

    @Override
    public int getExchangeRate(String providerId) {
        return 0;
    }

    @Override
    public void forceGridCheck() {
        gridManager.gridCheck(false, null, true);
    }

    @Override
    public void clipLoaded() {
        // Tells the native game a rewarded clip is ready.
        libO7.native_libO7_RewardedVideoAdReady();
    }

    @Override
    public void clipCompleted(String providerId, int amount) {
        // A positive amount counts as rewarded; 0, as from an unfinished or failed clip, reports
        // not rewarded, together with the provider id.
        libO7.native_libO7_OnVideoRewardedAdShown(amount > 0, providerId);
    }
}
