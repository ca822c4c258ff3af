/*
 * Bridges the native game client and the Android Java side. Each libO7_ method is entered from the
 * client side, and most forward straight to the MainActivity.getInstance() singleton. Boolean
 * answers are turned into 1 or 0 and most calls return a plain int status. The static native
 * methods carry events and data the other way, back into the client. MainActivity.getInstance() is
 * dereferenced with no null check, so the activity must exist before the client calls in. The
 * state shared between calls is the static hasPlayerBoughtAnything flag and the Logger.tag value
 * that the constructor sets.
 */
package com.soltavia.swampattack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

/**
 * Instances carry no per-object state: the only mutable field is static, so every instance sees
 * the same purchase flag.
 */
public class libO7  implements NonObfuscatable
{
    /**
     * Event codes sent to the client through native_libO7_SendEventToApp. In this class only the
     * dialog button codes and the achievement Initializing and Failed codes are sent; their
     * numbers are the ints the client receives, so changing a value changes what the client sees.
     */
    public static final int LIBO7_EVENT_GridButtonLoaded = 1;
    public static final int LIBO7_EVENT_ShowGridView     = 2;
    public static final int LIBO7_EVENT_PauseApp         = 3;
    public static final int LIBO7_EVENT_RestoreApp       = 4;
    public static final int LIBO7_EVENT_DialogBtn1       = 5;
    public static final int LIBO7_EVENT_DialogBtn2       = 6;
    public static final int LIBO7_EVENT_SpecialOffersClear        = 7;
    public static final int LIBO7_EVENT_SpecialOffersAdd          = 8;
    public static final int LIBO7_EVENT_PushNotificationsApproved = 9;
    public static final int LIBO7_EVENT_PushNotificationsReceived = 10;
    public static final int LIBO7_EVENT_Achievement_Initializing  = 11;
    public static final int LIBO7_EVENT_Achievement_Connected     = 12;
    public static final int LIBO7_EVENT_Achievement_Failed        = 13;
    public static final int LIBO7_EVENT_Achievement_Yarr          = 14;
    /**
     * The numbering jumps from 14 to 18 here, so codes are not a dense range and cannot be used as
     * array indices.
     */
    public static final int LIBO7_EVENT_CanShowGameWall = 18;
    public static final int LIBO7_EVENT_HideGameWall    = 19;
    public static final int LIBO7_EVENT_RewardedVideoAdReady             = 20;
    public static final int LIBO7_EVENT_RewardedVideoAdsMaxDataReady     = 21;
    public static final int LIBO7_EVENT_RewardedVideoAdsTimeFrameDataReady  = 22;
    public static final int LIBO7_EVENT_GiveVideoAdReward                   = 23;
    public static final int LIBO7_EVENT_CloudProfileDoesNotExists   = 24;
    public static final int LIBO7_EVENT_CloudProfileExists          = 25;
    public static final int LIBO7_EVENT_CloudProfileSaved           = 26;
    public static final int LIBO7_EVENT_CloudProfileSaveFailed      = 27;
    public static final int LIBO7_EVENT_CloudAchievementsSaveFailed = 28;
    public static final int LIBO7_EVENT_CloudAchievementsSaved      = 29;
    public static final int LIBO7_EVENT_CloudAchievementsExists     = 30;
    public static final int LIBO7_EVENT_CloudProfileLoadFailed      = 31;
    public static final int LIBO7_EVENT_CloudAchievementsLoadFailed = 32;
    public static final int LIBO7_EVENT_CloudInitSyncNeeded         = 33;
    public static final int LIBO7_EVENT_FB_LoggedIn              = 34;
    
    public static final int LIBO7_EVENT_FB_UnInitialized         = 35;
    public static final int LIBO7_EVENT_FB_SaveInviteFriendId    = 36;
    public static final int LIBO7_EVENT_FB_FriendsWithAppListDownloaded = 37;
    public static final int LIBO7_EVENT_FB_UserDataDownloaded    = 38;
    public static final int LIBO7_EVENT_FB_DownloadedOpponentPicture = 39;
    public static final int LIBO7_EVENT_FB_DownloadedProfilePicture  = 40;
    
