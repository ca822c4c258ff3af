/*
 * Holds bookkeeping for one floater provider rather than an ad. The manager sets the load start
 * time and the waterfall position, and these are read back through getLoadTimeMs and the grid
 * index. Fetch, show and the placement id are left empty.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * A floater provider in FloaterAdManager's list. The floater container (TransparentAdView) loads
 * and shows the ad itself, so fetch and show have nothing to do; the adapter carries the
 * provider's name, its place in the waterfall and the load time for the floater events.
 */
public class FloaterAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    /**
     * Epoch milliseconds; 0 until setLoadStartedTime is called.
     */
    private long mLoadStartedTime;

    public FloaterAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    @Override
    public void fetch(Activity activity) {
    }

    @Override
    public void show(Activity activity) {
    }

    @Override
    public String getPlacementId() {
        return null;
    }

    public void setLoadStartedTime(long loadStartedTime) {
        mLoadStartedTime = loadStartedTime;
    }

    @Override
    public long getLoadTimeMs() {
        // Time elapsed since the recorded start, measured anew on each call. For example, a start
        // of 10000 and a call at 12500 gives 2500.
        return System.currentTimeMillis() - mLoadStartedTime;
    }

    /**
     * position is zero-based: 0 for the first try of a load, 1 for the fallback.
     */
    public void markPositionInWaterfall(int position) {
        // Kept through setGridIndex, the same slot other adapters use for their place in the grid.
        setGridIndex(position);
    }

    /**
     * A plain floater has no grid parameters of its own.
     */
    @Override
    protected T newGridParams() {
        return null;
    }
}
