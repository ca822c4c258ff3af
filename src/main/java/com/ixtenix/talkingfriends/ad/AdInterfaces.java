/*
 * Contracts between the ad library and the app that hosts it. Through AdManagerCallback the host
 * supplies its activity, preferences, logging, pausing and drawing control, and receives clip
 * results. The small listener interfaces carry back-button, ad-label, floater and interstitial
 * events to whoever registered them.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Set;

/**
 * What the ad library needs from the app that hosts it, and the listeners the app can give it.
 */
public interface AdInterfaces {

    /** The host app: its activity, settings, lifecycle hooks and the results of ads and clips. */
    interface AdManagerCallback {
        /**
         * AdProviderBase.getCarrier reaches the telephony service through this activity, via the
         * callback that AdManager holds statically.
         */
        Activity getActivity();

        AdManager getAdManager();

        Interstitial getInterstitial();

        boolean isInDebugMode();

        SharedPreferences getPreferences();

        String getSharedPreferencesName();

        void logEvent(String eventId, String groupId, String... params);

        void logFirebaseEvent(String name, Bundle params);

        /** The game is paused while an ad covers it. */
        void softPause();

        /**
         * Counterpart of softPause.
         */
        void softResume();

        boolean isAppSoftPaused();

        void incMenuDisabled();

        void decMenuDisabled();

        void setOnBackPressedListener(OnBackPressedListener listener);

        void addOnBackPressedListener(OnBackPressedListener listener);

        void removeOnBackPressedListener(OnBackPressedListener listener);

        /** Whether rewarded clips and offers may run at all. */
        boolean useOffers();

        boolean ignoreInterstitialLoadInterval();

        boolean canShowPremium();

        void premiumShown();

        boolean positionInKeywords(String position, Set<String> keywords);

        boolean isFloater(Set<String> positions);

        boolean shouldStartAdsImmediately();

        void setupBackground(boolean show);

        void startDrawing();

        void stopDrawing();

        void removeOtherViews();

        void houseAdClicked();

        String getUserAgent();

        /** How many of the app's points one point of the offer network is worth; 0 or less when unknown. */
        int getExchangeRate(String providerId);

        void forceGridCheck();

        /** A rewarded clip is ready to show. */
        void clipLoaded();

        /** A rewarded clip closed; amount is the reward, 0 when it was not watched. */
        void clipCompleted(String providerId, int amount);
    }

    interface FindContentIntercept {
    }

    interface StartActivityIntercept {
    }

    interface OnWindowFocusChangedListener {
    }

    /** Returns true when the back press was taken. */
    interface OnBackPressedListener {
        boolean onBackPressed();
    }

    interface AdLabelListener {
        void adLabelHeightChanged(int height);
    }

    interface FloaterListener {
        void floaterShown();

        void floaterHidden();
    }

    interface UnityAdManagerCallback {
        void interstitialWasNotShown();
    }
}