    public static final int LIBO7_EVENT_FB_NoProfilePicture          = 41;
    public static final int LIBO7_EVENT_FB_NoOpponentPicture         = 42;
    public static final int LIBO7_EVENT_MP_BaseMultiplayerDifficulty      = 43;
    public static final int LIBO7_EVENT_MP_MinStepToStartMultiplayer      = 44;
    public static final int LIBO7_EVENT_MP_PlayerCountryCode              = 45;
    public static final int LIBO7_EVENT_MP_PlayerUdid                     = 46;
    public static final int LIBO7_EVENT_CD_DownloadContentIndex     = 47;
    public static final int LIBO7_EVENT_CD_CancelDownloadAvailable  = 48;
    public static final int LIBO7_EVENT_CD_CdnDownloadAll           = 49;
    public static final int LIBO7_EVENT_Bee7ReengagementReward      = 50;
    public static final int LIBO7_EVENT_GridIsAvailable             = 51;
    public static final int LIBO7_EVENT_GDPRUDID                    = 52;
    public static final int LIBO7_EVENT_CountryCodeOverride_SendCountryToApp = 53;
    public static final int LIBO7_EVENT_LoadFromBE                           = 54;
    
    /**
     * Used as the tag for most Logger.debug calls in this class, and copied into the global
     * Logger.tag by the constructor.
     */
    private static final String TAG = "libO7";
    
    /**
     * Writes the static Logger.tag, a process-wide setting, so building any libO7 instance affects
     * every later Logger call that uses that tag.
     */
    public libO7()
    {
        Logger.tag = TAG;
    }
    
    //***********************************************************   CLIENT --> LIBO7
    public int libO7_GenderSelected(int nGender )
    {
        // Forwards the raw gender value unchecked and always reports 0, whatever MainActivity does
        // with it.
        MainActivity.getInstance().genderSelected( nGender );
        return 0;
    }
    
    public int libO7_AgeSelected(int nAge )
    {
        MainActivity.getInstance().ageSelected( nAge );
        return 0;
    }
    
    public int libO7_isMustShowAgeGateSet()
    {
        // The age and gender gate queries share one pattern: a MainActivity boolean becomes 1 for
        // true and 0 for false, because the client reads plain ints.
        return (MainActivity.getInstance().mustShowAgeGate()?1:0);
    }
    
    public int libO7_isMustShowGenderGateSet()
    {
        return (MainActivity.getInstance().mustShowGenderGate()?1:0);
    }
    
    public int libO7_didUserPassAgeGate()
    {
        return (MainActivity.getInstance().didUserPassAgeGate()?1:0);
    }
    
    public int libO7_GetUserBirthYear()
    {
        // Passes on MainActivity's int unchanged, with no conversion or range check in this layer.
        return MainActivity.getInstance().getUserBirthYear();
    }
    public int libO7_GetUserGender()
    {
        return MainActivity.getInstance().getUserGender();
    }
    
    public int libO7_SetCountryCodeOverride(String args)
    {
        // Unlike the fire-and-forget forwarders, the next three methods return MainActivity's own
        // int result, so their meaning is set there.
        return MainActivity.getInstance().setCountryCodeOverride( args );
    }
    
    public int libO7_IsCountryCodeOverrideEnabled( )
    {
        return MainActivity.getInstance().isCountryCodeOverrideEnabled();
    }
    
    public int libO7_UpdateCountryCodeOverride()
    {
        return MainActivity.getInstance().updateCountryCodeOverride(  );
    }
    
    public int libO7_LoadProfileBE()
    {
        // Only logs and returns 0; this method itself neither loads a profile nor calls
        // native_libO7_SendBEProfileToApp.
        Logger.debug( TAG, "libO7_LoadProfileBE IMPLEMENT ME!" );
        return 0;
    }
    
