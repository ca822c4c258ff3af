/*
 * Holds the string names of analytics events together with their parameter keys and parameter
 * values, grouped by screen or feature under the comment labels. Each group usually pairs an event
 * name with one key and a set of values a caller puts under that key. Interface fields are
 * implicitly public, static and final, so a class that implements this interface reads them
 * unqualified and the explicit modifiers change nothing. Several names share the same string, so
 * equal strings must not be taken to mean the same constant.
 */
package com.ixtenix.funnetworks;

public interface AppleConstants {
	//RewardVideo
	static final String kEventMediaPreview = "VideoGallery";
	/**
	 * Parameter key for the VideoGallery event; the five constants after it are view-count
	 * buckets, declared from highest to lowest: ">50", "15-50", "5-15", "1-5" and "0".
	 */
	static final String kEventMediaPreviewParameter = "views";
	static final String kEventMediaPreviewViewsParameterMoreThan_50 = ">50";
	static final String kEventMediaPreviewViewsParameterLessThan_50 = "15-50";
	static final String kEventMediaPreviewViewsParameterLessThan_15 = "5-15";
	static final String kEventMediaPreviewViewsParameterLessThan_5  = "1-5";
	static final String kEventMediaPreviewViewsParameter_0  = "0";

	/**
	 * A second gallery event name, distinct from VideoGallery; its "flags" key goes with the three
	 * strings declared after it.
	 */
	static final String kEventMediaPreviewFlags = "VideoGalleryFlags";
	static final String kEventMediaPreviewFlagsParameter = "flags";
	static final String kEventMediaPreviewFlagsParameterOffensive = "offensive";
	static final String kEventMediaPreviewFlagsParameterUp = "up";
	static final String kEventMediaPreviewFlagsParameterDown = "down";
	
	/**
	 * VideoRecording event with two keys, "duration" and "containsTelephoneCall"; no value
	 * constants are declared for either, so callers supply their own.
	 */
	static final String kEventVideoRecording = "VideoRecording";
	static final String kEventVideoRecordingDuration = "duration";
	static final String kEventVideoRecordingContainsTelephone = "containsTelephoneCall";
	
	/**
	 * These two values equal kEventShareActionSheetSaveToLibrary and
	 * kEventShareActionSheetSetAsRingtone below, so a logged "library" or "ringtone" does not tell
	 * which constant produced it.
	 */
	static final String kEventSavedToLibrary = "library";
	static final String kEventSetAsRingtone = "ringtone";
	
	/**
	 * The ShareActionSheet constants that follow are the strings logged with this event; "library"
	 * and "ringtone" repeat the two values just above.
	 */
	static final String kEventShareActionSheet = "ShareMenuClicked";
	static final String kEventShareActionSheetVideoParameter = "video";
	static final String kEventShareActionSheetImageParameter = "image";
	static final String kEventShareActionSheetSaveToLibrary = "library";
	static final String kEventShareActionSheetSetAsRingtone = "ringtone";
	static final String kEventShareActionSheetClose = "close";
	static final String kEventShareActionSheetFacebook = "facebook";
	static final String kEventShareActionSheetEmail = "email";
	static final String kEventShareActionSheetYoutube = "youtube";
	static final String kEventShareActionSheetRenren = "renren";
	static final String kEventShareActionSheetPlay = "play";
	
	/**
	 * ShareMenuCompleted event; its destinations "email", "facebook", "youtube" and "renren" match
	 * the ShareMenuClicked strings, while "facebook_feed_publish" appears only here.
	 */
	static final String kEventSharedTo = "ShareMenuCompleted";
	static final String kEventSharedViaEmail = "email";
	static final String kEventSharedToFacebook = "facebook";
	static final String kEventSharedToYoutube = "youtube";
	static final String kEventSharedToRenren = "renren";
	static final String kEventSharedToPostFeedOnFacebook = "facebook_feed_publish";
	static final String kEventSharedParameterVideo = "video";
	static final String kEventSharedParameterImage = "image";
	/**
	 * Besides "video" and "image", the shared-item strings include "chat" and "cookie".
	 */
	static final String kEventSharedParameterImageChat = "chat";
	static final String kEventSharedParameterImageCookie = "cookie";
	
	//News
	static final String kEventNews = "NewsScreen";
	/**
	 * Key for the NewsScreen event; "close", "image" and "download" are the strings declared with
	 * it.
	 */
	static final String kEventNewsParameterSelected = "selected";
	static final String kEventNewsClose = "close";
	static final String kEventNewsImage = "image";
	static final String kEventNewsDownload = "download";
	
