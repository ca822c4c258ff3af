/*
 * Declares the publisher's lifecycle calls (resume, pause, stop) and the enums used when asking
 * for offers and reporting clicks.
 */
package com.cybeto.sdk.publisher;

/**
 * The publisher side of the SDK: the game wall's offers of other apps, and the rewards the player
 * earned in them, claimed here.
 */
public interface Publisher {

    /** Which offers the game wall asks the backend for. */
    enum AppOffersType {
        /**
         * fetchConfig sends the constant's name as offerType, so renaming a constant changes the
         * request.
         */
        ANY,
        XPROMO
    }

    /** Where on the screen an offer was started from (reported with the click). */
    enum AppOfferStartOrigin {
        /**
         * The explicit values keep the reported numbers fixed whatever the order of the constants.
         */
        DEFAULT_BTN(0),
        DIALOG_OFFER_ICON(1),
        DIALOG_OFFER_TEXT(2),
        DIALOG_VIDEO_BTN(3),
        DIALOG_VIDEO_IMG_BTN(4);

        private final int value;

        AppOfferStartOrigin(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    void resume();

    void pause();

    void stop();
}