    public int libO7_SaveProfileBE(final String  profileJson,final  String  mode )
    {
        Logger.debug( TAG, "libO7_SaveProfileBE" );
        // The JSON string and mode are passed through untouched, and MainActivity's int result
        // becomes the return value.
        return MainActivity.getInstance().saveProfileBE( profileJson, mode );
    }
    
    public int libO7_RegisterCrashHandler()
    {
        // Reports 1 to the caller without registering anything in this method.
        return 1;
    }
    
    public void libO7_SigActionReadDumpFile(final String logTag, int dumpLen )
    {
    }
    
    public int libO7_Init(String iPhoneAppId,String iPadAppId, boolean hasPlayerBoughtAnything, boolean pushNotificationsEnabled, int startMode)
    {
        // Although written through this, the field is static, so the value is shared by all
        // instances and also read by libO7_SetDidUserBuyAnything's updates.
        this.hasPlayerBoughtAnything = hasPlayerBoughtAnything;
        MainActivity.getInstance().initO7(hasPlayerBoughtAnything, pushNotificationsEnabled);
        
        return 0;
    }

    /**
     * Shared purchase flag: set by libO7_Init and libO7_SetDidUserBuyAnything, and public, so
     * other code can read it directly.
     */
    public static boolean hasPlayerBoughtAnything = false;
    
    public int libO7_Debug(String text)
    {

        Logger.debug("[DEBUG] " + text );
        return 0;
    }
    
    public int libO7_SetPage(String page)
    {
        MainActivity.getInstance().setPage(page);
        return 0;
    }
    
    public int libO7_FlurryEvent(String eventID, String keys )
    {
        
        Logger.debug("flurry ID: " + eventID + ", keys: "+ keys );
        // Defaults to an empty array so a null keys string still reaches flurryEvent as a valid,
        // empty parameter list.
        String[ ] parms = new String[0];
       
        // The pipe is escaped because split takes a regex; "level|5|hard" becomes three
        // parameters, and String.split drops trailing empty pieces, so "a|b||" yields only two.
        if( keys != null )
            parms = keys.split("\\|");
        
        MainActivity.getInstance().flurryEvent( eventID, parms );
        
        return 0;
    }

    public int libO7_BQEvent(String eventID, String groupID,  String keys, boolean sendNow, boolean bOnDemand )
    {
        Logger.debug( TAG, "BQ eID: " + eventID + "BQ gID: " + groupID + ", keys: "+ keys );
        // Same pipe-splitting as libO7_FlurryEvent: null keys gives an empty array, otherwise each
        // "|"-separated piece is one parameter.
        String[ ] parms = new String[0];
        
        if( keys != null )
            parms = keys.split("\\|");
        
        // The sendNow and bOnDemand flags are passed through unchanged; this layer makes no
        // batching decision.
        MainActivity.getInstance().sendBQEvent(eventID, groupID, parms, sendNow, bOnDemand );
        
        return 0;
    }


    
    /**
     * Package-private, unlike most of the bridge methods, so only code in this package can call it
     * directly.
     */
    int libO7_AdjustEvent(String eventToken)
    {
        MainActivity.getInstance().adjustEvent( eventToken );
        Logger.debug( TAG, "Adjust " + eventToken );
        return 0;
    }
    
    public int libO7_ShowLoader(boolean show)
    {
        // Ignores its flag and always returns 0, so no loader is shown or hidden from here.
        return 0;
    }
    
    public int libO7_ShowGridView()
    {
        MainActivity.getInstance().showGrid();
        return 0;
    }
    
    public int libO7_ShowAd()
    {
        MainActivity.getInstance().showInterstitial();
        return 0;
    }
    
    public int libO7_ShowNews( boolean isShownByPushNotification )
    {
        // The isShownByPushNotification argument is not forwarded; showNews is called the same way
        // in both cases.
        MainActivity.getInstance().showNews( );
        return 0;
    }
    
    public int libO7_ShowNews_Real(boolean isShownByPushNotification )
    {
        return 0;
    }
    
