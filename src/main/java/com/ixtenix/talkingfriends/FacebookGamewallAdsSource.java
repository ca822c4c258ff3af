/*
 * Loads a batch of Facebook Audience Network native ads for one placement and hands the result to
 * a listener. requestNewAds creates a fresh NativeAdsManager and registers this object for its
 * callbacks. onAdsLoaded then copies each unique ad into a new list that getAds returns, while
 * onAdError reports the message. In test mode the stored device id hash is registered as a test
 * device and the placement id is replaced by a fixed string.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FacebookGamewallAdsSource implements NativeAdsManager.Listener{
    private String placementId;
    private NativeAdsManager manager;
    private static final String TAG = FacebookGamewallAdsSource.class.getSimpleName();
    public FacebookGamewallListener adsReceived;
    /**
     * Replaced, not appended to, on every successful load; empty until the first one.
     */
    private List<NativeAd> nativeAds = new ArrayList<NativeAd>();


    private static final String PREFS_NAME = "FBAdPrefs";
    private static final String DEVICE_ID_HASH_PREFS_KEY = "deviceIdHash";

    public FacebookGamewallAdsSource(Context ctx, String placementId) {
        this.placementId = placementId;
        if (isInTestMode()) {
            // The hash is read from the FBAdPrefs preferences; when none was stored, no test
            // device is added.
            String id = getTestID(ctx);
            if(id != null) {
                AdSettings.addTestDevice(id);
            }
            this.placementId = "YOUR_PLACEMENT_ID";
        }
    }

    public void setFacebookGamewallListener(FacebookGamewallListener action) {
        adsReceived = action;
    }

    public static String getTestID(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; returns null when the key was never written.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getString(DEVICE_ID_HASH_PREFS_KEY, null);
    }

    boolean isInTestMode() {
        return AdManager.getAdManagerCallback().getAdManager().runAdsInTestMode();
    }

    public void requestNewAds(Context ctx, int howMany) {
        // A null id reports failure to the listener without contacting the SDK.
        if (placementId == null) {
            Logger.error(TAG, "Missing id for Bee7 Gamewall Facebook ads.", new Exception());
            adsReceived.onAdsFailed("Missing id for Bee7 Gamewall Facebook ads.");
        } else {
            // A new manager per request replaces the previous one; howMany is the number of ads
            // asked for.
            manager = new NativeAdsManager(ctx, placementId, howMany);

            manager.setListener(this);
            manager.loadAds();
        }
    }

    public List<NativeAd> getAds() {
        return nativeAds;
    }

    @Override
    public void onAdsLoaded() {
        nativeAds = new ArrayList<NativeAd>();
        // Takes one ad per unique ad, e.g. a unique count of 4 gives four nextNativeAd calls.
        for(int i = 0; i < manager.getUniqueNativeAdCount(); i++) {
            nativeAds.add(manager.nextNativeAd());
        }
        // With no listener set, the ads are still stored in nativeAds.
        if(adsReceived != null)
            adsReceived.onAdsLoaded();           
    }

    @Override
    public void onAdError(AdError adError) {
        Logger.error(TAG, "onAdError: " + adError.getErrorMessage());
        if(adsReceived != null)
            adsReceived.onAdsFailed(adError.getErrorMessage());  
    }

    /**
     * Downloads and decodes an image synchronously on the calling thread; any failure, such as a
     * malformed URL or a network error, returns null.
     */
    public static Drawable loadImageFromWeb(String url)
    {
        Drawable d;
        try {
            InputStream is = (InputStream) new URL(url).getContent();
            d = Drawable.createFromStream(is, "src name");
        } catch (Exception e) {
            return null;
        }
        return d;
    }
}
