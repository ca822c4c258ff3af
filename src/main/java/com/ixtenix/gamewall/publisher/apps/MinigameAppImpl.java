/*
 * Adapts a mini-game to the AppOffer interface so it can be handled like an app offer. The icon,
 * the name and the launching Callable are its only real data; start runs the Callable and returns
 * false on any exception. Most AppOffer methods return fixed neutral values (empty strings, zero,
 * null or false), and the mutators do nothing, so the offer's state never changes.
 */
package com.ixtenix.gamewall.publisher.apps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;
import com.ixtenix.funnetworks.util.Logger;

import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MinigameAppImpl implements MinigameApp, AppOffer {

    private Drawable icon;
    private String name;
    
    private Callable<Boolean> runMinigame;
    
    public MinigameAppImpl(Drawable icon, String name, Callable<Boolean> runMinigame) {
        this.icon = icon;
        this.name = name;
        this.runMinigame = runMinigame;
    }

    /**
     * Loads icon and name from resource IDs; Resources throws if either ID is unknown.
     */
    public static MinigameApp create(Resources res, int iconRID, int nameRID, Callable<Boolean> runMinigame) {
        return new MinigameAppImpl(res.getDrawable(iconRID), res.getString(nameRID), runMinigame);
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean start() {
        try {
            // A null result from the Callable fails unboxing with NullPointerException, which is
            // caught below and reported as false.
            return runMinigame.call().booleanValue();
        } catch (Exception e) {
            Logger.error("Can't start mini-game '" + name + "' because: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String getId() {
        // Returns an empty ID; together with campaign ID 0 below, the mini-game carries no offer
        // identifiers.
        return "";
    }

    @Override
    public long getCampaignId() {
        return 0;
    }

    @Override
    public String getLocalizedName() {
        return name;
    }

    @Override
    public String getLocalizedShortName() {
        return name;
    }

    @Override
    public String getLocalizedDescription() {
        return "";
    }

    @Override
    public URL getIconUrl(IconUrlSize size) {
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public State getState() {
        // Always reports CONNECTED, whether or not the mini-game has ever been started.
        return State.CONNECTED;
    }

    @Override
    public boolean isShowGameWallTitle() {
        return false;
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    @Override
    public void getDefaultIconBitmap(Context context, IconUrlSize iconSize, AppOfferDefaultIconListener listener) {
        
    }

    @Override
    public boolean showVideoButton() {
        return false;
    }

    @Override
    public String getVideoUrl() {
        return null;
    }

    @Override
    public String getCreativeUrl() {
        return null;
    }

    @Override
    public int getVideoReward() {
        return 0;
    }

    @Override
    public boolean isInnerApp() {
        // Returns true; startInnerApp is the method that actually launches it.
        return true;
    }

    @Override
    public void startInnerApp() {
        // Discards start's boolean result, so a failed launch shows up only in the log.
        start();
    }

    @Override
    public Drawable getIconDrawable() {
        return icon;
    }

    @Override
    public long getLastPlayedTimestamp(Context context) {
        return 0;
    }

    @Override
    public void updateLastPlayedTimestamp(Context context) {
    }

    @Override
    public boolean showUserRatings() {
        return false;
    }

    @Override
    public double getUserRating() {
        return 0;
    }

    @Override
    public double getFreqCapProbImpForIdx(int index) {
        return 0;
    }

    @Override
    public FrequencyCappingConfiguration.OfferType getOfferType() {
        return null;
    }

    @Override
    public double getImpProb() {
        // Impression probability is 1 while counts and scores stay 0, so these frequency figures
        // never vary.
        return 1;
    }

    @Override
    public int getImpCnt() {
        return 0;
    }

    @Override
    public double getAdjScore() {
        return 0.0f;
    }

    @Override
    public double getScore() {
        return 0.0f;
    }

    @Override
    public void setPriority(int priority) {
    }

    @Override
    public boolean getTestMode() {
        return false;
    }
}
