/*
 * Opens the advertiser's database under a fixed file name and schema version, passing the API key
 * to the shared AbstractDatabase base.
 */
package com.cybeto.sdk.advertiser;

import android.content.Context;

import com.cybeto.sdk.common.AbstractDatabase;

/**
 * The advertiser's database: tracking events and its state (session, configuration, rejection),
 * hashed with the API key.
 */
final class AdvertiserDatabase extends AbstractDatabase {

    private static final String NAME = "bee7advertiser.db";
    private static final int VERSION = 6;

    public AdvertiserDatabase(Context context, String apiKey) {
        super(context, NAME, VERSION, apiKey);
    }
}
