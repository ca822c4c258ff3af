/*
 * Loads a Facebook Audience Network native ad and binds it to views that the caller supplies by
 * name. fetch creates a NativeAd under a lock and clears any previous icon. onAdLoaded then
 * unbinds old views, requires an icon URL and reports success at once. It also posts an icon
 * download whose result is kept only if the same ad is still current. showNativeAd fills the
 * supplied views and registers the clickable ones with the ad. Show success is reported from
 * onLoggingImpression, not from showNativeAd.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.NativeAdUtil;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FacebookNativeAdapter extends NativeAdapter<FacebookNativeAdapter.GridParams> implements AdListener {

    /**
     * Preferences file and key that getTestID reads the test device hash from.
     */
    private static final String PREFS_NAME = "FBAdPrefs";
    private static final String DEVICE_ID_HASH_PREFS_KEY = "deviceIdHash";

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        public String placement;

        public GridParams() {

        }

        public GridParams(String placement) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    /**
     * Returns the stored hash, or null when none has been saved; getPlacementId registers it as a
     * test device only when non-null.
     */
    static public String getTestID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String hash = preferences.getString(DEVICE_ID_HASH_PREFS_KEY, null);
        return hash;
    }

    /**
     * Both fields are volatile because the icon is written from the handler's runnable while the
     * ad is read on the calling thread.
     */
    private volatile NativeAd nativeAd;
    private volatile Drawable nativeAdIcon;

    public FacebookNativeAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }

    @Override
    public void fetch(Activity activity) {

        // In test mode getPlacementId never returns null, so this failure occurs only for a
        // missing non-test placement.
        if (getPlacementId() == null) {
            getLogger().error("Missing id for Bee7 Gamewall Facebook ads.");
            super.onAdLoadFailed(O7LoadStatus.OTHER);

        } else {
            // Clearing the icon and replacing the ad under the same lock the download runnable
            // uses means a late download for an older ad finds a different nativeAd and is
            // discarded.
            synchronized (this) {
                nativeAdIcon = null;
                nativeAd = new NativeAd(activity.getApplicationContext(), getPlacementId());
            }
            // The listener is attached after the lock is released, and loading starts only once
            // the listener is set.
            nativeAd.setAdListener(this);
            nativeAd.loadAd();
        }
    }

    /**
     * Native ads are displayed only through showNativeAd; this method does nothing.
     */
    @Override
    public void show(Activity activity) {

    }

    @Override
    public boolean showNativeAd(Activity activity, Map<String, View> nativeAdViews) {

        // Returns false only when no ad has been fetched; the views are looked up by fixed keys,
        // and the casts require the map to hold those view types.
        boolean retVal = true;

        if (nativeAd == null) {
            onAdShowFail();
            retVal = false;
        } else {

            List<View> clickableViews = new ArrayList<>();

            // NOTE: nativeAdIcon may still be null because it is loaded from web in background
            ImageView adIconView = (ImageView) nativeAdViews.get("NativeAdsIconView");
            TextView titleView = (TextView) nativeAdViews.get("NativeAdsTitleLabel");
            TextView descriptionView = (TextView) nativeAdViews.get("NativeAdsDescriptionLabel");
            Button ctaButton = (Button) nativeAdViews.get("NativeAdsCtaButton");
            LinearLayout mediaViewContainer = (LinearLayout) nativeAdViews.get("NativeAdsMediaView");
            LinearLayout adChoicesContainer = (LinearLayout) nativeAdViews.get("NativeAdsAdChoicesView");
            View nativeAdView = nativeAdViews.get("NativeAdsContainerView");

            // The icon is set and made clickable only if the download has already finished;
            // otherwise the icon view is left untouched.
            if (nativeAdIcon != null) {
                adIconView.setImageDrawable(nativeAdIcon);
                clickableViews.add(adIconView);
            }
            
            // Add AdChoices icon
            AdChoicesView adChoicesView = new AdChoicesView(activity, nativeAd, true);
            // A new AdChoicesView is added to the container on every call.
            adChoicesContainer.addView(adChoicesView);

            // Populate texts and clickable area
            if (!TextUtils.isEmpty(nativeAd.getAdTitle())) {
                // An empty title leaves the title view unchanged, while an empty body hides the
                // description view entirely.
                titleView.setText(nativeAd.getAdTitle());
            }
            if (!TextUtils.isEmpty(nativeAd.getAdBody())) {
                descriptionView.setText(nativeAd.getAdBody());
            } else {
                descriptionView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(nativeAd.getAdCallToAction())) {
                ctaButton.setText(nativeAd.getAdCallToAction());
                clickableViews.add(ctaButton);
            }

            // Add media view (screenshot/video)
            MediaView mediaView = new MediaView(activity.getApplicationContext());
            mediaView.setNativeAd(nativeAd);
            // The media view is always clickable; the icon and the call-to-action button are
            // clickable only when they have content.
            clickableViews.add(mediaView);

            // Register all clickable items to container layout
            nativeAd.registerViewForInteraction(nativeAdView, clickableViews);
            
            // Add media view (screenshot/video) to container layout
            mediaView.setNativeAd(nativeAd);
            mediaViewContainer.addView(mediaView);
        }

        return retVal;
    }

    @Override
    public void closeNativeAd() {
    }

    /**
     * Outside test mode this returns the configured placement. In test mode it returns
     * "FACEBOOK_TEST_PLACEMENT_ID" and, as a side effect, registers any stored device hash as a
     * test device, so each call from fetch repeats that registration.
     */
    @Override
    public String getPlacementId() {
    	
    	String placementId;
    	
    	if (super.isTestMode()) {
    		
            getLogger().debug("getPlacementId test");
    		
            String id = FacebookNativeAdapter.getTestID(getApplicationContext());
            getLogger().debug("id = " + id);
            
            if (id != null) {
            	getLogger().debug("addTestDeviceID");
            	AdSettings.addTestDevice(id);
            }

            placementId = "FACEBOOK_TEST_PLACEMENT_ID";
            
    	} else {
    		
    		placementId = getGridParams().placement;
    	}
    	
        return placementId;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
    
    @Override
    public void onError(Ad ad, AdError adError) {
        getLogger().debug("onAdError: " + adError.getErrorMessage());
        
        // Every error, whatever its kind, is reported as NO_FILL.
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        // The impression callback is the only place where show success is reported for this
        // adapter.
        super.onAdShowSuccess();
    }

    @Override
    public void onAdLoaded(Ad ad) {

        // Start loading image in background
        Handler handler = HandlerFactory.createHandler("native-ad-icon-handler");
        if (nativeAd != null) {
        	// Unbinds views registered for the previous ad before the new one can be shown.
        	nativeAd.unregisterView();
            NativeAd.Image adIcon = nativeAd.getAdIcon();
            if (adIcon != null && adIcon.getUrl() != null) {
                final NativeAd loadedAd = nativeAd;
                final String iconUrl = adIcon.getUrl();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Drawable icon = NativeAdUtil.loadImageFromWeb(iconUrl);
                        synchronized (FacebookNativeAdapter.this) {
                            // Compares the ad captured at load time with the current one under the
                            // lock, so an icon is stored only for the ad it belongs to.
                            if (loadedAd == nativeAd) {
                                nativeAdIcon = icon;
                            }
                        }
                    }
                });
                // Success is reported before the icon download finishes, which is why showNativeAd
                // tolerates a null icon.
                super.onAdLoadSuccess();
            } else {
                // A loaded ad without an icon URL is treated as a failed load.
                super.onAdLoadFailed(O7LoadStatus.OTHER);
            }
        } else {
            super.onAdLoadFailed(O7LoadStatus.OTHER);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        super.onAdClicked();
    }
}