    public int libO7_isAdReady()
    {
        Logger.debug( TAG, "libO7_isAdReady" );
        
        // Returns 1 only while MainActivity reports an interstitial pending, and logs only the
        // true case.
        if(MainActivity.getInstance().isInterstitialPending())
        {
            Logger.debug( TAG, "libO7_isAdReady - true" );
            return 1;
        }
        else
        {
            return 0;
        }
    }
    int libO7_isNewsReady()
    {
        return (MainActivity.getInstance().isNewsPending()?1:0);
    }
    
    int libO7_isOnline()
    {
        // Uses the application context rather than the activity, so the online check does not
        // depend on the activity's own context.
        return (Util.isOnline(MainActivity.getInstance().getApplicationContext())?1:0);
    }
    
    int libO7_isUpSellEnabled()
    {
        return (MainActivity.getInstance().isUpSellEnabled()?1:0);
    }

    int libO7_isIAPEnabled()
    {
        return (MainActivity.getInstance().isIAPEnabled()?1:0);
    }

    int libO7_isGridAvailable()
    {
        Logger.debug( TAG, "*****************************************************    libO7_isGridAvailable" );
        return (MainActivity.getInstance().isGridAvailable()?1:0);
    }

    public int libO7_AddGridButton(int pos_x,int pos_y)
    {
        MainActivity.getInstance().addGridButton(pos_x,pos_y);
        return 0;
    }
    
    public int libO7_RemoveGridButton()
    {
        MainActivity.getInstance().removeGridButton();
        return 0;
    }

    public int libO7_Activated()
    {
        return 0;
    }
    
    public int libO7_Deactivated()
    {
        return 0;
    }
    
    public int libO7_RateThisApp()
    {
        MainActivity.getInstance().showRate();
        return 0;
    }
    
    public int libO7_ShowDialog(String titleLabel, String text, String button1, String button2)
    {
        // One listener serves both buttons: button1 becomes the negative button and button2 the
        // positive one, and the listener maps the clicked side to LIBO7_EVENT_DialogBtn1 or
        // LIBO7_EVENT_DialogBtn2.
        DialogInterface.OnClickListener listener = new s3eDialogListener();
        AlertDialog.Builder builder = new AlertDialog.Builder(LoaderAPI.getActivity());
        // setCancelable(false) stops the back key or an outside tap from dismissing the dialog, so
        // it closes only through a button and a button event always reaches the client.
        builder.setTitle(titleLabel).setMessage(text).setCancelable(false).setNegativeButton(button1, listener).setPositiveButton(button2, listener);
        
        final AlertDialog alert = builder.create();
        // show returns at once, so the 0 result means only that the dialog was shown; the user's
        // choice arrives later as a native event.
        alert.show();
        return 0;
    }
    
    public int libO7_PushNotificationToken(String token)
    {
        // The token argument is not used; this only asks MainActivity to register for push.
        MainActivity.getInstance().registerPush();
        return 0;
    }
    
    public int libO7_EnablePushNotifications(boolean enable)
    {
        MainActivity.getInstance().enablePushNotifications(enable);
        return 0;
    }
    
    public int libO7_isSubscribedToPushNotifications()
    {
        // The activity instance is passed to its own method as the argument.
        return ( MainActivity.getInstance().isSubscribedToPushNotifications( MainActivity.getInstance() ) ? 1 : 0);
    }
    
    public int libO7_UpdateRewardedVideoAdsData()
    {
        MainActivity.getInstance().updateRewardedClipsData();
        return 0;
    }
    
    public int libO7_MP_UpdateExtAttributes(  )
    {
        MainActivity.getInstance().updateMPExtAttributes( );
        return 0;
    }

    public int libO7_MP_UpdatePlayerData(  )
    {
        MainActivity.getInstance().updatePlayerData( );
        return 0;
    }


    
    public int libO7_CD_UpdateExtAttributes( )
    {
        MainActivity.getInstance().updateCDExtAttributes( );
        return 0;
    }
    
    
    
    public int libO7_UpdateSpecialOffers()
    {
        MainActivity.getInstance().updateSpecialOffers();
        return 0;
    }
    
