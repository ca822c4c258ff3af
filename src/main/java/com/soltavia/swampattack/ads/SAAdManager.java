/*
 * Connects the game to the ad library and relays the activity's lifecycle to the interstitials.
 * The constructor starts O7Ads with callbacks that map soft pause and resume onto MainActivity's
 * static calls. onGridReady must run before the interstitial manager is started, and the game must
 * call setPage on every screen change so that showInterstitial gets the two most recent pages.
 */
package com.soltavia.swampattack.ads;

import android.app.Activity;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.events.DefaultEventLogger;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Util;
import com.soltavia.swampattack.MainActivity;
import com.soltavia.swampattack.ads.interstitials.InterstitialManager;

/**
 * The game's ads: the O7 ads library (O7Ads), its events and ad summary going to BigQuery, and
 * the InterstitialManager deciding when an interstitial is fetched and shown. The game is paused
 * while a full-screen ad covers it. An interstitial is shown on the move between the last two
 * pages the game reported, if the config allows that move.
 */
public class SAAdManager {

    /**
     * The settings screen offers the O7 ads library's provider lists, not the older ad manager's.
     */
    public static final boolean USE_O7_ADS_LIBRARY = true;

    private final Activity mActivity;
    private final InterstitialManager mInterstitialManager = new InterstitialManager();
    /**
     * Both fields start empty, so until setPage has been called twice the pair passed on holds ""
     * for the missing page.
     */
    private String mPreviousPage = "";
    private String mCurrentPage = "";

    public SAAdManager(Activity activity, DefaultEventLogger eventLogger) {
        mActivity = activity;
        O7Ads.init(activity, new O7SoftCallbacks() {
            @Override
            public void softPause(O7AdInfo o7AdInfo) {
                MainActivity.pauseApp();
            }

            @Override
            public void softResume(O7AdInfo o7AdInfo) {
                MainActivity.resumeApp();
            }
        }, eventLogger, eventLogger.getBQTracker());
    }

    /**
     * The grid is ready: the interstitials start from the ad config of the stored grid, once one
     * is stored (on a first start the grid is ready before it is downloaded).
     */
    public void onGridReady() {
        // With no stored grid response, initialize is skipped, and only a later onGridReady call
        // can start the interstitials.
        if (Util.haveData(mActivity, GridManager.FILE_JSON_RESPONSE)) {
            mInterstitialManager.initialize(mActivity);
        }
    }

    public void onResume() {
        mInterstitialManager.onResume(mActivity);
    }

    public void onPause() {
        mInterstitialManager.onPause(mActivity);
        // The interstitial manager is paused before the ad library itself.
        O7Ads.onPause();
    }

    public void setPage(String page) {
        // For example, setPage("menu") and then setPage("level") leave the pair "menu" → "level"
        // for showInterstitial.
        mPreviousPage = mCurrentPage;
        mCurrentPage = page;
    }

    public void showInterstitial() {
        mInterstitialManager.showInterstitial(mPreviousPage, mCurrentPage);
    }

    public boolean isInterstitialReady() {
        // Readiness comes straight from O7Ads, not from the interstitial manager's config.
        return O7Ads.getInterstitials().isLoaded();
    }
}
