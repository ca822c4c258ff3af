/*
 * Supplies the placement ID for a MoPub floater: a fixed test ID in test mode, otherwise the
 * placement from the grid parameters, which is null until set.
 */
package com.ixtenix.ads.adapters;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class MoPubFloaterAdapter extends FloaterAdapter<MoPubFloaterAdapter.GridParams> {

    public MoPubFloaterAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    @Override
    public String getPlacementId() {
        return isTestMode() ? "agltb3B1Yi1pbmNyDQsSBFNpdGUYqZjNFgw" : getGridParams().placement; 
    }

    /**
     * Holds the grid's placement; getParams renders it as "placement=" plus the value.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        public GridParams() { }

        public GridParams(String placement) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    /**
     * Returns an instance whose placement is null until set.
     */
    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
