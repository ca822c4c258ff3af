/*
 * Plays a Mobvista reward video as a non-rewarded full-page ad. setup initializes the Mobvista SDK
 * with appId and sign. fetch creates a new reward video handler for unitId, with this adapter as
 * listener, and starts loading. show plays only if the handler reports the video ready. Callbacks
 * map to the base class's load, show, click and close reports, and the network's reward
 * information is ignored.
 */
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

public class MobvistaNonRewardedAdapter extends FullpageAdapter<MobvistaNonRewardedAdapter.GridParams> implements RewardVideoListener {
    /**
     * Created in fetch, so show needs a fetch first.
     */
    private MVRewardVideoHandler mMvRewardVideoHandler;

    public MobvistaNonRewardedAdapter(Context context, String mediation, O7AdType type) {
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
        mMvRewardVideoHandler = new MVRewardVideoHandler(main, getGridParams().unitId);
        mMvRewardVideoHandler.setRewardVideoListener(this);
        mMvRewardVideoHandler.load();
    }

    @Override
    public void show(Activity main) {
        // When the video isn't ready, the show fails at once through onAdShowFail rather than
        // waiting for a load.
        if (mMvRewardVideoHandler.isReady()) {
            mMvRewardVideoHandler.show(getGridParams().unitId);
        } else {
            onAdShowFail();
        }
    }

    @Override
    public void onVideoLoadSuccess(String unitId) {
        onAdLoadSuccess();
    }

    @Override
    public void onVideoLoadFail(String errorMsg) {
        // Any load failure, whatever its message, is reported as OTHER.
        onAdLoadFailed(O7LoadStatus.OTHER);
    }

    @Override
    public void onAdShow() {
        onAdShowSuccess();
    }

    /**
     * Always reports the close as not rewarded, even when rewardIfVerify is true.
     */
    @Override
    public void onAdClose(boolean rewardIfVerify, String rewardName, float rewardAmount) {
        onAdClosed(false);
    }

    @Override
    public void onShowFail(String errorMsg) {
        onAdShowFail();
    }

    @Override
    public void onVideoAdClicked(String unitId) {
        onAdClicked();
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
