/*
 * Declares what a JS SDK handler must offer: the INITSDK, INITAD, SHOWAD sequence, stopping,
 * deinit and event handling, configuration and cache switches, ad parameter changes, and asset
 * download control and callbacks. Most methods return a boolean and may throw
 * YuMeJSSDKHandlerException. The asset download response callback returns nothing and declares no
 * exception.
 */
package com.calrefen.android.sdk;

public interface YuMeJSSDKHandlerInterface {
    public boolean YuMeJSSDKHandler_InitSDK(YuMeAdParams yuMeAdParams) throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_InitAd(String adUnit, YuMeAdParams yuMeAdParams) throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_ShowAd(String adUnit, YuMeAdParams yuMeAdParams) throws YuMeJSSDKHandlerException;
    /**
     * Takes the URL of a downloaded asset and a flag saying whether its download failed; it is
     * void and throws nothing checked, so the caller gets no result back.
     */
    public void YuMeJSSDKHandler_HandleJSSdkAssetDownloadResponse(String url, final boolean error);
    public boolean YuMeJSSDKHandler_StopAd() throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_IsAdAvailable() throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_DeInitSDK() throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_HandleEvent(YuMeEventType eventType) throws YuMeJSSDKHandlerException;
    //Configure
    public boolean YuMeJSSDKHandler_SetAutoPrefetchEnabled(boolean isEnabled) throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_SetControlBarToggle(boolean enable) throws YuMeJSSDKHandlerException;
    // Cache settings
    public boolean YuMeJSSDKHandler_ClearCache() throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_SetCacheEnabled(boolean isEnabled) throws YuMeJSSDKHandlerException;
    // optional Params Modification
    public boolean YuMeJSSDKHandler_ModifyAdParams(YuMeAdParams yuMeAdParams) throws YuMeJSSDKHandlerException;
    // Asset functionalities
    public void YuMeJSSDKHandler_NotifyOperationStatus(String operation, String internalAssetUrl, String status) throws YuMeJSSDKHandlerException;
    /**
     * The asset Complete and Failed callbacks that follow take their result set or error as raw
     * strings, so any parsing is left to the implementation.
     */
    public boolean YuMeJSSDKHandler_GetAssetsSizeComplete(String resultSet) throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_GetAssetSizeFailed(String asset, String error) throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_GetAssetsComplete(String resultSet) throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_GetAssetFailed(String asset, String error) throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_CheckSpaceAvailabilityComplete(String status) throws YuMeJSSDKHandlerException;
    /**
     * Unlike the boolean methods, these two report the current download state: one as a
     * YuMeDownloadStatus value, the other as a float percentage.
     */
    public YuMeDownloadStatus YuMeJSSDKHandler_GetDownloadStatus() throws YuMeJSSDKHandlerException;
    public float YuMeJSSDKHandler_GetDownloadPercentage() throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_GetJSSDKResources(RemoteAdConfig remoteAdConfig) throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_AbortDownload() throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_PauseDownload() throws YuMeJSSDKHandlerException;
    public boolean YuMeJSSDKHandler_ResumeDownload() throws YuMeJSSDKHandlerException;

}
