/*
 * Read-only view of an adapter: its names, backend identifier, network, isIBAMode flag and
 * application context.
 */
package com.ixtenix.ads.interfaces;

import android.content.Context;

import com.ixtenix.ads.adapters.AdNetworkName;

/**
 * What the callbacks and events may read of an adapter.
 */
public interface O7AdapterInfo {
    String getName();

    String getAdProviderBEIdentifier();

    AdNetworkName getNetworkName();

    boolean isIBAMode();

    Context getApplicationContext();
}
