/*
 * Adapts promo configuration entries into an AppOfferV2 offer that the publisher side can rank and
 * display. There are three constructors: one takes a campaign offer with video, creative, tracking
 * URLs and a reward; one takes a plain app entry with a currency icon URL and an auto-connect
 * flag; one takes only an id and a name. When no icon URL is configured, each falls back to one
 * that PromoHelper derives from the app id. Many interface methods return fixed values such as
 * zero scores, a null flag, not hidden and always valid. The state that changes after construction
 * is priority, orPriority and the connection state that update moves.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;
import com.cybeto.sdk.publisher.PromoConfiguration;
import com.cybeto.sdk.publisher.PromoHelper;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class PromoAppOffer implements AppOfferV2 {

  private String appId;
  private long campaignId;
  private String name;
  private String iconUrl;
  private String videoUrl;
  private String creativeUrl;
  private String actionUrl;
  private String clickUrl;
  private String impressionUrl;
  private int reward;
  private String currencyUrl;
  private boolean autoConnect;
  /**
   * Changed through setPriority, independently of orPriority.
   */
  private int priority;
  /**
   * A separate ordering value, changed only through setOrPriority.
   */
  private int orPriority;
  private boolean showVideoButton;
  private AppOffer.State state;
  private String signature;
  /**
   * Supplied by the caller of the offer constructor, unlike impressionUrl, which comes from the
   * offer configuration itself.
   */
  private String impressionsUrl;

  public PromoAppOffer(PromoConfiguration.OfferConfiguration config, int priority, String impsUrl) {
    appId = config.getAppId();
    campaignId = config.getOfferId();
    name = config.getName();
    iconUrl = config.getIconUrl();
    // When the configured icon URL has no text, an icon URL derived from the app id is used
    // instead.
    if (!Utils.hasText(iconUrl)) {
      iconUrl = PromoHelper.getIconUrl(appId);
    }
    videoUrl = config.getVideoUrl();
    creativeUrl = config.getCreativeUrl();
    actionUrl = config.getActionUrl();
    clickUrl = config.getClickUrl();
    impressionUrl = config.getImpressionUrl();
    reward = config.getReward();

    // Campaign offers carry no currency icon and are never auto-connected.
    currencyUrl = null;
    autoConnect = false;
    this.priority = priority;
    // orPriority starts equal to priority, so both orderings agree until one of them is changed.
    orPriority = priority;
    // Every campaign offer starts as NOT_CONNECTED, and only update changes it afterwards.
    state = State.NOT_CONNECTED;
    // The video button is offered only when the configuration supplied a video URL with text.
    showVideoButton = Utils.hasText(videoUrl);
    signature = config.getSignature();

    impressionsUrl = impsUrl;
  }

  public PromoAppOffer(PromoConfiguration.AppConfiguration config, int priority) {
    appId = config.getAppId();
    // App entries have no campaign, so the campaign id is 0, all creative and tracking URLs are
    // null and the reward is 0.
    campaignId = 0;
    name = config.getName();
    iconUrl = config.getIconUrl();
    if (!Utils.hasText(iconUrl)) {
      iconUrl = PromoHelper.getIconUrl(appId);
    }
    videoUrl = null;
    creativeUrl = null;
    actionUrl = null;
    clickUrl = null;
    impressionUrl = null;
    reward = 0;
    currencyUrl = config.getCurrencyUrl();
    // Falls back to a virtual-currency icon URL derived from the app id when none is configured.
    if (!Utils.hasText(currencyUrl)) {
      currencyUrl = PromoHelper.getVcIconUrl(appId);
    }
    autoConnect = config.isAutoConnect();
    this.priority = priority;
    showVideoButton = false;
    signature = "";
  }

  /**
   * Builds an offer from an id and a name alone, always using the icon and currency URLs derived
   * from the id.
   */
  public PromoAppOffer(String id, String appName, int priority) {
    appId = id;
    campaignId = 0;
    name = appName;
    iconUrl = PromoHelper.getIconUrl(appId);
    videoUrl = null;
    creativeUrl = null;
    actionUrl = null;
    clickUrl = null;
    impressionUrl = null;
    reward = 0;
    currencyUrl = PromoHelper.getVcIconUrl(appId);
    autoConnect = false;
    this.priority = priority;
    showVideoButton = false;
  }

  @Override
  public FlagType getFlag() {
    return null;
  }

  @Override
  public IconEffectType getIconEffect() {
    return null;
  }

  @Override
  public int getOrPriority() {
    return orPriority;
  }

  @Override
  public void setOrPriority(int priority) {
    orPriority = priority;
  }

  @Override
  public boolean isInnerApp() {
    return false;
  }

  @Override
  public void startInnerApp() {
  }

  @Override
  public String getId() {
    return appId;
  }

  @Override
  public long getCampaignId() {
    return campaignId;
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
    return null;
  }

  /**
   * Ignores the requested size and parses the stored string on every call. It returns null both
   * when there is no icon URL and when the string is not a valid URL, and it logs the second case
   * at debug level.
   */
  @Override
  public URL getIconUrl(IconUrlSize size) {
    if (Utils.hasText(iconUrl)) {
      URL result = null;
      try {
        result = new URL(iconUrl);
      } catch (MalformedURLException e) {
        Logger.debug("PromoAppOffer", e, "Failed to parse icon url");
      }
      return result;
    }

    return null;
  }

  @Override
  public Drawable getIconDrawable() {
    return null;
  }

  @Override
  public void getDefaultIconBitmap(Context ctx,
                                   IconUrlSize size,
                                   AppOfferDefaultIconListener listener) {
  }

  @Override
  public long getLastPlayedTimestamp(Context ctx) {
    return 0;
  }

  @Override
  public void updateLastPlayedTimestamp(Context ctx) {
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

  @Override
  public FrequencyCappingConfiguration.OfferType getOfferType() {
    // Every instance reports itself as a cross-promo offer, whichever constructor built it.
    return FrequencyCappingConfiguration.OfferType.CROSS_PROMO;
  }

  @Override
  public double getFreqCapProbImpForIdx(int index) {
    return 0;
  }

  @Override
  public boolean showVideoButton() {
    return showVideoButton;
  }

  @Override
  public String getVideoUrl() {
    return videoUrl;
  }

  @Override
  public String getCreativeUrl() {
    return creativeUrl;
  }

  @Override
  public int getVideoReward() {
    return reward;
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
  public State getState() {
    return state;
  }

  @Override
  public boolean isHidden() {
    return false;
  }

  /**
   * Ignores the given time, so the offer never expires.
   */
  @Override
  public boolean isValid(long currentTimeMillis) {
    return true;
  }

  /**
   * Returns true only when the state actually changes. For example, calling it with NOT_CONNECTED
   * on an offer already in NOT_CONNECTED returns false and leaves the state unchanged.
   */
  @Override
  public boolean update(State newState) {
    boolean changed = false;
    if (state != newState) {
      changed = true;
      state = newState;
    }
    return changed;
  }

  @Override
  public JSONObject toJson() {
    return null;
  }

  @Override
  public boolean isShowGameWallTitle() {
    return false;
  }

  public String getActionUrl() {
    return actionUrl;
  }

  public String getClickUrl() {
    return clickUrl;
  }

  public String getImpressionUrl() {
    return impressionUrl;
  }

  public String getCurrencyUrl() {
    return currencyUrl;
  }

  public boolean isAutoConnect() {
    return autoConnect;
  }

  public String getSignature() {
    return signature;
  }

  /**
   * Returns the impsUrl passed to the offer constructor. This is a different value from
   * getImpressionUrl.
   */
  public String getImpressionsUrl() {
    return impressionsUrl;
  }
}
