/*
 * Loads the adapters once, at construction, from AdapterList, and answers each lookup by a linear
 * scan over that set.
 */
package com.ixtenix.ads.adproviders;

import android.content.Context;

import com.ixtenix.ads.adapters.AdapterList;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;

import java.util.Set;

/**
 * The adapters the app registers (AdapterList), looked up by grid name and ad type together,
 * since one grid name can serve several types.
 */
public class AdProvidersRegistry {

    private final Set<BaseAdapter> mAdapters;

    public AdProvidersRegistry(Context context) {
        mAdapters = AdapterList.getAdapters(context);
    }

    /**
     * The registered adapter of that name and type, or null when the app has none.
     */
    public BaseAdapter getAdapter(String gridName, O7AdType adType) {
        for (BaseAdapter adapter : mAdapters) {
            // Both must match, so an adapter with the right name but another type is skipped. If
            // more than one matches, the one the set's iteration reaches first is returned.
            if (adapter.getAdType() == adType && adapter.getName().equals(gridName)) {
                return adapter;
            }
        }
        return null;
    }
}