	//Push notifications
	static final String kEventPushNotificationsSubscribed = "PushNotifications";
	/**
	 * The retry is logged under its own event name, while both it and PushNotifications use the
	 * same "subscribed" key.
	 */
	static final String kEventPushNotificationsRetrySubscribed = "PushNotificationsRetry";
	static final String kEventPushNotificationsOption = "subscribed";
	
	// Remove Ads
	static final String kEventAdsRemovedWithPurchase = "AdsRemoved";
	/**
	 * The "method" key goes with the AdsRemoved event; no method values are declared here.
	 */
	static final String kEventAdsRemovedWithPurchaseParam = "method";
	
	// Contact
	static final String kEventSubscribeToNewsletter = "SubscribeToNewsletter";
	/**
	 * Two newsletter event names; by their names the mail-sent event pairs with "questionNum" and
	 * the other with "subscribeMenu", whose three values are "already_did", "subscribe" and "no".
	 */
	static final String kEventSubscribeToNewsletterMailSent = "SubscribeToNewsletterMailSent";
	static final String kEventSubscribeToNewsletterMailSentParameter = "questionNum";
	static final String kEventSubscribeToNewsletterParameter = "subscribeMenu";
	static final String kEventSubscribeToNewsletterAlreadyDid = "already_did";
	static final String kEventSubscribeToNewsletterSubscribe = "subscribe";
	static final String kEventSubscribeToNewsletterNo = "no";
	
	//Special Reward
	static final String kEventRewardAchived = "RewardStats";
	/**
	 * The "reward" key takes "2for1", "returning_user" or "notification"; the two Tom2Cuckoo
	 * strings that follow sit in this group but are named for the CuckooUse event further down.
	 */
	static final String kEventRewardAchivedParameter = "reward";
	static final String kEventRewardAchived2For1 = "2for1";
	static final String kEventRewardAchivedReturningUser = "returning_user";
	static final String kEventRewardAchivedNotification = "notification";
	static final String kEventTom2CuckooParamFree = "free";
	static final String kEventTom2CuckooParamUpgraded = "upgraded";
    //BenTimeStats
    static final String kEventBenTimeStats = "TimeModeStats"; 
    /**
     * TimeModeStats names four modes: "lab", "normal", "reading" and "telephoning".
     */
    static final String kEventBenTimeStatsLab = "lab";
    static final String kEventBenTimeStatsNormal = "normal";
    static final String kEventBenTimeStatsReading = "reading";
	static final String kEventBenTimeStatsTelephoning = "telephoning";
    //Experiment in Lab
    static final String kFlurryBenLabExperiments = "ExperimentsInLab";
    /**
     * ExperimentsInLab has six experiment strings, and its "experiment" key is declared after them
     * at the end of the group.
     */
    static final String kFlurryBenLabExperimentExplosion = "explosion";
    static final String kFlurryBenLabExperimentSparks = "sparks";
    static final String kFlurryBenLabExperimentImplode = "implode";
    static final String kFlurryBenLabExperimentSmoke = "smoke";
    static final String kFlurryBenLabExperimentGasoline = "gasoline";
    static final String kFlurryBenLabExperimentDragon = "dragon";
    static final String kFlurryBenLabExperimentParameter = "experiment";
    
    //Ben UITouch
    static final String kFlurryBenUITouch = "UITouches";
    /**
     * UITouches event keyed by "touches"; the 21 strings after it are the touch and button values
     * declared for it.
     */
    static final String kFlurryBenUITouchParameter = "touches";
    static final String kFlurryBenUITouchPokeHead = "poke_head";
    static final String kFlurryBenUITouchPokeStomach = "poke_stomach";
    static final String kFlurryBenUITouchTickleStomach = "tickle_stomach";
    static final String kFlurryBenUITouchTickleStomachLoop = "tickle_stomach_loop";
    static final String kFlurryBenUITouchPokeLeftArm = "poke_left_arm";
    static final String kFlurryBenUITouchPokeRightArm = "poke_right_arm";
    static final String kFlurryBenUITouchPokeLeftLeg = "poke_left_leg";
    static final String kFlurryBenUITouchPokeRightLeg = "poke_right_leg";
    static final String kFlurryBenUITouchTickleLeftLeg = "tickle_left_leg";
    static final String kFlurryBenUITouchTickleRightLeg = "tickle_right_leg";
    static final String kFlurryBenUITouchButtonDrink = "button_drink";
    static final String kFlurryBenUITouchButtonEat = "button_eat";
    static final String kFlurryBenUITouchButtonTelephone = "button_telephone";
    static final String kFlurryBenUITouchSlapFace = "slap_face";
    static final String kFlurryBenUITouchSwipeImage = "swipe_image";
    static final String kFlurryBenUITouchPokePicture = "poke_picture";
    static final String kFlurryBenUITouchPokeNewspaper = "poke_newspaper";
    static final String kFlurryBenUITouchPokeFoldedNewspaper = "poke_folded_newspaper";
    static final String kFlurryBenUITouchTickleNewspaper = "tickle_newspaper";
    static final String kFlurryBenUITouchButtonLab = "button_lab";
    static final String kFlurryBenUITouchButtonBurp = "button_burp";
    
