/*
 * Opens the publisher's local database under a fixed file name and schema version, handing both
 * and the API key to AbstractDatabase.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;

import com.cybeto.sdk.common.AbstractDatabase;

/**
 * The publisher's database: tracking events and its state (configuration, pending installs,
 * rewarding clicks, promo configuration), hashed with the API key.
 */
final class PublisherDatabase extends AbstractDatabase {

    private static final String NAME = "bee7publisher.db";
    private static final int VERSION = 6;

    public PublisherDatabase(Context context, String apiKey) {
        super(context, NAME, VERSION, apiKey);
    }
}