    public int libO7_SetDidUserBuyAnything( boolean isTrue )
    {
        // Updates the shared static flag first, then pushes the same value to MainActivity, so
        // both hold the same answer.
        hasPlayerBoughtAnything = isTrue;
        MainActivity.getInstance().setDidUserBuyAnything( hasPlayerBoughtAnything );
        return 0;
    }

    public int libO7_VerifyIAP(final String  userId ,final  String  itemId ,final  String  purchaseToken ,final  String currency, final int  priceInMillis )
    {
        Logger.debug( TAG, "libO7_VerifyIAP" );
        // Converts thousandths to units for logging only, so 4990 is logged as 4.99; verifyIAP
        // below still receives the raw 4990.
        float fPrice =((float) priceInMillis)/ (float)1000;
        Logger.debug( TAG, "libO7_verifyIAP" );
        Logger.debug( TAG, "libO7_verifyIAP itemId: " + itemId );
        // Logs "<redacted>" when a token is present and "null" when it is not, so the token text
        // never reaches the log.
        Logger.debug( TAG, "libO7_verifyIAP purchaseToken: " + (purchaseToken != null ? "<redacted>" : null) );
        Logger.debug( TAG, "libO7_verifyIAP price: " + fPrice );
        Logger.debug( TAG, "libO7_verifyIAP currency: " + currency );
        MainActivity.getInstance().verifyIAP( userId, itemId, purchaseToken, currency,   priceInMillis   );
        
        // Returns 1 at once whatever the verification result, which MainActivity handles on its
        // own.
        return 1;
    }
    
    public int libO7_ABTestGroup()
    {
        return MainActivity.getInstance().ABTestGroup(  );
    }
    
    public void libO7_SetInterestBasedAdsDisabled(boolean isDisabled)
    {
        MainActivity.getInstance().setInterestBasedAdsDisabled( isDisabled );
    }
    
    public int libO7_AreInterestBasedAdsDisabled()
    {
        Logger.debug( TAG, "libO7_AreInterestBasedAdsDisabled - inside" );
        return (MainActivity.getInstance().areInterestBasedAdsDisabled() ?1:0);
    }
    
    public int libO7_ReportPurchase(int price, String currency )
    {
        // The client sends prices in thousandths, so 1990 becomes about 1.99 as a float before
        // reportPuchase sees it; float rounding means the value may not be exact.
        float fPrice =((float) price)/ (float)1000;
        
        
        MainActivity.getInstance().reportPuchase( fPrice, currency );
        return 0;
    }
    
    
    public int libO7_CreateNotification(String id, String msg, int millisFromNow)
    {
        // Turns the relative delay into an absolute wall-clock time; currentTimeMillis is a long,
        // so adding an int cannot overflow, and a negative delay gives a time already past.
        MainActivity.getInstance().createNotification( id, msg, System.currentTimeMillis() + millisFromNow);
        return 0;
    }
    
    public int libO7_EraseAllNotifications()
    {
        MainActivity.getInstance().eraseNotifications();
        return 0;
    }
    
    // minutes since boot
    public int libO7_GetTimeSinceBoot()
    {
        // elapsedRealtime counts milliseconds since boot, including deep sleep; dividing by 60000
        // truncates, so 7,260,000 ms gives 121 minutes.
        return ( int )(SystemClock.elapsedRealtime()/60000);
    }
    
    //BEE7 API
    public int libO7_bee7_Init(String advertiserKey, String publisherKey)
    {
        // The activity itself is passed as the context for initializing the bee7 wrapper, together
        // with both keys.
        MainActivity.getInstance().bee7.initialize(MainActivity.getInstance(), advertiserKey, publisherKey);
        return 0;
    }
    
    public int libO7_bee7_StartOrResumeRewardedSession()
    {
        MainActivity.getInstance().bee7.startOrResumeRewardedSession();
        return 0;
    }
    
    public int libO7_bee7_PauseRewardedSession()
    {
        MainActivity.getInstance().bee7.pauseRewardedSession();
        return 0;
    }
    
