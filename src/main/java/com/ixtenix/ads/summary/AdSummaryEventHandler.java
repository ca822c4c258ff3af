/*
 * Declares the lifecycle of an ad summary tracker: init with a BigQueryTracker and Context,
 * per-event callbacks keyed by ad type and partner, and saving the collected data.
 */
package com.ixtenix.ads.summary;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

public interface AdSummaryEventHandler {
    /**
     * The file-backed implementation asserts that init has run before every other method and
     * ignores repeated init calls.
     */
    public void init(
            BigQueryTracker bigQueryTracker,
            Context context);
    public void onRequest(
            O7AdType type,
            String partner);
    public void onLoad(
            O7AdType type,
            String partner);
    public void onImpression(
            O7AdType type,
            String partner);
    public void onClick(
            O7AdType type,
            String partner);
    public void onReward(
            O7AdType type,
            String partner);
    public void saveAdSummaryData();

}
