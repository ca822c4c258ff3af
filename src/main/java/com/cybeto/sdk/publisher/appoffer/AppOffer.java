/*
 * Defines what the game wall and ad units read from an offer: localized texts, icon URLs by size,
 * the icon drawable and video details. It also covers ranking values (priority, scores, impression
 * count and probability) and frequency-capping data. The default icon is delivered through an
 * AppOfferDefaultIconListener rather than returned. Last-played timestamps are read and updated
 * with a Context passed in.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;

import java.net.URL;

import org.json.JSONObject;

/**
 * An app offered on the game wall or in an ad unit: its names, icons and video, how it ranks and
 * is capped, and whether it is connected (installed and rewarding).
 */
public interface AppOffer {

    enum State {
        NOT_CONNECTED,
        CONNECTED
    }

    enum IconUrlSize {
        SMALL("small"),
        LARGE("large");

        private final String key;

        IconUrlSize(String key) {
            this.key = key;
        }

        /** The key of the size in the configuration's icon URLs. */
        public String getKey() {
            return key;
        }
    }

    String getId();

    long getCampaignId();

    String getLocalizedName();

    String getLocalizedShortName();

    String getLocalizedDescription();

    URL getIconUrl(IconUrlSize size);

    Drawable getIconDrawable();

    /**
     * Returns nothing; the bitmap arrives through listener.onDefaultIcon.
     */
    void getDefaultIconBitmap(Context context, IconUrlSize size, AppOfferDefaultIconListener listener);

    int getPriority();

    /**
     * Priority is the only ranking value here that callers can set.
     */
    void setPriority(int priority);

    State getState();

    boolean isShowGameWallTitle();

    JSONObject toJson();

    boolean showVideoButton();

    String getVideoUrl();

    String getCreativeUrl();

    int getVideoReward();

    boolean isInnerApp();

    void startInnerApp();

    long getLastPlayedTimestamp(Context context);

    void updateLastPlayedTimestamp(Context context);

    boolean showUserRatings();

    double getUserRating();

    double getScore();

    double getAdjScore();

    int getImpCnt();

    double getImpProb();

    FrequencyCappingConfiguration.OfferType getOfferType();

    /**
     * Takes an index and returns a double, separate from the offer's own getImpProb.
     */
    double getFreqCapProbImpForIdx(int index);

    boolean getTestMode();
}
