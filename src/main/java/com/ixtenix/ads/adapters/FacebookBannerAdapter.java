/*
 * Shows Facebook Audience Network banners through the BannerAdapter lifecycle. Each fetch builds a
 * new AdView whose height depends on the configured width, registers this adapter as its listener,
 * and starts loading. getView returns the most recent view. The listener callbacks turn into load
 * success or failure and click reports. In test mode the device hash stored by the Facebook SDK is
 * registered as a test device before loading.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class FacebookBannerAdapter extends BannerAdapter<FacebookBannerAdapter.GridParams> implements AdListener  {

	private static final String TAG = FacebookBannerAdapter.class.getSimpleName();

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
	 * Replaced on every fetch; null until the first fetch, so getView returns null before then.
	 */
	private AdView adView;

	public FacebookBannerAdapter(Context context, String gridName, O7AdType adType) {
		super(context, gridName, adType);
	}
	
	@Override
	public void fetch(Activity activity) {
		
		if (isTestMode()) {
			String deviceId = getTestID(activity);
			if (deviceId != null) {
				// Skipped when no hash is stored, in which case the ad loads as on a normal
				// device.
				AdSettings.addTestDevice(deviceId);
			}
		}
		
        // A width of 728 selects BANNER_HEIGHT_90; any other width, e.g. 320, selects
        // BANNER_HEIGHT_50.
        adView = new AdView(activity, getId(), getWidth() == 728 ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(this);
        adView.loadAd();
	}
	
	@Override
	public View getView() {

		return adView;
	}
	
	private String getId() {
		return getGridParams().placement;
	}
	
    /**
     * Reads "deviceIdHash" from the private "FBAdPrefs" preferences and returns null when the key
     * is absent.
     */
    static public String getTestID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE);
        String hash = preferences.getString("deviceIdHash", null);
        return hash;
    }

    @Override
    protected FacebookBannerAdapter.GridParams newGridParams() {
        return new FacebookBannerAdapter.GridParams();
    }    
	
	
    @Override
    public void onError(Ad ad, AdError adError) {
        getLogger().debug("onError");
        
        // Only AdError.NO_FILL maps to NO_FILL; every other error is reported as OTHER.
        super.onAdLoadFailed(adError == AdError.NO_FILL ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }
 
    @Override
    public void onAdLoaded(Ad ad) {
        getLogger().debug("onAdLoaded");
        super.onAdLoadSuccess();
    }
 
    @Override
    public void onAdClicked(Ad ad) {
        getLogger().debug("onAdClicked");
        
        super.onAdClicked();
    }
	
   @Override
    public void onLoggingImpression(Ad ad) {
        getLogger().debug("onLoggingImpression");
    }

	
	@Override
	public String getPlacementId() {
		
		return getGridParams().placement;
	}
}
