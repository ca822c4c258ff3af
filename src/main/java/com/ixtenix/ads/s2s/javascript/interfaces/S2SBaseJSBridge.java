/*
 * Defines the bridge queried for base URL, requested size, beacon, user agent and tracker lists;
 * MRAIDPresenterImpl reads these when building views and firing impressions.
 */
package com.ixtenix.ads.s2s.javascript.interfaces;

import android.content.Context;

public interface S2SBaseJSBridge {

    String getBaseUrl();
    int getWidth();
    void setWidth(int width);
    int getHeight();
    void setHeight(int height);
    void execJS(Context context, String function);
    String[] getClickTrackers();
    String getBeacon();
    String getUserAgent();
    String[] getImpressionTrackers();

}
