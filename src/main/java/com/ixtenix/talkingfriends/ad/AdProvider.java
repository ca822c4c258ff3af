/*
 * Abstract view of one banner source as the waterfall drives it. It is configured through its
 * index, grid params, remote grid name and weights. It is loaded through markStartLoading,
 * requestFreshAd, then markLoadedOK or markLoadFailed, and it changes places on screen through
 * onShow and onHide. Providers are ordered against each other only through compareTo.
 */
package com.ixtenix.talkingfriends.ad;

/**
 * A banner source in the ad manager's waterfall, as the manager sees it: it is set up from its
 * grid entry, asked for a fresh ad (blocking), shown and hidden, and keeps its load and show
 * statistics.
 */
public abstract class AdProvider implements Comparable<AdProvider> {

    public abstract String getName();

    /** The name with the provider's place in the waterfall, for logs. */
    public String getName(int index) {
        // For example, index 3 appends "#3", so log lines can tell apart two entries of the same
        // network.
        return getName() + "#" + index;
    }

    public abstract int getWidth();

    public abstract boolean isEnabled();

    public abstract boolean isOffLine();

    public abstract void setup();

    public abstract boolean requestFreshAd();

    public abstract void setIndex(int index);

    public abstract void setGridParams(String params);

    public abstract void setRemoteGridName(String name);

    public abstract void setWeight(float weight);

    public abstract void setWeightDelta(float weightDelta);

    public abstract long getLastLoadTime();

    public abstract void markStartLoading();

    public abstract void markLoadedOK();

    public abstract void markLoadFailed();

    public abstract void adFailed();

    public abstract void onShow();

    public abstract void onHide(AdProvider next);

    public abstract void spendShowQuota();

    public abstract boolean isShowQuotaSpent();

    public abstract void resetShowQuota();

    public abstract boolean useAdLabelMargin();

    public abstract int getFingerPrint();

    public abstract void setTimestampAndPayload();

    public abstract long getTimestamp();

    public abstract int getPayload();

    public abstract AdProviderUCB getAdProviderUCB();

    /** Whether the shown ad must be replaced after the app was paused. */
    public abstract boolean invalidateOnPause();

    public abstract void finish();

    protected abstract float getWeight();

    /**
     * Providers that have not spent their show quota come first, then the heavier ones; equal
     * ones keep their order.
     */
    @Override
    public int compareTo(AdProvider other) {
        // A provider with a spent quota sorts after an unspent one whatever their weights. Between
        // two unspent ones, weights 2.0 and 0.5 put 2.0 first, because the arguments are swapped
        // to give descending order.
        if (isShowQuotaSpent() != other.isShowQuotaSpent()) {
            return isShowQuotaSpent() ? 1 : -1;
        }
        return Float.compare(other.getWeight(), getWeight());
    }
}
