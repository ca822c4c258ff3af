/*
 * Receives the default icon bitmap that getDefaultIconBitmap delivers.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.graphics.Bitmap;

/**
 * Gets an offer's default icon, for when its own can't be had.
 */
public interface AppOfferDefaultIconListener {

    void onDefaultIcon(Bitmap icon);
}
