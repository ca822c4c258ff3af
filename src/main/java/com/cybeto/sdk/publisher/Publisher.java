package com.cybeto.sdk.publisher;

/**
 * The publisher side of the SDK: the game wall's offers of other apps, and the rewards the player
 * earned in them, claimed here.
 */
public interface Publisher {

    /** Which offers the game wall asks the backend for. */
    enum AppOffersType {
        ANY,
        XPROMO
    }

    /** Where on the screen an offer was started from (reported with the click). */
    enum AppOfferStartOrigin {
        DEFAULT_BTN,
        DIALOG_OFFER_ICON,
        DIALOG_OFFER_TEXT,
        DIALOG_VIDEO_BTN,
        DIALOG_VIDEO_IMG_BTN
    }

    void resume();

    void pause();

    void stop();
}
