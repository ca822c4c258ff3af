/*
 * Holds shared constants for the JS SDK: a preferences name, the event names passed around as
 * strings, and timeout and retry numbers. Each event name is the prefix YuMeJSSDK_ followed by an
 * operation, and most of them match a method of YuMeJSSDKHandlerInterface, for example
 * YUME_JSSDK_INITAD with YuMeJSSDKHandler_InitAd.
 */
package com.calrefen.android.sdk;

public class YuMeConstants {
    
    // Yume SDK related
    public static final int YUME_VALID_MAX_TIMEOUT = 60;
    /**
     * A fixed name, so every reader and writer of these JS SDK preferences reaches the same store.
     */
    public static final String JS_PREFS_NAME = "YuMeJSSDKPreferences";
    
    // YuMeJSSDK Events
   public static final String YUME_JSSDK_INIT = "YuMeJSSDK_Init";
   public static final String YUME_JSSDK_INITAD = "YuMeJSSDK_InitAd";
   public static final String YUME_JSSDK_SHOWAD = "YuMeJSSDK_ShowAd";
   public static final String YUME_JSSDK_DEINIT = "YuMeJSSDK_DeInit";
   public static final String YUME_JSSDK_STOPAD = "YuMeJSSDK_StopAd";
   public static final String YUME_JSSDK_HANDLE_EVENT = "YuMeJSSDK_HandleEvent";
   public static final String YUME_JSSDK_IS_ADAVAILABLE = "YuMeJSSDK_IsAdAvailable";
   public static final String YUME_JSSDK_PLAYVIDEO = "YuMeJSSDK_PlayVideo";
   public static final String YUME_JSSDK_SET_CONTROLBAR_TOGGLE = "YuMeJSSDK_SetControlBarToggle";
   public static final String YUME_JSSDK_ABORT_DOWNLOADS = "YuMeJSSDK_AbortDownloads";
   public static final String YUME_JSSDK_CLEAR_CACHE = "YuMeJSSDK_ClearCache";
   public static final String YUME_JSSDK_MODIFY_ADPARAMS = "YuMeJSSDK_ModifyAdParams";
   public static final String YUME_JSSDK_PAUSE_DOWNLOADS = "YuMeJSSDK_PauseDownloads";
   public static final String YUME_JSSDK_RESUME_DOWNLOADS = "YuMeJSSDK_ResumeDownloads";
   public static final String YUME_JSSDK_SET_AUTO_PREFETCH = "YuMeJSSDK_SetAutoPrefetch";
   public static final String YUME_JSSDK_SET_CACHE_ENABLED = "YuMeJSSDK_SetCacheEnabled";
   public static final String YUME_JSSDK_SET_UPDATED_REQINFO_CNTXTDATA = "YuMeJSSDK_SetUpdatedReqInfoWithCntxtData";
   public static final String YUME_JSSDK_NOTIFY_OPERATION_STATUS = "YuMeJSSDK_NotifyOperationStatus";
    
   /**
    * These names report asset results: a Failed event names a single asset, while a Complete event
    * covers the whole set.
    */
   public static final String YUME_JSSDK_GET_ASSET_FAILED = "YuMeJSSDK_GetAssetFailed";
   public static final String YUME_JSSDK_GET_ASSETS_COMPLETE = "YuMeJSSDK_GetAssetsComplete";
    public static final String YUME_JSSDK_GET_ASSET_SIZE_FAILED = "YuMeJSSDK_GetAssetSizeFailed";
   public static final String  YUME_JSSDK_GET_ASSETS_SIZE_COMPLETE = "YuMeJSSDK_GetAssetsSizeComplete";
   public static final String  YUME_JSSDK_CHECK_SPACE_AVAILABILITY_COMPLETE = "YuMeJSSDK_CheckSpaceAvailabilityComplete";
    
    
    //Network Related
    public final static int NETWORK_TIMEOUT_SECONDS = 5;
    /**
     * Unlike NETWORK_TIMEOUT_SECONDS, this name gives no unit, although both values are 5.
     */
    public final static int YUME_JSSDK_JSON_TIMEOUT_DEFAULT = 5;
    
   /**
    * The show-ad interval is three times the init interval, 30 against 10, so a show request gets
    * the longer wait.
    */
   public static final int JS_SDK_INIT_TIMEOUT_INTERVAL = 10;
   public static final int JS_SDK_SHOWAD_TIMEOUT_INTERVAL = 30;
    public static final int JS_SDK_ASSET_RETRY_COUNT = 0;
    public static final int JS_SDK_ASSET_RETRY_INTERVAL = 5;
}
