// Stand-in for the Mobvista SDK (an ad service, not rebuilt here): only the members the project
// calls. A load answers one campaign on the main thread (an error when a test set
// MobVistaSDK.standInNoFill); a registered view counts its clicks.
package com.mobvista.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mobvista.msdk.MobVistaSDK;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MvNativeHandler {

    private NativeListener.NativeAdListener listener;

    /**
     * Properties and context are ignored in this stub, so the unit id from getNativeProperties
     * never reaches a request, unlike the SDK.
     */
    public MvNativeHandler(Map<String, Object> properties, Context context) {
    }

    public static Map<String, Object> getNativeProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        final boolean fill = !MobVistaSDK.standInNoFill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    listener.onAdLoaded(Collections.singletonList(new Campaign()), 0);
                } else {
                    listener.onAdLoadError("no fill");
                }
            }
        });
    }

    public void registerView(View view, final Campaign campaign) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClick(campaign);
            }
        });
    }
}
