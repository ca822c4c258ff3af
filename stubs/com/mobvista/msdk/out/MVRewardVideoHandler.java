// Stand-in for the Mobvista SDK (an ad service, not rebuilt here): only the members the project
// calls. A load answers success on the main thread (failure when a test set MobVistaSDK.standInNoFill);
// a show answers shown, then closed with the reward.
package com.mobvista.msdk.out;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mobvista.msdk.MobVistaSDK;

public class MVRewardVideoHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String unitId;
    private RewardVideoListener listener;
    private boolean ready;

    public MVRewardVideoHandler(Activity activity, String unitId) {
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        final boolean fill = !MobVistaSDK.standInNoFill;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = fill;
                if (fill) {
                    listener.onVideoLoadSuccess(unitId);
                } else {
                    listener.onVideoLoadFail("no fill");
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(String rewardId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onShowFail("no ad loaded");
                    return;
                }
                ready = false;
                listener.onAdShow();
                listener.onAdClose(true, "Virtual Item", 1);
            }
        });
    }
}
