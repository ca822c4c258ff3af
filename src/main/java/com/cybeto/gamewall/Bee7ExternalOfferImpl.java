/*
 * Represents an offer supplied from outside the SDK as an AppOfferV2, filled with fixed values.
 * Only the id, icon, name, video flag, call-to-action text and callback passed to the constructor
 * or create differ between instances. Every other accessor returns a constant such as 0, false,
 * null, EXTERNAL or NOT_CONNECTED, and every setter or action method does nothing. Code that reads
 * the offer type can therefore tell these offers apart, and it reaches the owner's handler through
 * getOfferCallback.
 */
package com.cybeto.gamewall;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cybeto.gamewall.interfaces.Bee7ExternalOffer;
import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;
import com.cybeto.sdk.publisher.appoffer.AppOfferV2;

import java.net.URL;

import org.json.JSONObject;

public class Bee7ExternalOfferImpl implements Bee7ExternalOffer {
    private String id;
    private Drawable icon;
    private String name;
    /**
     * Drives showVideoButton only; no video URL or reward is kept, so getVideoUrl and
     * getVideoReward stay null and 0 even when this is true.
     */
    private boolean videoOffer;
    /**
     * Returned by getOfferCallback; nothing in this class invokes it.
     */
    private OfferCallback offerCallback;
    private String ctaText;

    /**
     * Stores each argument as given without checks, so a null passed here comes back as null from
     * the matching getter; note that ctaText comes before offerCallback in the parameter list.
     */
    public Bee7ExternalOfferImpl(String id, Drawable icon, String name, boolean videoOffer, String ctaText, OfferCallback offerCallback) {
        this.id = id;
        this.icon = icon;
        this.name = name;
        this.videoOffer = videoOffer;
        this.offerCallback = offerCallback;
        this.ctaText = ctaText;
    }

    /**
     * Gives the same object the public constructor would build, typed as the interface.
     */
    public static Bee7ExternalOffer create(String id, Drawable icon, String name, boolean videoOffer, String ctaText, OfferCallback offerCallback){
        return new Bee7ExternalOfferImpl(id, icon, name, videoOffer, ctaText, offerCallback);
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
    public boolean isHidden() {
        return false;
    }

    /**
     * Ignores now, so the offer never expires by time.
     */
    @Override
    public boolean isValid(long now) {
        return true;
    }

    /**
     * Ignores the given state; getState keeps returning NOT_CONNECTED afterwards.
     */
    @Override
    public boolean update(AppOffer.State state) {
        return false;
    }

    @Override
    public int getOrPriority() {
        return 0;
    }

    /**
     * Discards the value, so getOrPriority still returns 0 after this call.
     */
    @Override
    public void setOrPriority(int orPriority) {

    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getCampaignId() {
        return 0;
    }

    /**
     * Returns the same string as getName and getLocalizedShortName; no localization is applied.
     */
    @Override
    public String getLocalizedName() {
        return this.name;
    }

    @Override
    public String getLocalizedShortName() {
        return name;
    }

    @Override
    public String getLocalizedDescription() {
        return null;
    }

    @Override
    public URL getIconUrl(AppOffer.IconUrlSize iconUrlSize) {
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * Discards the value, so getPriority stays 0.
     */
    @Override
    public void setPriority(int priority) {

    }

    @Override
    public double getScore() {
        return 0;
    }

    @Override
    public double getAdjScore() {
        return 0;
    }

    @Override
    public int getImpCnt() {
        return 0;
    }

    @Override
    public double getImpProb() {
        return 0;
    }

    /**
     * Every instance reports EXTERNAL here, whatever arguments it was built with.
     */
    @Override
    public FrequencyCappingConfiguration.OfferType getOfferType() {
        return FrequencyCappingConfiguration.OfferType.EXTERNAL;
    }

    @Override
    public double getFreqCapProbImpForIdx(int freqCapIdx) {
        return 0;
    }

    @Override
    public AppOffer.State getState() {
        return AppOffer.State.NOT_CONNECTED;
    }

    @Override
    public boolean isShowGameWallTitle() {
        return false;
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * Does nothing and never calls the listener, so a caller waiting on it gets no bitmap.
     */
    @Override
    public void getDefaultIconBitmap(Context context, AppOffer.IconUrlSize iconUrlSize, AppOfferDefaultIconListener appOfferDefaultIconListener) {

    }

    @Override
    public AppOfferV2.FlagType getFlag() {
        return null;
    }

    /**
     * Reports the videoOffer flag given at construction.
     */
    @Override
    public boolean showVideoButton() {
        return videoOffer;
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
        return false;
    }

    @Override
    public AppOfferV2.IconEffectType getIconEffect() {
        return null;
    }

    @Override
    public void startInnerApp() {

    }

    /**
     * Returns null; the drawable passed at construction is reachable only through getIcon.
     */
    @Override
    public Drawable getIconDrawable() {
        return null;
    }

    @Override
    public long getLastPlayedTimestamp(Context context) {
        return 0;
    }

    /**
     * Has no effect, so getLastPlayedTimestamp keeps returning 0.
     */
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
    public boolean getTestMode() {
        return false;
    }

    @Override
    public OfferCallback getOfferCallback() {
        return offerCallback;
    }

    @Override
    public String getCtaText() {
        return ctaText;
    }
}
