/*
 * Holds a reward's amounts, identity and display data. The short constructor makes a bare reward
 * of points for one app and campaign; the long one adds names, descriptions and icons. Identity
 * fields are final, while the amounts, the hidden and filterByMax flags, the virtual currency data
 * and the cached icon stay mutable. Localised names are looked up by the default locale's
 * language, with the plain name as fallback, and icon URLs by the IconUrlSize key.
 */
package com.cybeto.sdk.common;

import com.cybeto.sdk.common.util.Utils;

import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * A reward: points of the SDK (bee7 points) and the amount of the game's virtual currency they
 * are worth, with the app they come from (its names and icons) and how they were granted.
 */
public class Reward {

    /**
     * Each size maps to the key under which icon URL maps store that size.
     */
    public enum IconUrlSize {
        SMALL("small"),
        LARGE("large");

        private final String key;

        IconUrlSize(String key) {
            this.key = key;
        }
    }

    /**
     * Only addRewardAmount and setVirtualCurrencyAmount change these two amounts after
     * construction.
     */
    private int bee7Points;
    private int virtualCurrencyAmount;
    private final String appId;
    private final String name;
    private final Map<String, String> l10nNames;
    private final String shortName;
    private final Map<String, String> l10nShortNames;
    private final String description;
    private final Map<String, String> l10nDescriptions;
    private final Map<String, URL> sizeIconUrls;
    private final boolean capped;
    private final long campaignId;
    private String virtualCurrencyName;
    private Map<String, String> l10nVirtualCurrencyNames;
    private Map<String, URL> virtualCurrencyIconUrls;
    private String cachedIconUrl;
    private boolean hidden;
    private boolean filterByMax;

    public Reward(int bee7Points, String appId, long campaignId) {
        // The bare form has no virtual currency amount, no names, descriptions or icons, and is
        // not capped.
        this(bee7Points, 0, appId, null, null, null, null, null, null, null, false, campaignId);
    }

    public Reward(int bee7Points, int virtualCurrencyAmount, String appId, String name, Map<String, String> l10nNames,
            String shortName, Map<String, String> l10nShortNames, String description,
            Map<String, String> l10nDescriptions, Map<String, URL> sizeIconUrls, boolean capped, long campaignId) {
        this.bee7Points = bee7Points;
        this.virtualCurrencyAmount = virtualCurrencyAmount;
        this.appId = appId;
        this.name = name;
        this.l10nNames = l10nNames;
        this.shortName = shortName;
        this.l10nShortNames = l10nShortNames;
        this.description = description;
        this.l10nDescriptions = l10nDescriptions;
        this.sizeIconUrls = sizeIconUrls;
        this.capped = capped;
        this.campaignId = campaignId;
    }

    public int getBee7Points() {
        return bee7Points;
    }

    public int getVirtualCurrencyAmount() {
        return virtualCurrencyAmount;
    }

    /**
     * Replaces only the currency amount, leaving bee7Points untouched, unlike addRewardAmount.
     */
    public void setVirtualCurrencyAmount(int virtualCurrencyAmount) {
        this.virtualCurrencyAmount = virtualCurrencyAmount;
    }

    /**
     * Adds to both totals; a negative argument lowers them, and int sums past the range wrap
     * around.
     */
    public void addRewardAmount(int points, int virtualCurrencyAmount) {
        this.bee7Points += points;
        this.virtualCurrencyAmount += virtualCurrencyAmount;
    }

    public String getAppId() {
        return appId;
    }

    public long getCampaignId() {
        return campaignId;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isFilterByMax() {
        return filterByMax;
    }

    public void setFilterByMax(boolean filterByMax) {
        this.filterByMax = filterByMax;
    }

    public String getLocalizedName() {
        return localized(l10nNames, name);
    }

    public URL getIconUrl(IconUrlSize size) {
        // Returns null when no icon map was given or the map has no entry for that size.
        return sizeIconUrls == null ? null : sizeIconUrls.get(size.key);
    }

    public void setCachedIconUrl(String cachedIconUrl) {
        this.cachedIconUrl = cachedIconUrl;
    }

    /**
     * The name and icons of the virtual currency the amount is in (set where the reward is shown
     * in another app's currency).
     */
    public void setVirtualCurrency(String name, Map<String, String> l10nNames, Map<String, URL> iconUrls) {
        this.virtualCurrencyName = name;
        this.l10nVirtualCurrencyNames = l10nNames;
        this.virtualCurrencyIconUrls = iconUrls;
    }

    public String getLocalizedVirtualCurrencyName() {
        return localized(l10nVirtualCurrencyNames, virtualCurrencyName);
    }

    public URL getVirtualCurrencyIconUrl(IconUrlSize size) {
        return virtualCurrencyIconUrls == null ? null : virtualCurrencyIconUrls.get(size.key);
    }

    /**
     * Looks up the language code of the default locale, such as de for de_DE; a missing map, a
     * missing key or a value that Utils.hasText rejects all yield the fallback, which may itself
     * be null.
     */
    private static String localized(Map<String, String> l10n, String fallback) {
        if (l10n != null) {
            String value = l10n.get(Locale.getDefault().getLanguage());
            if (Utils.hasText(value)) {
                return value;
            }
        }
        return fallback;
    }

    @Override
    public String toString() {
        // Leaves out the descriptions, icons and virtual currency fields.
        return "Reward [bee7Points=" + bee7Points + ", virtualCurrencyAmount=" + virtualCurrencyAmount + ", appId="
                + appId + ", name=" + name + ", capped=" + capped + ", campaignId=" + campaignId + ", hidden="
                + hidden + ", filterByMax=" + filterByMax + "]";
    }
}
