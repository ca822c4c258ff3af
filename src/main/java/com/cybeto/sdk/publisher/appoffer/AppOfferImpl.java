/*
 * Wraps one advertiser entry of the publisher configuration as an AppOffer, and most getters read
 * straight through to that entry. The installed state is fixed when the object is built. Priority
 * starts at the configured value and can then be overwritten. Localized texts are picked by the
 * device's current language, with the configured plain text as the fallback. The last-played time
 * is kept per offer id in a private preferences file, so both timestamp methods need a Context and
 * share that file. Frequency-capping probabilities come from the configured list, indexed by
 * impression number.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;
import com.cybeto.sdk.publisher.PublisherConfiguration;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An offer of an advertiser from the publisher's configuration.
 */
public class AppOfferImpl implements AppOffer {

    /**
     * Side in pixels of the default icon; both width and height use it.
     */
    private static final int DEFAULT_ICON_SIZE = 64;
    /**
     * Name of the preferences file that holds, under each offer id, the time in milliseconds the
     * offer was last played.
     */
    private static final String PREF_LAST_PLAYED = "bee7LastPlayed";

    private final PublisherConfiguration.Advertiser configuration;
    private final State state;
    /**
     * Not final: it starts as the configured priority, and once setPriority overwrites it the
     * configuration's value is no longer consulted.
     */
    private int priority;

    /**
     * @param connected whether the advertiser is installed
     */
    public AppOfferImpl(PublisherConfiguration.Advertiser configuration, boolean connected) {
        this.configuration = configuration;
        // The state is decided once here, so a later install or uninstall is not reflected by this
        // instance.
        this.state = connected ? State.CONNECTED : State.NOT_CONNECTED;
        this.priority = configuration.getPriority();
    }

    public PublisherConfiguration.Advertiser getConfiguration() {
        return configuration;
    }

    @Override
    public String getId() {
        return configuration.getId();
    }

    @Override
    public long getCampaignId() {
        return configuration.getCampaignId();
    }

    @Override
    public String getLocalizedName() {
        return localized(configuration.getAssets().getL10nNames(), configuration.getName());
    }

    @Override
    public String getLocalizedShortName() {
        return localized(configuration.getAssets().getL10nShortNames(), configuration.getShortName());
    }

    @Override
    public String getLocalizedDescription() {
        return localized(configuration.getAssets().getL10nDescriptions(), configuration.getDescription());
    }

    private static String localized(Map<String, String> l10n, String fallback) {
        // Only the language code is used as the key, so with a French default locale the key is
        // "fr" and a map entry such as "fr_FR" never matches. A null map, a missing language or a
        // null value all fall back.
        String value = l10n == null ? null : l10n.get(Locale.getDefault().getLanguage());
        return value != null ? value : fallback;
    }

    @Override
    public URL getIconUrl(IconUrlSize size) {
        Map<String, URL> urls = configuration.getAssets().getSizeIconUrls();
        // Returns null both when no size map is configured and when the requested size's key is
        // absent.
        return urls == null ? null : urls.get(size.getKey());
    }

    @Override
    public Drawable getIconDrawable() {
        return null;
    }

    /**
     * The default icon is a plain square in a colour of the offer's id.
     */
    @Override
    public void getDefaultIconBitmap(Context context, IconUrlSize size, AppOfferDefaultIconListener listener) {
        Bitmap icon = Bitmap.createBitmap(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, Bitmap.Config.ARGB_8888);
        // Masking keeps the low 16 bits, so the value is non-negative even for a negative hash,
        // and the modulo maps it onto 0..359 degrees. For example, a masked value of 400 gives hue
        // 40. The same id therefore always gets the same colour.
        float hue = (getId().hashCode() & 0xffff) % 360;
        icon.eraseColor(Color.HSVToColor(new float[] {hue, 0.6f, 0.8f}));
        // The listener is called synchronously, before this method returns; the context and size
        // arguments are not used.
        listener.onDefaultIcon(icon);
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public boolean isShowGameWallTitle() {
        return configuration.isShowGWTitle();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", getId());
            // The name written is the localized one, so the JSON differs with the device language.
            json.put("name", getLocalizedName());
            json.put("state", state.toString());
            json.put("priority", priority);
        } catch (JSONException e) {
            // Turned into an unchecked exception so that callers of toJson need not handle
            // JSONException.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public boolean showVideoButton() {
        return configuration.showVideoButton();
    }

    @Override
    public String getVideoUrl() {
        return configuration.getVideoUrl();
    }

    @Override
    public String getCreativeUrl() {
        return configuration.getCreativeUrl();
    }

    @Override
    public int getVideoReward() {
        return configuration.getVideoReward();
    }

    @Override
    public boolean isInnerApp() {
        return false;
    }

    @Override
    public void startInnerApp() {
    }

    @Override
    public long getLastPlayedTimestamp(Context context) {
        // Returns 0 when this offer was never played, or when the preferences were cleared.
        return context.getSharedPreferences(PREF_LAST_PLAYED, Context.MODE_PRIVATE).getLong(getId(), 0);
    }

    @Override
    public void updateLastPlayedTimestamp(Context context) {
        // commit writes synchronously, so the new time is stored when the method returns.
        context.getSharedPreferences(PREF_LAST_PLAYED, Context.MODE_PRIVATE).edit()
                .putLong(getId(), System.currentTimeMillis()).commit();
    }

    @Override
    public boolean showUserRatings() {
        // Any positive rating turns the rating display on; zero or a negative value hides it.
        return configuration.getUserRatings() > 0;
    }

    @Override
    public double getUserRating() {
        return configuration.getUserRatings();
    }

    @Override
    public double getScore() {
        return configuration.getScore();
    }

    @Override
    public double getAdjScore() {
        return configuration.getScore();
    }

    @Override
    public int getImpCnt() {
        return 0;
    }

    @Override
    public double getImpProb() {
        // Always the probability of the first impression, index 0.
        return getFreqCapProbImpForIdx(0);
    }

    @Override
    public FrequencyCappingConfiguration.OfferType getOfferType() {
        return configuration.getOfferType();
    }

    /**
     * The configured probability of the index-th impression; past the list, the last one; 1 when
     * none is configured.
     */
    @Override
    public double getFreqCapProbImpForIdx(int index) {
        List<Double> probs = configuration.getFreqCapProbImp();
        if (probs == null || probs.isEmpty()) {
            return 1;
        }
        // The index is clamped to the last entry. With [1.0, 0.5, 0.2], index 1 gives 0.5 and
        // index 7 gives 0.2. A negative index is not clamped and makes get throw.
        return probs.get(Math.min(index, probs.size() - 1));
    }

    @Override
    public boolean getTestMode() {
        return false;
    }

    @Override
    public String toString() {
        return "AppOfferImpl [id=" + getId() + ", state=" + state + "]";
    }
}
