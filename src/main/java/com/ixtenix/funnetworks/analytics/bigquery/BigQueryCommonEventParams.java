package com.ixtenix.funnetworks.analytics.bigquery;

/**
 * Contains BigQuery common event params.
 *
 */
public class BigQueryCommonEventParams {

    /**
     * Nested interface for collection of common Event IDs. This is intended to be
     * client application's reference for preparing BigQuery event params (EIDs).
     *
     */
    public interface EventId {

        /**
         * Values in this interface are written under the "eid" key by BigQueryEvent.Builder, so
         * changing a string changes what is reported, not just the constant name.
         */
        String Open = "open";
        String RecordingStart = "recording-start";
        String RecordingStop = "recording-stop";
        String VideoClip = "clips";
        String Share = "share";
        String Like = "like";
        String AddOns = "addons";
        String Iap = "iap";
        String OfferInternal = "offers-int";
        String OfferExternal = "offers-ext";
        String LogIn = "log-in";
        String LogOut = "log-out";
        String Receipt = "receipt";
        String AddOnSellAtRecycledPrice = "addon-r";
        String AddOnLockAtRecycledPrice = "addon-l";
        String AddOnPurchaseAtFullPrice = "addon-p";
        String AddOnPurchaseAtDiscountedPrice = "addon-d";
        String AddOnSellAtFullPrice = "addon-rf";
        String AddOnLockAtFullPrice = "addon-lf";
        String AddOnPurchaseEarlyUnlock = "addon-eu";
        String VideoGalleryEnter = "gallery-enter";
        String VideoGalleryExit = "gallery-exit";
        /**
         * The names and the reported strings differ here: AgeGateShown reports "sharing-question"
         * and AgeGatePassed reports "sharing-enabled".
         */
        String AgeGateShown = "sharing-question";
        String AgeGatePassed = "sharing-enabled";
        String AgeGatePrivacyPolicyClick = "privacy-policy-click";
        String NewSession = "new-session";
        String InviteFriend = "invite-friend";
        String Adjust = "adjust";
        String Account = "account";
        String Bee7PublisherReporting = "bee7-publisher-rpi";
    }

    /**
     * Nested interface for collection of common Group IDs.This is intended to be
     * client application's reference for preparing BigQuery event params (GIDs).
     *
     */
    public interface GroupId {

        /**
         * Values here are written under "gid". BigQueryTracker only queues an event whose gid is
         * in its active group set, unless the add is forced.
         */
        String AppOpen = "app-open";
        String VideoRecording = "video-share";
        String Social = "social";
        String VideoGallery = "video-gallery";
        String Currency = "gc";
        String Purchase = "purchase";
        /**
         * AgeGate reports the group "game-features", not an age-gate string.
         */
        String AgeGate = "game-features";
        String Session = "session";
        String Bee7Reward = "bee7-reward";
        String Tampering = "tampering";
        String ExternalReporting = "external-reporting";
    }

    /**
     * Nested interface for collection of common internal Offer IDs.
     * This is intended to be client application's reference for preparing BigQuery
     * event params (P1 on "offers-int" event).
     *
     */
    public interface InternalOfferItemId {

        /**
         * These ids are meant as the P1 value of an "offers-int" event; nothing here enforces that
         * pairing.
         */
        String FacebookLogin = "fb-login";
        String VKontakteLogin = "vk-login";
        String TwitterFollow = "tw-follow";
        String PushRegistration = "push-r";
        String YouTubeRegistration = "yt-s";
        String NewsletterRegistration = "nl-s";
        String FacebookLike = "fb-like";
        String VKontakteSubscribe = "vk-subscribe";

        /**
         * Debug sits apart from the real offer ids.
         */
        String Debug = "debug";
    }

}