    public int libO7_bee7_EndRewardedSessionWithAmount(int rewardAmount)
    {
        MainActivity.getInstance().bee7.endRewardedSession(rewardAmount);
        return 0;
    }
    
    public int libO7_bee7_GetAccumulatedReward()
    {
        // Returns the wrapper's reward count directly instead of the 0 status the other bee7 calls
        // give.
        return MainActivity.getInstance().bee7.getAccumulatedReward();
    }
    
    public int libO7_bee7_ClaimRewardWithTaksFeedback(int rewardAmount)
    {
        MainActivity.getInstance().bee7.claimReward(rewardAmount);
        return 0;
    }
    
    public int libO7_bee7_GetPublisherInfo()
    {
        // A null result means no publisher info is available; the method then sends nothing and
        // still returns 0.
        bee7_wrapper.PublisherInfo publisherInfo =  MainActivity.getInstance().bee7.getPublisherInfo();
        
        if( publisherInfo != null )
        {
            Logger.debug( TAG, "publisherAppId: " + publisherInfo.publisherAppId );
            Logger.debug( TAG, "publisherLocalizedAppName: " + publisherInfo.localizedAppName);
            Logger.debug( TAG, "publisherLocalIconPath: " + publisherInfo.localIconPath);
            Logger.debug( TAG, "publisherInGameCurrencyIconPath: " + publisherInfo.inGameCurrencyIconPath);
            Logger.debug( TAG, "publisherInGameCurrency: " + publisherInfo.inGameCurrency);
            // The native argument order differs from the log order above: name, icon path,
            // currency, currency icon path, then app id last.
            native_libO7_SendPublisherInfo(
                                           publisherInfo.localizedAppName,
                                           publisherInfo.localIconPath,
                                           publisherInfo.inGameCurrency,
                                           publisherInfo.inGameCurrencyIconPath,
                                           publisherInfo.publisherAppId
                                           );
        }
        
        return 0;
    }
    
    public int libO7_bee7_StartAppOffer(String offerId)
    {
        MainActivity.getInstance().bee7.startAppOffer(offerId);
        return 0;
    }
    
    public int libO7_bee7_ShowGameWall()
    {
        MainActivity.getInstance().bee7.showGameWall();
        return 0;
    }
    
    //achievements
    public int libO7_Achievement_SignIn()
    {
        // The Initializing event is sent before checking playServices, so the client gets it even
        // when sign-in cannot start.
        native_libO7_SendEventToApp(LIBO7_EVENT_Achievement_Initializing);
        PlayServices ps = MainActivity.getInstance().playServices;
        
        if( ps != null)
            ps.signIn();
        
        return 0;
    }
    
    public int libO7_Achievement_SignOut()
    {
        // Sign-out reports LIBO7_EVENT_Achievement_Failed to the client, again before and
        // regardless of the playServices check.
        native_libO7_SendEventToApp(LIBO7_EVENT_Achievement_Failed);
        PlayServices ps = MainActivity.getInstance().playServices;
        
        if( ps != null)
            ps.signOut();
        
        return 0;
    }

    public int libO7_Achievement_isSignedIn()
    {
        PlayServices ps = MainActivity.getInstance().playServices;
        
        // The && short-circuits, so isSignedIn is never called on a null playServices, which
        // counts as signed out.
        if( ps != null && ps.isSignedIn( ) )
            return 1;
        
        return 0;
    }
    
    public int libO7_Achievement_Reveal( String achievementId)
    {
        PlayServices ps = MainActivity.getInstance().playServices;
        
        if( ps != null )
            ps.revealAchievement( achievementId );
        
        return 0;
    }
    
    public int libO7_Achievement_Unlock( String achievementId)
    {
        PlayServices ps = MainActivity.getInstance().playServices;
        
        if( ps != null )
            ps.unlockAchievement( achievementId );
        
        return 0;
    }
    
