/*
 * Builds a banner from a Mobvista native ad instead of a banner unit. setup initialises the
 * Mobvista SDK with the grid's app id and sign, and fetch starts a native request for the unit id.
 * onAdLoaded turns the first returned campaign into a plain LinearLayout. That layout is the view
 * BannerAdapter.show attaches, so a null mBannerView means there is nothing to show. Clicks come
 * back through onAdClick because the row is registered with the handler.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.MvNativeHandler;
import com.mobvista.msdk.out.NativeListener;

import java.util.List;
import java.util.Map;

/**
 * A Mobvista native ad shown in the banner slot: the campaign's app name and description in a
 * row, registered with Mobvista so that a tap on it counts as its click.
 */
public class MobvistaNativeBannerAdapter extends BannerAdapter<MobvistaNativeBannerAdapter.GridParams> implements NativeListener.NativeAdListener {

    /**
     * Replaced on every fetch; onAdLoaded registers the row with this same handler.
     */
    private MvNativeHandler mNativeHandler;
    private LinearLayout mBannerView;

    public MobvistaNativeBannerAdapter(Context context, String mediation, O7AdType type) {
        super(context, mediation, type);
    }

    @Override
    public void setup(Activity main) {
        super.setup(main);
        MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
        Map<String, String> map = sdk.getMVConfigurationMap(getGridParams().appId, getGridParams().sign);
        sdk.init(map, main);
    }

    @Override
    public void fetch(Activity main) {
        // Cleared first so that a show during the new request reports failure rather than showing
        // the previous campaign.
        mBannerView = null;
        Map<String, Object> properties = MvNativeHandler.getNativeProperties(getGridParams().unitId);
        mNativeHandler = new MvNativeHandler(properties, main.getApplicationContext());
        mNativeHandler.setAdListener(this);
        mNativeHandler.load();
    }

    @Override
    public View getView() {
        return mBannerView;
    }

    @Override
    public void onAdLoaded(List<Campaign> campaigns, int template) {
        // A null or empty campaign list is treated as no fill rather than as a load.
        if (campaigns == null || campaigns.isEmpty()) {
            super.onAdLoadFailed(O7LoadStatus.NO_FILL);
            return;
        }
        // Only the first campaign is used; any others are ignored.
        Campaign campaign = campaigns.get(0);
        Context context = getApplicationContext();
        // LinearLayout is horizontal by default, so the title and description sit side by side.
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setText(campaign.getAppName());
        TextView description = new TextView(context);
        description.setText(campaign.getAppDesc());
        row.addView(title);
        row.addView(description);
        // Registration links taps on the row to this campaign. It happens before mBannerView is
        // set and the load is reported, so the row is already registered by the time show can
        // attach it.
        mNativeHandler.registerView(row, campaign);
        mBannerView = row;
        super.onAdLoadSuccess();
    }

    @Override
    public void onAdLoadError(String message) {
        // The message is only logged; every load error is reported as OTHER, never as NO_FILL.
        getLogger().debug("onAdLoadError: " + message);
        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    @Override
    public void onAdClick(Campaign campaign) {
        super.onAdClicked();
    }

    @Override
    public void onAdFramesLoaded(List<Frame> frames) {
    }

    @Override
    public String getPlacementId() {
        return getGridParams().unitId;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * unitId is the native unit requested in fetch; appId and sign are the account values used to
     * build the SDK configuration in setup.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String unitId;
        public String appId;
        public String sign;

        @Override
        protected String getParams() {
            return "unitId=" + unitId + ", appId=" + appId + ", sign=" + sign;
        }
    }
}