    //Ben UITouch Tom2
    static final String kFlurryTom2UITouch = "UITouchesTest";
    /**
     * UITouchesTest is a separate event name but reuses the "touches" key, so only the event name
     * separates these touches from the UITouches ones.
     */
    static final String kFlurryTom2UITouchParameter = "touches";
    static final String kEventTom2UITouchButtonTom1App = "button_tom_1_app";
    static final String kEventTom2UITouchButtonBenFarts = "button_ben_farts";
    static final String kEventTom2UITouchButtonPillowFight = "button_pillow_fight";
    static final String kEventTom2UITouchButtonPaperBag = "button_paper_bag";
    static final String kEventTom2UITouchPokeTomChandelier = "poke_tom_chandelier";
    static final String kEventTom2Knockout = "Knockout"; //every knockout
    /**
     * CuckooUse event; "flame", "empty" and "normal" here, plus "free" and "upgraded" in the
     * reward group, are the strings named for it.
     */
    static final String kEventTom2Cuckoo = "CuckooUse";
    static final String kEventTom2CuckooFire = "flame";
    static final String kEventTom2CuckooEmpty = "empty";
    static final String kEventTom2CuckooNormal = "normal";
    
    //Cat ui touches
    static final String kEventCatUITouch = "UITouches";
    /**
     * kEventCatUITouch and this key hold exactly the same strings as kFlurryBenUITouch and its
     * key, so Cat and Ben touches logged with them share one event name and key.
     */
    static final String kEventCatUITouchParameter = "touches";
    static final String kEventCatUITouchHead = "head";
    static final String kEventCatUITouchStomach = "stomach";
	static final String kEventCatUITouchLeftLeg = "left_leg";
	static final String kEventCatUITouchRightLeg = "right_leg";
	static final String kEventCatUITouchTail = "tail";

    static final String kEventCatUISwipePurr = "purr";
    
    /**
     * KnockoutCount is a different event string from the Knockout event above, so counts under the
     * two names stay apart.
     */
    static final String kEventCatKnockout = "KnockoutCount";

    static final String kEventCatUITouchCymbal = "button_cymbal";
    static final String kEventCatUITouchFart = "button_fart";
    static final String kEventCatUITouchLarry = "button_larry";
    static final String kEventCatUITouchPie = "button_pie";
    static final String kEventCatUITouchScratch = "button_scratch";
    static final String kEventCatUITouchMilk = "button_milk";
    
    // Flurry UI
    static final String kEventUITouchPokeWindow = "poke_window";
    /**
     * This group holds touch values only; it declares no event name or key of its own.
     */
    static final String kEventUITouchPokeBellyLeft = "poke_belly_left";
    static final String kEventUITouchPokeBellyRight = "poke_belly_right";
    static final String kEventUITouchPokeLegs = "poke_legs";
    static final String kEventUITouchPokeTail = "poke_tail";
    static final String kEventUITouchPetting = "petting";
    static final String kEventUITouchPettingLoop = "petting_loop";

    //BenLab UI Touch
    static final String kEventBenLabUITouch = "UITouchesLab";
    /**
     * UITouchesLab reuses the "touches" key; each of the four tubes has a zone and a button value,
     * numbered 1 to 4 in the declared order yellow, green, blue, purple.
     */
    static final String kEventBenLabUITouchParameter = "touches";
    static final String kEventBenLabUITouchBen = "poke_ben";
    static final String kEventBenLabUITouchZoneTubeYellow = "tube1Zone";
    static final String kEventBenLabUITouchButtonTubeYellow = "tube1Button";
    static final String kEventBenLabUITouchZoneTubeGreen = "tube2Zone";
    static final String kEventBenLabUITouchButtonTubeGreen = "tube2Button";
    static final String kEventBenLabUITouchZoneTubeBlue = "tube3Zone";
    static final String kEventBenLabUITouchButtonTubeBlue = "tube3Button";
    static final String kEventBenLabUITouchZoneTubePurple = "tube4Zone";
    static final String kEventBenLabUITouchButtonTubePurple = "tube4Button";
    static final String kEventBenLabUITouchArmchair = "armchairButton";
    
