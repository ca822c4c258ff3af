/*
 * Banner adapter that never has an ad. fetch reports NO_FILL at once, getView returns null, and
 * the placement ID and params text are both empty.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class NoBannerBannerAdapter extends BannerAdapter<NoBannerBannerAdapter.GridParams> {

    private static final String TAG = NoBannerBannerAdapter.class.getSimpleName();

    public NoBannerBannerAdapter(Context context, String mediation, O7AdType type ) {

        super(context, mediation, type );
    }

    @Override
    public View getView() {

        return null;
    }

    /**
     * Reports NO_FILL from within fetch, before it returns, with no request made.
     */
    @Override
    public void fetch(Activity main) {

        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }


    @Override
    protected GridParams newGridParams() {

        return new GridParams() {};
    }

    @Override
    public String getPlacementId() {
        return "";
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        @Override
        protected String getParams() {

            return "";
        }
    }
}
