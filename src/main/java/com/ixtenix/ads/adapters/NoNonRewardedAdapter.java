/*
 * Full-page adapter with no ad behind it. Each fetch logs and reports NO_FILL, and each show logs
 * and reports a show failure. The placement ID and params text are empty.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class NoNonRewardedAdapter extends FullpageAdapter<NoNonRewardedAdapter.GridParams> {

    private static final String TAG = NoNonRewardedAdapter.class.getSimpleName();

    public NoNonRewardedAdapter(Context context, String mediation, O7AdType type){

        super( context, mediation, type );
    }

    /**
     * Answers with a failure even without a prior fetch, because there is never anything to
     * display.
     */
    @Override
    public void show(Activity main) {

        getLogger().debug("show()");
        super.onAdShowFail();
    }

    @Override
    public void fetch(Activity main) {

        getLogger().debug("fetch()");
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    public String getPlacementId() {
        return "";
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        @Override
        protected String getParams() {
            return "";
        }
    }
}
