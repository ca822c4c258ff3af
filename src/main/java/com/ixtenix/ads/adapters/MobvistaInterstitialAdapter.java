/*
 * Wraps a Mobvista interstitial for the FullpageAdapter life cycle. setup initializes the Mobvista
 * SDK from the grid params' appId and sign. fetch builds a fresh handler for unitId, makes this
 * adapter its listener and preloads. show plays from the handler made by the latest fetch, so
 * fetch must come first. The listener callbacks go straight to the base class's load, show, click
 * and close reports.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.InterstitialListener;
import com.mobvista.msdk.out.MVInterstitialHandler;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.HashMap;
import java.util.Map;

public class MobvistaInterstitialAdapter extends FullpageAdapter<MobvistaInterstitialAdapter.GridParams>
        implements InterstitialListener {

    /**
     * Replaced on each fetch and null until the first one, so show before any fetch has no
     * handler.
     */
    private MVInterstitialHandler mInterstitialHandler;

    public MobvistaInterstitialAdapter(Context context, String mediation, O7AdType type) {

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

        // The handler takes the unit from the "unit_id" property and is built with the application
        // context rather than the activity.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("unit_id", getGridParams().unitId);
        mInterstitialHandler = new MVInterstitialHandler(main.getApplicationContext(), properties);
        mInterstitialHandler.setInterstitialListener(this);
        mInterstitialHandler.preload();
    }

    @Override
    public void show(Activity main) {

        mInterstitialHandler.show();
    }

    @Override
    public void onInterstitialLoadSuccess() {

        super.onAdLoadSuccess();
    }

    /**
     * The message is dropped, and every failure is reported as OTHER, never NO_FILL.
     */
    @Override
    public void onInterstitialLoadFail(String msg) {

        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    @Override
    public void onInterstitialShowSuccess() {

        super.onAdShowSuccess();
    }

    @Override
    public void onInterstitialShowFail(String msg) {

        super.onAdShowFail();
    }

    /**
     * An interstitial carries no reward, so a close always reports false.
     */
    @Override
    public void onInterstitialClosed() {

        super.onAdClosed(false);
    }

    @Override
    public void onInterstitialAdClick() {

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
