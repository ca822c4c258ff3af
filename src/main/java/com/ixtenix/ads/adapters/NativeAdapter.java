/*
 * Splits native display into a shared part and a network part. The three-argument showNativeAd
 * records the show start time and the open/close callback in BaseAdapter's fields. It then
 * delegates to the subclass's two-argument version, which fills the views and returns whether it
 * could. closeNativeAd is the subclass's counterpart for taking the ad down.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;

import java.util.Map;

/**
 * Base of the native ad adapters: the loaded ad is not shown full screen but filled into the
 * app's own views, given by name (icon, title, media, call to action, description).
 */
public abstract class NativeAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    public NativeAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    /**
     * Fills the views with the loaded ad, reporting show and click through the callback.
     */
    public boolean showNativeAd(Activity activity, Map<String, View> nativeAdViews, AdOpenCloseCallback callback) {
        // Both fields are set before delegating, so they are in place for any report the subclass
        // makes while showing.
        mShowStartTime = System.currentTimeMillis();
        mAdOpenCloseCallback = callback;
        return showNativeAd(activity, nativeAdViews);
    }

    public abstract boolean showNativeAd(Activity activity, Map<String, View> nativeAdViews);

    public abstract void closeNativeAd();
}
