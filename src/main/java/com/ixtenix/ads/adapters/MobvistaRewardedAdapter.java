package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MVRewardVideoHandler;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.RewardVideoListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.Map;

/**
 * Adapter for a Mobvista reward video. A close is reported as rewarded only when the network verifies the reward.
 */
public class MobvistaRewardedAdapter extends FullpageAdapter<MobvistaRewardedAdapter.GridParams> implements RewardVideoListener {

    private MVRewardVideoHandler mMvRewardVideoHandler;

    public MobvistaRewardedAdapter(Context context, String mediation, O7AdType type) {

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

        // A new handler is created on each fetch and replaces the previous one.
        mMvRewardVideoHandler = new MVRewardVideoHandler(main, getGridParams().unitId);
        mMvRewardVideoHandler.setRewardVideoListener(this);
        mMvRewardVideoHandler.load();
    }

    @Override
    public void show(Activity main) {

        // A video that is not ready reports a show failure instead of calling show.
        if (mMvRewardVideoHandler.isReady()) {
            mMvRewardVideoHandler.show(getGridParams().unitId);
        } else {
            onAdShowFail();
        }
    }

    @Override
    public void onVideoLoadSuccess(String unitId) {

        super.onAdLoadSuccess();
    }

    @Override
    public void onVideoLoadFail(String errorMsg) {

        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    @Override
    public void onAdShow() {

        super.onAdShowSuccess();
    }

    @Override
    public void onAdClose(boolean rewardIfVerify, String rewardName, float rewardAmount) {

        // Reports a reward only when rewardIfVerify says the network verified it, whatever the
        // reward name or the amount say. A video closed early is therefore not rewarded.
        super.onAdClosed(rewardIfVerify);
    }

    @Override
    public void onShowFail(String errorMsg) {

        super.onAdShowFail();
    }

    @Override
    public void onVideoAdClicked(String unitId) {

        super.onAdClicked();
    }

    @Override
    public String getPlacementId() {
        return getGridParams().unitId;
    }


    @Override
    protected GridParams newGridParams() {

        return new GridParams();
    }


    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        /**
         * The unit ID that will be used for this ad.
         */
        public String unitId;

        /**
         * The app ID that will be used for this ad.
         */
        public String appId;

        /**
         * The sign that will be used for this ad.
         */
        public String sign;

        public GridParams() {

            super();
        }

        public GridParams(String unitId, String appId, String sign) {

            super();
            this.unitId = unitId;
            this.appId = appId;
            this.sign = sign;
        }

        @Override
        protected String getParams() {

            return "unitId=" + unitId + ", appId=" + appId + ", sign=" + sign;
        }
    }
}