    public int libO7_Achievement_Increase(String achievementId, int howMuch)
    {
        PlayServices ps = MainActivity.getInstance().playServices;
        
        // Unlike the other achievement calls, this one signals a missing playServices by returning
        // 1 instead of 0.
        if( ps != null )
        {
            ps.increaseAchievement( achievementId , howMuch);
            Logger.debug( TAG, "publisherAppId: " + achievementId + " hm" + howMuch );
        }
        else
        {
            return 1;
        }
        
        return 0;
    }
    
    public int libO7_Achievement_ShowUI()
    {
        
        PlayServices ps = MainActivity.getInstance().playServices;
        
        if( ps != null )
            ps.showAchievementsUI( );
        
        return 0;
    }
    
    public int libO7_Achievement_Reset()
    {
        
        // Does nothing and returns 0; achievements are not reset from here.
        return 0;
    }
    
    //CLOUD DATA
    public int libO7_Cloud_Save( String fileName )
    {
        
        // Like the achievement calls, a missing playServices does nothing.
        PlayServices ps = MainActivity.getInstance().playServices;
        if( ps != null )
            ps.saveGame( fileName );
        return 0;
    }
    
    public int libO7_Cloud_Load( String fileName )
    {
        // A null playServices or any exception from loadGame is caught and dropped, so the method
        // returns 0 either way.
        try{
            PlayServices ps = MainActivity.getInstance().playServices;
            ps.loadGame( fileName );
        }
        catch( Exception e)
        {
           
        }
        return 0;
    }
    
    public int libO7_Cloud_RemoveFiles()
    {
        
        // Null check, the same as libO7_Cloud_Save.
        PlayServices ps = MainActivity.getInstance().playServices;
        if( ps != null )
            ps.deleteGame();
        return 0;
    }
    
    //rewarded video
    public int libO7_isVideoRewardedAdReady()
    {
        // haveClip already yields an int, so its value is passed through with no boolean
        // conversion.
        return MainActivity.getInstance().haveClip();
    }
    
    public int libO7_ShowVideoRewardedAd(  )
    {
        MainActivity.getInstance().showClip(  );
        return 0;
    }
    
    public int libO7_LoadVideoRewardedAd()
    {
        MainActivity.getInstance().loadClip(  );
        return 0;
    }
    
    //FACEBOOK (only log the call)
    public int libO7_FB_FetchProfileData()
    {
        
        Logger.debug( TAG, "FACEBOOK: libO7_FB_FetchProfileData" );
        return 0;
    }
    
    public int libO7_FB_DownloadOpponentPicture(final String multiplayerFbId)
    {
        
        Logger.debug( TAG, "FACEBOOK: libO7_FB_DownloadOpponentPicture" );
        return 0;
    }
    
    public int libO7_FB_getStatus()
    {
        Logger.debug( TAG, "FACEBOOK: libO7_FB_getStatus" );
        
        return 0;
    }
    
    public int libO7_FB_logIn()
    {
        Logger.debug( TAG, "FACEBOOK: libO7_FB_logIn" );
        
        return 0;
    }
    
    public int libO7_FB_logOut()
    {
        Logger.debug( TAG, "FACEBOOK: libO7_FB_logOut" );
        
        return 0;
    }
    
    public int libO7_FB_Deauthorize()
    {
        Logger.debug( TAG, "FACEBOOK: libO7_FB_Deauthorize" );
        
        return 0;
    }
    
    
    public int libO7_FB_InviteAFriend()
    {
        Logger.debug( TAG, "FACEBOOK: libO7_FB_InviteAFriend" );
        
        return 0;
    }
    
    
    public int libO7_FB_FetchReferrals()
    {
        Logger.debug( TAG, "FACEBOOK: libO7_FB_FetchReferrals" );
        
        return 0;
    }
    
    public int libO7_FB_DownloadProfilePicture( final String  fbUserId )
    {
        
        Logger.debug( TAG, "FACEBOOK: libO7_FB_DownloadProfilePicture" );
        
        return 0;
    }
    