    //Grid
    static final String kEventGridIcon = "GridIconClicked";
    /**
     * Key "appName" for GridIconClicked; gifting and tell-a-friend are logged as their own event
     * names rather than as values under it.
     */
    static final String kEventGridIconParameterName = "appName";
    static final String kEventGridIconGiftAnApp = "GridGiftAnApp";
    static final String kEventGridIconTellAFriendClick = "GridTellAFriend";
    
    //GameCenter
    static final String kEventLogInToGameCenter = "GameCenterLogin";
    /**
     * Login and leaderboard display are two separate event names with no parameter constants.
     */
    static final String kEventLogShowLeaderboard = "GameCenterShowLeaderboard";

	//Offline ad
	static final String kEventOfflineAdClick = "ClickOfflineAdvertisement";

    static final String kEventLogPurchaseCuckoos = "PurchaseCuckoos";
    //O7 interstitial
    static final String kEventO7InterstitialDownload = "o7InterstitialDownload";
    /**
     * The selection string sits next to the download event name as a separate constant.
     */
    static final String kEventO7InterstitialParameterSelected = "o7InterstitialSelected";

	static final String kEventAboutScreen = "AboutScreen";
	/**
	 * AboutScreen key "clicked" with five icon values from "close" to "promoVideoIcon"; the two
	 * Upgrade events after them are standalone names.
	 */
	static final String kEventAboutScreenParameter = "clicked";
	static final String kEventAboutScreenExitIcon = "close";
	static final String kEventAboutScreenFacebookIcon = "facebookIcon";
	static final String kEventAboutScreenTwitterIcon = "twitterIcon";
	static final String kEventAboutScreenSubscribeIcon = "subscribeToNewsletterIcon";
	static final String kEventAboutScreenPromoVideoIcon = "promoVideoIcon";
	static final String kEventUpgradeStarted = "UpgradeStarted";
	static final String kEventUpgradeCompleted = "UpgradeCompleted";
	
	// GridPageShown flurry
	static final String kFlurryEventGridPageShown = "GridPageShown";
	/**
	 * The same "group" string appears in AppleConstantsExtended as kFlurryEventGridShownParameter
	 * for the GridShown event.
	 */
	static final String kFlurryEventGridPageShownParameter  = "group";
	
	// Flurry instream banners
	static final String kFlurryEventAppCircleInstallApp = "AppCircleInstallApp";

