/*
 * Adds further analytics event names, parameter keys and values on top of AppleConstants, so an
 * implementer of this interface sees both sets unqualified. One field,
 * kFlurryEventInAppPurchaseCanceled, repeats an inherited name with the same string and hides the
 * inherited field here; others reuse inherited strings such as "group" and "facebook" under new
 * names.
 */
package com.ixtenix.funnetworks;

public interface AppleConstantsExtended extends AppleConstants {

	//Face detection
	static final String kEventChatSession = "ChatSession";
	/**
	 * ChatSession event with two keys, "lengthLog2" and "inputsLog2"; values are left to the
	 * caller.
	 */
	static final String kEventChatSessionParameterLength = "lengthLog2";
	static final String kEventChatSessionParameterInputs = "inputsLog2";

	static final String kEventPhotosClosed = "PhotosClosed";
	static final String kEventPhotosClosedParameterNumberViewed = "numberViewed";
	static final String kEventPhotosClosedParameterNumberLiked = "numberLiked";

	static final String kEventLikeViewShown = "LikeViewShown";
	static final String kEventLikeViewShownParameterDidLike= "didLike";

	static final String kEventPhotoSent = "PhotoSent";
	/**
	 * PhotoSent has two keys; FirstPhotoSent below is a separate event with one key for the
	 * session count before sending.
	 */
	static final String kEventPhotoSentParameterLog2captureTime = "log2captureTime";
	static final String kEventPhotoSentParameterRetakesCount = "retakesCount";
	
	static final String kEventFirstPhotoSent = "FirstPhotoSent";
	static final String kEventFirstPhotoSentParameterNumberOfSessionBeforeSend = "numberOfSessionBeforeSend";
	
	//Webview flurry stats
	static final String kEventPromoUrl = "PromoUrl";
	static final String kEventPromoUrlParameterVideoShownUrl = "url";
	static final String kEventPromoUrlParameterAccepted = "accepted";
	
	//FaceGesture
	static final String kEventFaceGesture = "FaceGesture";
	static final String kEventFaceGestureParameter = "gesture";
	
	static final String kEventUserGender = "UserGender";
	static final String kEventUserGenderParameterSex = "sex";
	
	//SMS flurry stats
	static final String kEventSmsOpened = "SmsOpened";
	/**
	 * SmsOpened key "source" with three values: "o7interstitial", "ad" and "news".
	 */
	static final String kEventSmsOpenedParameter = "source";
	static final String kEventSmsOpenedO7Interstitial = "o7interstitial";
	static final String kEventSmsOpenedAd = "ad";
	static final String kEventSmsOpenedNews = "news";
	
	//Reward providers
	static final String kEventO7RewardReceived = "OfferRewarded";
	/**
	 * Offer events share the "pack" key; the clips and misc strings that follow use lower-case
	 * underscored names unlike the rest.
	 */
	static final String kEventO7RewardClicked = "OfferClicked";
	static final String kEventO7RewardParamName = "pack";
	static final String kEventClipsRewardReceived = "clips_rewardReceived";
	static final String kEventClipsProvider = "clips_clipsProvider";
	static final String kEventMiscRewardReceived = "misc_rewardReceived";
	static final String kEventMiscProvider = "misc_rewardProvider";
	
	static final String kFlurryEventAchievement = "Achievement";
	static final String kFlurryEventLeaderboard = "Leaderboard";
	
	static final String kFlurryEventGridShown = "GridShown";
	/**
	 * Same "group" string as kFlurryEventGridPageShownParameter, but for the GridShown event.
	 */
	static final String kFlurryEventGridShownParameter = "group";
	
	static final String kEventDailyReminderSet = "DailyReminderSet";
	static final String kEventDailyReminderRewarded = "DailyReminderRewarded";
	static final String kEventDailyReminderRewardedParameterHour = "hour";
	
	/**
	 * Same name and value as the inherited field, so this declaration hides it within this
	 * interface without changing the string.
	 */
	static final String kFlurryEventInAppPurchaseCanceled = "InAppPurchaseCanceled";
	static final String kFlurryEventInAppPurchaseBought = "InAppPurchaseCompleted";
	static final String kFlurryEventInAppPurchaseBuy = "InAppPurchaseStarted";
	
	static final String kFlurryEventGridClosed = "GridClosed";

	static final String kEventAddonParameter = "addon";
	static final String kEventAddonBuy = "AddonBuy";
	static final String kEventAddonRecycle = "AddonRecycle";
	static final String kEventAddonShare = "AddonShare";
	
	static final String kFlurryBenUITouchZoneTelephone = "zone_telephone";
	static final String kFlurryBenUITouchTickleRightLegLoop = "tickle_right_leg_loop";
	static final String kFlurryBenUITouchTickleLeftLegLoop= "tickle_left_leg_loop";
	
	//Promotional links in News
	static final String kEventNewsParameterShown = "NewsShown";
	
	//Wheel of fortune
	static final String kEventWheelOfFortune = "WheelOfFortune";
	static final String kEventWheelOfFortuneParameterDaily = "daily";
	static final String kEventWheelOfFortuneParameterPush = "push";
	
	static final String kEventPuzzleShared = "PuzzleShared";
	/**
	 * "facebook" and "library" equal inherited share strings, so only the PuzzleShared event name
	 * separates them.
	 */
	static final String kEventPuzzleSharedParameterFacebook = "facebook";
	static final String kEventPuzzleSharedParameterRenren = "renren";
	static final String kEventPuzzleSharedParameterLibrary = "library";
	
	// Flurry
	static final String kEventRate2RatingScr = "Rate2RatingScr";
	static final String kEventRate2CommentScr = "Rate2CommentScr";
	static final String kEventRate2ParameterRating = "rating";
	static final String kEventRate2ParameterAction = "action";
	static final String kEventRate2StoreScr = "Rate2StoreScr";
	
	// Parameters
	static final String kEventRate2ActionSent = "sent";
	static final String kEventRate2ActionClose = "close";
	static final String kEventRate2ActionRate = "rate";
	static final String kEventRate2ActionRatedButClosed = "rated_but_closed";
	
	//Share by link
	static final String kEventShareActionSheetLinkParameter = "link";
	/**
	 * "mms" and "link" each appear twice, once as an ActionSheet and once as a Shared constant,
	 * with equal strings.
	 */
	static final String kEventShareActionSheetMMS = "mms";
	static final String kEventSharedViaMMS = "mms";
	static final String kEventSharedParameterLink = "link";
	
	//Puzzle tile
	static final String kEventPuzzleTileCompleted = "PuzzleTileCompleted";
	static final String kEventPuzzleTileCompletedParameterTile = "tile";
	
	//Toilet
	static final String kEventToiletGame = "ToiletGame";
	/**
	 * ToiletGame takes one of two values, "regular" or "child".
	 */
	static final String kEventToiletGameParameterRegular = "regular";
	static final String kEventToiletGameParameterChild = "child";

	static final String kEventToothbrushTimer = "ToothbrushTimer";
	static final String kEventToothbrushTimerParameterTime = "time";
}
