/*
 * Extends AppOfferV2 with an externally supplied offer's icon, name and call-to-action text, plus
 * a callback that receives click, close and impression events.
 */
package com.cybeto.gamewall.interfaces;

import android.graphics.drawable.Drawable;

import com.cybeto.sdk.publisher.appoffer.AppOfferV2;

public interface Bee7ExternalOffer extends AppOfferV2 {
    Drawable getIcon();
    String getName();
    OfferCallback getOfferCallback();
    String getCtaText();

    interface OfferCallback {
        void onClick(Bee7ExternalOffer bee7ExternalOffer);
        boolean onClose(Bee7ExternalOffer bee7ExternalOffer);
        void onImpression(Bee7ExternalOffer bee7ExternalOffer);
    }
}
