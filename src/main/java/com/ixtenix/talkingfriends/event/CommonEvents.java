package com.ixtenix.talkingfriends.event;

/**
 * Event codes shared between Talking projects.
 */
public interface CommonEvents {

    /** Main activity lifecycle events */
    int MAIN_ACTIVITY_ON_RESUME = -1;
    /**
     * Codes are negative, unique and grouped by hundreds per feature; a new code must not reuse an
     * existing value, since listeners switch on the number alone.
     */
    int MAIN_ACTIVITY_ON_PAUSE = -2;
    int MAIN_ACTIVITY_ON_START = -3;
    int MAIN_ACTIVITY_ON_STOP = -4;
    int MAIN_ACTIVITY_ON_CREATE = -5;
    int MAIN_ACTIVITY_ON_DESTROY = -6;
    int MAIN_ACTIVITY_ON_PAUSE_UNDER_SOFT_PAUSE = -7;

    int MAIN_ACTIVITY_ON_ACTIVITY_RESULT_BEFORE_RESUME = -8;
    int MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME = -9;

    int RETURNED_FROM_PREFERENCES = -11;
    /**
     * Out of numeric order with the line above; each value is still distinct.
     */
    int MAIN_ACTIVITY_ON_BACK_PRESSED = -10;

    int MAIN_ACTIVITY_ON_RESTART = -12;
    int MAIN_ACTIVITY_ON_NEW_INTENT = -13;


    /** Recorder events */
    int RECORDER_NEW_RECORDED_FRAME = -100;

    /** Push notification/newsletter events */
    int PUSH_REGISTRATION = -150;
    int NEWSLETTER_SUBSCRIPTION_PENDING = -151;
    int NEWSLETTER_SUBSCRIPTION = -152;
    int AGE_GATE_RESULT = -154;

    /** Billing events */
    int BILLING_BECOMES_AVAILABLE = -200;
    int BILLING_PURCHASE_RESPONSE = -201;
    int BILLING_PURCHASE_STATE_CHANGE = -202;
    int BILLING_VERIFY_IAP_RESULT = -203;
    int BILLING_VERIFY_IAP_RESULT_LOG_EVENT = -204;
    int BILLING_RECEIPT_DATA = -205;
    int BILLING_UNSUBSCRIBE_FROM_IAP = -206;
    int BILLING_SUBSCRIPTION_STATUS = -207;
    int BILLING_VERIFY_IAP_RESPONSE = -208;

    /** VCA specific events */
    int ADDONS_ADDED = -300;
    int ADDONS_REMOVED = -301;
    int ADDONS_CHANGED = -302;
    int VCA_BALANCE_CHANGED = -400;

    /** Game service/gc events */
    int GAME_SIGN_IN_FAILED = -500;
    int GAME_SIGN_IN_SUCCEEDED = -501;

     /** Facebook events */
    int FACEBOOK_SESSION_STATE_CHANGED = -700;

     /** Gui notification events */
    int NOTIFY_MESSAGE_DESTROYED = -800;
    int NOTIFY_MESSAGE_SHOWN = -801;

    /** Newsletter and push notifications events */
    int SUBSCRIBED_TO_PUSH = -900;
    int UNSUBSCRIBED_TO_PUSH = -901;
    int PUSH_NOTIFICATION_SHOW = -902;

    /** Ads events */
    int NEW_SESSION = -22;
    int NEWS_READY = -23;
    int NEWS_PENDING = -24;
    int FRESH_GRID_DOWNLOAD = -25;
    int MANUAL_NEWS_BUTTON_READY = -26;

    /** Wardrobe buy gc events */
    int WARDROBE_BUY_GC_STATE_UPDATE_ITEMS = -600;

   /** Backend endpoints configuration events */
    int BACKEND_CONFIGURATION_RESPONSE_READY = -1100;
    int BACKEND_CONFIGURATION_RESPONSE_ERROR = -1101;

    /** Consent and age gate events */
    int CONSENT_CHANGED = -1300;
    /**
     * Listed after -1300 but numerically lower; order here carries no meaning.
     */
    int AGEGATE_STATE_CHANGED = -1200;

    /** Development events */
    int NEW_SESSION_DEVEL = -9999999;
}
