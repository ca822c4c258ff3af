/*
 * Shared state and bookkeeping for banner providers, typed by the provider's grid-params class. A
 * load cycle starts with markStartLoading, which stamps the start time, clears failReason and
 * counts a request. The subclass's requestFreshAd follows, then markLoadedOK or markLoadFailed,
 * each reporting the elapsed time and the UCB stats to the manager. Showing and hiding call the
 * switchToActive and switchedToIdle hooks and post visibility changes to the UI thread. The quota,
 * weight and fingerprint fields are plain values read by the waterfall's ordering and the barcode.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The common part of the banner providers: the provider builds its view once in setup (and puts it
 * in the ad container with setupLayout), loads into it in requestFreshAd, and the manager shows
 * and hides it. Grid params come from the provider's grid entry.
 */
public abstract class AdProviderBase<G extends BaseAdManager.GridParams> extends AdProvider {

    /** The fingerprint's payload and time of one ad, painted in the ad's barcode. */
    public static class FingerprintPayload {
        /**
         * Both values are fixed when the object is built, so a new time needs a new instance,
         * which setTimestampAndPayload creates.
         */
        public final long timestamp = System.currentTimeMillis();
        /**
         * The last five decimal digits of the milliseconds, 0 to 99999 for a non-negative clock:
         * 1234567890123 gives 90123.
         */
        public final int payload = (int) (timestamp % 100000);
    }

    /** What the personalised waterfall keeps of a provider between runs. */
    public static class AdProviderStats implements NonObfuscatable {
        /**
         * AdProviderUCB.request and impression count these two; the averages change only through
         * its setters and resetStats.
         */
        public long numberOfRequests;
        public long numberOfImpressions;
        public double upperCumulativeAverage;
        public double lowerCumulativeAverage;
    }

    protected final BaseAdManager adManager;
    protected final int width;
    protected String name;
    protected boolean is13plus;
    protected int index;
    /**
     * Set by the subclass when a load fails. markStartLoading clears it, markLoadFailed maps it to
     * a status and adFailed maps it to an event name.
     */
    protected String failReason;
    /** The view is hidden whenever another provider shows. */
    protected boolean alwaysHide;

    /**
     * Null until setGridParams runs; if getGridParams is called first, it fills this with
     * newGridParams defaults.
     */
    private G gridParams;
    private String remoteGridName;
    /**
     * Only disable changes this, and nothing in this class sets it back to true.
     */
    private boolean enabled = true;
    private float weight, weightDelta;
    private long lastLoadTime;
    private long tmStartLoading;
    private boolean showQuotaSpent;
    /**
     * Starts with the time the provider was built; setTimestampAndPayload replaces it for each ad.
     */
    private FingerprintPayload fingerprintPayload = new FingerprintPayload();
    private final AdProviderUCB adProviderUCB = new AdProviderUCB();

    public AdProviderBase(BaseAdManager adManager) {
        // The default width of 320 gives the 50 dp banner height (see getHeight).
        this(adManager, 320);
    }

    public AdProviderBase(BaseAdManager adManager, int width) {
        this.adManager = adManager;
        this.width = width;
    }

    protected abstract View getAdView();

    protected abstract G newGridParams();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    protected void disable() {
        enabled = false;
    }

    @Override
    public boolean isOffLine() {
        return false;
    }

