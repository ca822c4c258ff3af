/*
 * Full-page adapter with no ad behind it. Each fetch reports NO_FILL and each show reports a show
 * failure, with logging after each report. The placement ID and params text are empty.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class NoRewardedAdapter extends FullpageAdapter<NoRewardedAdapter.GridParams> {

    private static final String TAG = NoRewardedAdapter.class.getSimpleName();

    public NoRewardedAdapter(Context context, String mediation, O7AdType type){
        super( context, mediation, type );
    }

    /**
     * The NO_FILL report is sent before the log line is written, the reverse of
     * NoNonRewardedAdapter's order.
     */
    @Override
    public void fetch(Activity main) {

        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
        getLogger().debug("fetch()");
    }

    @Override
    public void show(Activity main) {

        super.onAdShowFail();
        getLogger().debug("show()");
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