	// Flurry app events
	static final String kFlurryEventAppLaunched = "AppLaunched";
	/**
	 * AppLaunched takes "launchedVia" with one of "grid", "homescreen" or "notification", and a
	 * second key, "childMode".
	 */
	static final String kFlurryEventAppLaunchedParameter = "launchedVia";
	static final String kFlurryEventAppLaunchedGrid = "grid";
	static final String kFlurryEventAppLaunchedHomeScreen = "homescreen";
	static final String kFlurryEventAppLaunchedNotification = "notification";
	static final String kFlurryEventAppLaunchedParameterChildMode = "childMode";
	/**
	 * From here to the end of the Flurry group, constants are sorted alphabetically by constant
	 * name, so event names, keys and values are interleaved rather than grouped.
	 */
	static final String kFlurryEventBabyGiraffeReceived = "BabyGiraffeReceived";
	static final String kFlurryEventButtonBabyGallery = "ButtonBabyGallery";
	static final String kFlurryEventButtonBallon = "ButtonBallon";
	static final String kFlurryEventButtonCloseGrid = "GridClose";
	static final String kFlurryEventButtonDrinkLemonade = "ButtonDrinkLemonade";
	static final String kFlurryEventButtonDrinkWater = "ButtonDrinkWater";
	static final String kFlurryEventButtonEatCarrot = "ButtonEatCarrot";
	static final String kFlurryEventButtonEatIcecream = "ButtonEatIcecream";
	static final String kFlurryEventButtonEatIcecreamInLevelPicker = "ButtonEatIcecreamInLevelPicker";
	static final String kFlurryEventButtonEatStrawberry = "ButtonEatStrawberry";
	static final String kFlurryEventButtonKiss = "ButtonKiss";
	static final String kFlurryEventButtonPlayGame = "ButtonPlayGame";
	/**
	 * The logged string is "GridShow", in a different word order from the constant name, as with
	 * "GridClose" above.
	 */
	static final String kFlurryEventButtonShowGrid = "GridShow";
	static final String kFlurryEventButtonThinkingOf = "ButtonThinkingOf";
	static final String kFlurryEventFacebookLike = "FacebookLike";
	static final String kFlurryEventFacebookLikeParameter = "userWillLike";
	static final String kFlurryEventGameAllLevelsFinished = "GameAllLevelsFinished";
	static final String kFlurryEventGameMode = "GameMode";
	static final String kFlurryEventGameNewGame = "GameNewGame";
	static final String kFlurryEventGameRestartGame = "GameRestartGame";
	static final String kFlurryEventGridTellAFriendEmailSent = "GridTellAFriendEmailSent";
	/**
	 * InAppPurchaseScreen is the screen event; the 2for1 flow has started and completed names,
	 * with "appId", "price" and "rewardId" sorted among them as keys.
	 */
	static final String kFlurryEventInAppPurchase = "InAppPurchaseScreen";
	static final String kFlurryEventInAppPurchase2for1AppId = "appId";
	static final String kFlurryEventInAppPurchase2for1Complete = "InAppPurchase2for1Completed";
	static final String kFlurryEventInAppPurchase2for1Price = "price";
	static final String kFlurryEventInAppPurchase2for1RewardId = "rewardId";
	static final String kFlurryEventInAppPurchase2for1Start = "InAppPurchase2for1Started";
	static final String kFlurryEventInAppPurchaseBuyIcecramViaLevelPicker = "InAppPurchaseStarted_IcecreamViaLevelPicker";
	/**
	 * AppleConstantsExtended declares a field of the same name and value, which hides this one
	 * inside that interface; either field reads "InAppPurchaseCanceled".
	 */
	static final String kFlurryEventInAppPurchaseCanceled = "InAppPurchaseCanceled";
	static final String kFlurryEventInAppPurchaseRefunded = "InAppPurchaseRefunded";
	/**
	 * These four keys are not tied to a single event by name.
	 */
	static final String kFlurryEventParameterBabyCount = "babyCount";
	static final String kFlurryEventParameterGameLevel = "level";
	static final String kFlurryEventParameterGameSpeed = "speed";
	static final String kFlurryEventParameterPurchaseItem = "purchaseItem";
	static final String kFlurryEventPunchHead = "PunchHead";
	static final String kFlurryEventPunchStomach = "PunchStomach";
	/**
	 * Each prompt event has its own key: rating with "userWillRate", and FacebookLike with
	 * "userWillLike" above.
	 */
	static final String kFlurryEventRateApp = "RateAppOnAppStore";
	static final String kFlurryEventRateParameter = "userWillRate";
	static final String kFlurryEventSwipe = "Swipe";
	static final String kFlurryEventSwipeLeftRight = "SwipeLeftRight";
	static final String kFlurryEventSwipeLoop = "SwipeLoop";
	static final String kFlurryEventSwipeUpDown = "SwipeUpDown";
	/**
	 * Touches event with three values, "Punch", "Slap" and "Tickle", capitalized unlike the
	 * lower-case touch values elsewhere.
	 */
	static final String kFlurryEventTouch = "Touches";
	static final String kFlurryEventTouchParamPunch = "Punch";
	static final String kFlurryEventTouchParamSlap = "Slap";
	static final String kFlurryEventTouchParamTickle = "Tickle";


    /**
     * Share-image event names for the view opening, the share, its success and an additional
     * event; the wardrobe share is a separate name.
     */
    static final String eventShareImageShared = "ShareImageShared";
    static final String eventShareImageViewOpened = "ShareImageViewOpened";

    static final String eventShareImageSharedSuccessfully = "ShareImageSharedSuccessfully";
    static final String eventShareImageAdditionalEvent = "ShareImageAdditionalEvent";

    static final String eventShareWardrobeImageShared = "ShareWardrobeImageShared";

    /**
     * FullPageAdShown with a "provider" key; no provider values are declared here.
     */
    static final String adsEventIDFullPageAdShown = "FullPageAdShown";
    static final String adsParameterProvider = "provider";
}
