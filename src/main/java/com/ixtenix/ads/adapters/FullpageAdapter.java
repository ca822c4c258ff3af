/*
 * Adds no behaviour of its own: it only groups the full-screen adapters under one base and passes
 * construction through to BaseAdapter.
 */
package com.ixtenix.ads.adapters;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * Base of the adapters whose ad covers the whole screen (interstitials and rewarded ads): shown
 * once per fetch, reporting open, close and reward through BaseAdapter.
 */
public abstract class FullpageAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    public FullpageAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }
}
