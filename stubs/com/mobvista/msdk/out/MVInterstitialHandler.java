// Stand-in for the Mobvista SDK (an ad service, not rebuilt here): only the members the project
// calls. A preload answers success on the main thread (failure when a test set
// MobVistaSDK.standInNoFill); a show answers shown, then closed.
package com.mobvista.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mobvista.msdk.MobVistaSDK;

import java.util.Map;

public class MVInterstitialHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialListener listener;
    private boolean loaded;

    /**
     * Properties and context are ignored in this stub, unlike the SDK, which uses them to
     * configure the ad.
     */
    public MVInterstitialHandler(Context context, Map<String, Object> properties) {
    }

    public void setInterstitialListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void preload() {
        final boolean fill = !MobVistaSDK.standInNoFill;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
                if (fill) {
                    listener.onInterstitialLoadSuccess();
                } else {
                    listener.onInterstitialLoadFail("no fill");
                }
            }
        });
    }

    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    listener.onInterstitialShowFail("no ad loaded");
                    return;
                }
                loaded = false;
                listener.onInterstitialShowSuccess();
                listener.onInterstitialClosed();
            }
        });
    }
}