    //FACEBOOK NATIVE CALLS
    public static native void native_libO7_FB_setStatus( int fbStatus );
    /**
     * Static native entry points implemented on the client side through JNI; calling one without a
     * registered implementation throws UnsatisfiedLinkError.
     */
    public static native void native_libO7_FB_FriendsWithAppListDownloaded( final String friendsWithAppList );
    public static native void native_libO7_FB_SetMyId( final String myId );
    public static native void native_libO7_FB_SaveInvitedFriendsIds( final String friendIds );

    /**
     * Builds a single-button dialog with the same listener as libO7_ShowDialog; since OK is the
     * positive button, pressing it sends LIBO7_EVENT_DialogBtn2.
     */
    public int TestEDK( String titleLabel, String text)
    {
        DialogInterface.OnClickListener listener = new s3eDialogListener();
        AlertDialog.Builder builder = new AlertDialog.Builder(LoaderAPI.getActivity());
        builder.setTitle(titleLabel).setMessage(text).setCancelable(false).setPositiveButton("OK", listener);
        
        
        final AlertDialog alert = builder.create();
        alert.show();
        return 0;
    }
    
    /**
     * An inner, non-static class, so each listener holds a reference to its libO7 instance even
     * though it only calls a static native method.
     */
    class s3eDialogListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // which == -1 is the positive button (button 2)
            native_libO7_SendEventToApp(which == -1 ? LIBO7_EVENT_DialogBtn2 : LIBO7_EVENT_DialogBtn1);
        }
    }

    //************************************ LIBO7 --> CLIENT (native) ********************************

    public static native void native_libO7_OnPushNotification(final String extra, boolean isFinish);

    /**
     * The single channel for the numeric LIBO7_EVENT_ codes declared at the top of the class.
     */
    public static native void native_libO7_SendEventToApp(int event);
    /**
     * The remaining native calls deliver typed data instead of bare event codes; each is a JNI
     * entry point that the client implements.
     */
    public static native void native_libO7_SendSpecialOfferToApp(final String offerId, int price);
    public static native void native_libO7_bee7_AddedApp(final String appId, final String extra1, final String extra2, String extra3);
    public static native void native_libO7_bee7_RemovedApp(final String extra);
    public static native void native_libO7_bee7_SendRewardToApp(int reward);
    public static native void native_libO7_bee7_SendReengagementRewardToApp(int reward);
    
    public static native void native_libO7_OnVideoRewardedAdShown(boolean isSuccess, String message );
    public static native void native_libO7_RewardedVideoAdReady( );
    
    /**
     * Delivers the two multiplayer settings as a pair, in the order difficulty then minimum step.
     */
    public static native void native_libO7_MP_SendExtAttributesToApp( int baseMultiplayerDifficulty, int minStepToStartMultiplayer );
    public static native void native_libO7_MP_SendPlayerCountryCodeToApp( String countryCode );
    public static native void native_libO7_MP_SendPlayerUdidToApp( String udid );
    /**
     * Three CD settings in one call; the argument order is the only thing that tells the client
     * side which value is which.
     */
    public static native void native_libO7_CD_SendExtAttributesToApp( int maxProfilePicturesForExpLogin, int profilePictureRetrieveDelay, int bb15ShareDialogRequestDelayInMinutes );
    public static native void native_libO7_SendPublisherInfo(String localizedAppName, String localIconPath, String inGameCurrency, String inGameCurrencyIconPath, String publisherAppId);
    /**
     * Rewarded-clip limits: the maximum clip count and the session window in hours, in that order.
     */
    public static native void native_libO7_SendRewardedClipsDataToApp( int maxPerSession, int withinSessionHours );

    
    /**
     * Passes the play-services user id string to the client.
     */
    public static native void native_libO7_SendPlayServiceUserID( String playServiceUserId );
    
    public static native void native_libO7_CountryCodeOverride_SendCountryToApp(String countryCode);

    /**
     * Carries a profile string to the client.
     */
    public static native void native_libO7_SendBEProfileToApp( final String  profileData);
    
    /**
     * Carries a UDID string to the client.
     */
    public static native void native_libO7_SendGDPRUDIDToApp(String udid);
}
