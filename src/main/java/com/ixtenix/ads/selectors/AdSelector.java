/*
 * Generic contract for picking one adapter from a list using a config of type T, plus access to
 * age-gate info and a debug-mode switch.
 */
package com.ixtenix.ads.selectors;

import android.app.Activity;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.utils.AgeGateInfo;

import java.util.List;

public interface AdSelector<T extends BaseConfig> {
    BaseAdapter selectAd(Activity activity, T mAdsConfig, List<BaseAdapter> mAdapters);
    AgeGateInfo getAgeGateInfo();
    void setDebugMode(boolean mDebugMode);
}
