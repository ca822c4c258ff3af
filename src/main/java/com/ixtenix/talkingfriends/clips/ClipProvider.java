/*
 * Holds what every rewarded-clip provider shares. The clip manager assigns the grid name,
 * position, timeout, manager and grid params, then marks setup done. It loads through
 * loadClipAndCheckIfDisabled, which gives up when loading was stopped after the request was
 * submitted. Subclasses implement loading and showing, keep hasClip current, and report the closed
 * clip through videoCompleted, which passes the provider id and the reward to the app callback.
 * preloadVideoDelayed asks the manager for the next clip.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

/**
 * One rewarded-clip source in the clip manager's waterfall. The manager sets it up once from its
 * grid entry, asks it to load (blocking, on the manager's thread) and to show; the provider reports
 * the watched clip through videoCompleted, which hands the reward to the app.
 */
public abstract class ClipProvider<G extends BaseAdManager.GridParams> {
    private static final String TAG = "ClipProvider";

    /**
     * Volatile because SDK callbacks on other threads set it while the manager's thread reads it.
     */
    protected volatile boolean hasClip;
    /**
     * In milliseconds; subclasses compare elapsed milliseconds against it.
     */
    protected long timeout;
    /**
     * When the manager submitted the current load; compared with the manager's stop time so that a
     * stop issued after submission cancels the load.
     */
    protected long submitTime;
    protected BaseClipManager clipManager;
    protected boolean checkPointsOnLoadClip;

    private G gridParams;
    private boolean setupDone;
    private String gridName;
    /**
     * -1 until the manager assigns a place in the waterfall.
     */
    private int position = -1;
    private boolean shouldClearTms = true;
    private long timestamp;
    private int payload;

    public abstract String getProviderID();

    public abstract String getIAPUID();

    /** Blocks until a clip is ready or the load fails; true when one is ready. */
    public abstract boolean loadClip();

    public abstract boolean showClip();

    protected abstract G newGridParams();

    /** The provider's id in the grid's caps and in events. */
    public String getO7CallProviderID() {
        return getProviderID();
    }

    public boolean haveClip() {
        return hasClip;
    }

    /** A volatile clip may vanish before it is shown, so it never counts as available. */
    public boolean isVolatile() {
        return false;
    }

    public void setup() {
    }

    boolean setupDone() {
        return setupDone;
    }

    void markSetupDone() {
        setupDone = true;
    }

    void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    void setClipManager(BaseClipManager clipManager) {
        this.clipManager = clipManager;
    }

    void setCheckPointsOnLoadClip(boolean checkPointsOnLoadClip) {
        this.checkPointsOnLoadClip = checkPointsOnLoadClip;
    }

    /**
     * The grid entry's params are the JSON of this provider's GridParams; missing or broken params
     * leave the defaults. A timeout given there ("_c":{"t":seconds}) replaces the manager's.
     */
    void setGridParams(String params) {
        // When read gives null, gridParams stays null and getGridParams later supplies defaults. A
        // grid timeout of 30 becomes 30000 ms here; 0 or less keeps the manager's timeout.
        G gp = BaseAdManager.GridParams.read(newGridParams(), params, getProviderID());
        gridParams = gp;
        if (gp != null && gp.cfg.timeout > 0) {
            timeout = gp.cfg.timeout * 1000L;
        }
    }

    protected G getGridParams() {
        // Created lazily, so subclasses always get params, the defaults when none were read.
        if (gridParams == null) {
            gridParams = newGridParams();
        }
        return gridParams;
    }

    void setGridName(String gridName) {
        this.gridName = gridName;
    }

    String getGridName() {
        return gridName;
    }

    void setPosition(int position) {
        this.position = position;
    }

    int getPosition() {
        return position;
    }

    void setSubmitTime(long submitTime) {
        this.submitTime = submitTime;
    }

    void setShouldClearTms(boolean shouldClearTms) {
        this.shouldClearTms = shouldClearTms;
    }

    boolean shouldClearTms() {
        return shouldClearTms;
    }

    /** Loads unless the manager stopped loading after this request was submitted. */
    boolean loadClipAndCheckIfDisabled() {
        // The comparison is strict: a stop recorded in the same millisecond as the submission does
        // not cancel the load.
        if (clipManager != null && clipManager.getTmStopLoading() > submitTime) {
            return false;
        }
        return loadClip();
    }

    protected Activity getActivity() {
        return AdManager.getAdManagerCallback().getActivity();
    }

    protected AdManager getAdManager() {
        return AdManager.getAdManagerCallback().getAdManager();
    }

    protected boolean isInDebugMode() {
        return AdManager.getAdManagerCallback().isInDebugMode();
    }

    protected boolean isInTestMode() {
        return getAdManager().runAdsInTestMode();
    }

    protected boolean canUseOver13AdPositions() {
        return BaseAdManager.canUseOver13AdPositions();
    }

    /** A 13+ variant can be used only past the age gate. */
    protected boolean canUse(boolean is13plus) {
        return !is13plus || canUseOver13AdPositions();
    }

    protected int getPoints() {
        return 0;
    }

    protected boolean spendPoints(Activity activity, int points) {
        return true;
    }

    public void checkPoints() {
        if (clipManager != null) {
            clipManager.checkPoints();
        }
    }

    /** The reward of one watched clip: the provider's own points, else the app's default. */
    public int getAmount() {
        int points = getPoints();
        // The base getPoints gives 0, so the app default applies; a subclass returning 25 earns
        // 25.
        return points > 0 ? points : BaseClipManager.defaultClipPoints;
    }

    public boolean canOnlyGiveGC() {
        return false;
    }

    protected void videoCompleted() {
        videoCompleted(getAmount(), false);
    }

    protected void videoCompleted(int amount) {
        videoCompleted(amount, false);
    }

    /** The clip closed: amount is the reward earned, 0 when it was not watched to the end. */
    protected void videoCompleted(int amount, boolean onlyGC) {
        Logger.debug(TAG, getProviderID() + " videoCompleted amount=" + amount);
        if (clipManager != null) {
            clipManager.dismissProgressDialog();
        }
        // The callback receives the amount even when it is 0, so the app also hears about a clip
        // closed early.
        AdManager.getAdManagerCallback().clipCompleted(getProviderID(), amount);
    }

    protected void preloadVideo() {
        // Both no-argument forms take the delayed path and leave volatile providers out.
        preloadVideoDelayed(false);
    }

    protected void preloadVideoDelayed() {
        preloadVideoDelayed(false);
    }

    /** The next clip is loaded after the grid's preload delay when preloading is on. */
    protected void preloadVideoDelayed(boolean forceVolatiles) {
        if (clipManager != null && clipManager.canUseVideoClipPreloading()) {
            clipManager.loadClipDelayed(forceVolatiles);
        }
    }

    /** Stamps the show with the time and a payload for the ad's fingerprint. */
    protected void setTimestampAndPayload() {
        timestamp = System.currentTimeMillis();
        // The payload is the last five decimal digits of the time in milliseconds: 123456789 gives
        // 56789, always between 0 and 99999.
        payload = (int) (timestamp % 100000);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getPayload() {
        return payload;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onNewIntent() {
    }

    public void cleanUp() {
    }

    @Override
    public String toString() {
        return getProviderID();
    }
}