    @Override
    public void setup() {
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    /** The grid entry's params are this provider's GridParams as JSON; broken ones keep the defaults. */
    @Override
    public void setGridParams(String params) {
        // Each call starts again from a fresh newGridParams object, so values from an earlier set
        // of params are replaced, not merged.
        gridParams = BaseAdManager.GridParams.read(newGridParams(), params, getName());
    }

    protected G getGridParams() {
        if (gridParams == null) {
            gridParams = newGridParams();
        }
        return gridParams;
    }

    @Override
    public void setRemoteGridName(String name) {
        remoteGridName = name;
    }

    @Override
    public void setWeight(float weight) {
        this.weight = weight;
    }

    @Override
    public void setWeightDelta(float weightDelta) {
        this.weightDelta = weightDelta;
    }

    protected boolean isTestMode() {
        return adManager.runAdsInTestMode();
    }

    @Override
    public long getLastLoadTime() {
        return lastLoadTime;
    }

    @Override
    public void markStartLoading() {
        tmStartLoading = System.currentTimeMillis();
        // Clearing the reason here keeps one left over from an earlier failure from being counted
        // against this load.
        failReason = null;
        adProviderUCB.request();
    }

    protected void setLastLoadTime() {
        lastLoadTime = System.currentTimeMillis();
    }

    protected void resetLastLoadTime() {
        lastLoadTime = 0;
    }

    @Override
    public void markLoadedOK() {
        setLastLoadTime();
        adProviderUCB.impression();
        // Status 0 marks success, and the time is in milliseconds since markStartLoading; the same
        // live stats object is passed on every call.
        adManager.updateStats(getName(), 0, System.currentTimeMillis() - tmStartLoading);
        adManager.updateUcbStats(getName(), adProviderUCB.getAdProviderStats());
    }

    /** Statuses as in AdStats: 1 no fill, 2 time-out, 3 error. */
    @Override
    public void markLoadFailed() {
        resetLastLoadTime();
        // For example, "fail-timeout" gives 2, while null or any unlisted reason such as
        // "fail-other" gives 3.
        int status = "fail-nofill".equals(failReason) ? 1 : "fail-timeout".equals(failReason) ? 2 : 3;
        adManager.updateStats(getName(), status, System.currentTimeMillis() - tmStartLoading);
        adManager.updateUcbStats(getName(), adProviderUCB.getAdProviderStats());
    }

    @Override
    public void adFailed() {
        // A null reason logs "banner-fail-other", and "fail-nofill" logs "banner-fail-nofill".
        adManager.logEvent("banner-" + (failReason == null ? "fail-other" : failReason), "ads", "p2", getName());
    }

    protected void adClicked() {
        adManager.adClicked();
    }

    /** A layout of the banner's size (width by 50 dp, or 90 dp when 728 wide) to hold the ad view. */
    protected RelativeLayout createTopLevel(View adView) {
        Context context = adManager.getActivity();
        float density = context.getResources().getDisplayMetrics().density;
        RelativeLayout topLevel = new RelativeLayout(context);
        // Sizes go from dp to pixels, truncated: width 320 at density 2 gives 640 by 100 px, and
        // width 728 at density 1.5 gives 1092 by 135.
        topLevel.setLayoutParams(new RelativeLayout.LayoutParams((int) (width * density),
                (int) ((width == 728 ? 90 : 50) * density)));
        return topLevel;
    }

    /** Adds the provider's view to the ad container, hidden until the provider shows. */
    protected void setupLayout(View view) {
        RelativeLayout container = adManager.getAdContainer();
        // With no container or no view nothing is added, and onShow then changes only the
        // visibility of a view that is outside the layout.
        if (container != null && view != null) {
            view.setVisibility(View.GONE);
            // A view can have only one parent and addView throws otherwise, so the view is
            // detached from any earlier parent first.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
    }

    /** The banner's height in dp: 90 when 728 wide, else 50. */
    public int getHeight() {
        return width == 728 ? 90 : 50;
    }

    /** The loaded ad becomes the one on screen. */
    protected void switchToActive() {
    }

    /** Another provider's ad took the screen. */
    protected void switchedToIdle() {
    }

    /** An event the ad reported, with its data when given. */
    protected void logSimpleEvent(String event, String data) {
        if (data == null) {
            adManager.logEvent("banner-custom-event", "ads", "p1", event, "p2", getName());
        } else {
            adManager.logEvent("banner-custom-event", "ads", "p1", event, "p2", getName(), "data", data);
        }
    }

    @Override
    public void onShow() {
        // The hook runs on the calling thread before the visibility change, and the change is
        // posted because views may only be touched on the UI thread.
        switchToActive();
        final View view = getAdView();
        if (view != null) {
            adManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onHide(AdProvider next) {
        // When the next provider is this one, the idle hook is skipped and the view stays visible
        // unless alwaysHide is set: onHide(this) with alwaysHide false changes nothing.
        if (next != this) {
            switchedToIdle();
        }
        final View view = getAdView();
        if (view != null && (next != this || alwaysHide)) {
            adManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void spendShowQuota() {
        // The flag matters only through AdProvider.compareTo, which keeps spent providers at the
        // back until resetShowQuota.
        showQuotaSpent = true;
    }

    @Override
    public boolean isShowQuotaSpent() {
        return showQuotaSpent;
    }

    @Override
    public void resetShowQuota() {
        showQuotaSpent = false;
    }

    @Override
    public boolean useAdLabelMargin() {
        // Offline providers get no ad-label margin and online ones do, unless a subclass overrides
        // this.
        return !isOffLine();
    }

    @Override
    public int getFingerPrint() {
        // The fingerprint depends only on the name, so providers with the same name share it.
        return BaseAdManager.getFingerPrint(getName());
    }

    @Override
    public void setTimestampAndPayload() {
        fingerprintPayload = new FingerprintPayload();
    }

    @Override
    public long getTimestamp() {
        return fingerprintPayload.timestamp;
    }

    @Override
    public int getPayload() {
        return fingerprintPayload.payload;
    }

    @Override
    public AdProviderUCB getAdProviderUCB() {
        return adProviderUCB;
    }

    @Override
    protected float getWeight() {
        return weight;
    }

    /** Banners stay after a pause. */
    @Override
    public boolean invalidateOnPause() {
        return false;
    }

    @Override
    public void finish() {
    }

    /** The hex MD5 of s. */
    protected static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // BigInteger drops leading zero bytes, and %032x pads the result back to 32 hex
            // digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Gives the empty string if MD5 or UTF-8 is unavailable.
            return "";
        }
    }

    /** The mobile operator's name, empty when there is none. */
    public static String getCarrier() {
        try {
            // Any exception on the way to the activity or the telephony service gives the empty
            // string.
            Context context = AdManager.getAdManagerCallback().getActivity();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrier = tm == null ? null : tm.getNetworkOperatorName();
            return carrier == null ? "" : carrier;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return getName() + ", w = " + width;
    }
}
