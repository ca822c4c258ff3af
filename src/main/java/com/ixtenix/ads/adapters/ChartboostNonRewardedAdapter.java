/*
 * Wraps Chartboost interstitials for the FullpageAdapter lifecycle. The first fetch in the process
 * configures the SDK once and installs a static delegate. That delegate forwards SDK events to
 * myReference, the most recently constructed adapter. Each fetch caches an interstitial at
 * location "Default". The cache, display, click and close callbacks then report load success, show
 * success, clicks and a non-rewarded close. show displays the cached ad or reports failure at
 * once.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class ChartboostNonRewardedAdapter extends FullpageAdapter<ChartboostNonRewardedAdapter.GridParams> {

	private final static String TAG = ChartboostNonRewardedAdapter.class.getSimpleName();
	/**
	 * Overwritten by every constructor, so delegate callbacks always go to the last adapter
	 * created; the delegate dereferences it without a null check.
	 */
	private static ChartboostNonRewardedAdapter myReference;
	/**
	 * Static, so SDK setup happens once per process, using the appId and appSignature of whichever
	 * instance fetched first; later fetches skip it.
	 */
	private static boolean init;

	public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        public String appId;
        public String appSignature;

        public GridParams() {

        }
        
        public GridParams(String appId, String appSignature) {
            this.appId = appId;
        	this.appSignature = appSignature;
        }

        @Override
        protected String getParams() {
            return "appId=" + appId + ", appSignature=" + appSignature;
        }
    }
	
	
	public ChartboostNonRewardedAdapter(Context context, String gridName, O7AdType adType) {
		super(context, gridName, adType);

		myReference = this;
	}

	/**
	 * One delegate shared by all instances; every callback logs and acts through myReference
	 * rather than through a particular adapter.
	 */
	private static final ChartboostDelegate chartboostDelegate = new ChartboostDelegate() {


	    @Override
		 public boolean shouldDisplayInterstitial(String location) {
			myReference.getLogger().debug("shouldDisplayInterstitial()");
			return true;
		}
		
		@Override
		 public void didDisplayInterstitial(String location) {
			myReference.getLogger().debug("didDisplayInterstitial()");
			myReference.onAdShowSuccess();
		}
	        
		@Override
		 public void didCacheInterstitial(String location) {
			myReference.getLogger().debug("didCacheInterstitial()");
			myReference.onAdLoadSuccess();
		}
	        
		@Override
		 public boolean shouldRequestInterstitial(String location) {
			myReference.getLogger().debug("shouldRequestInterstitial()");
			return true;
		}
	        
		@Override
		 public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			myReference.getLogger().debug("didFailToLoadInterstitial()");
			// NO_AD_FOUND becomes NO_FILL; any other impression error becomes OTHER, e.g. a
			// network failure.
			myReference.onAdLoadFailed(error == CBError.CBImpressionError.NO_AD_FOUND ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
		}
	        
		@Override
		 public void didDismissInterstitial(String location) {
			// Dismissal is only logged; the close report comes from didCloseInterstitial, always
			// with false because interstitials carry no reward.
			myReference.getLogger().debug("didDismissInterstitial()");
		}
	        
		@Override
		 public void didCloseInterstitial(String location) {
			myReference.getLogger().debug("didCloseInterstitial()");
			myReference.onAdClosed(false);
		}
	        
		@Override
		 public boolean shouldDisplayMoreApps(String location) {
			myReference.getLogger().debug("shouldDisplayMoreApps()");
			return false;
		}

		@Override
	    public boolean shouldRequestMoreApps(String location) {
			myReference.getLogger().debug("shouldRequestMoreApps()");
	        return false;
	    }
	    
		@Override
		 public void didClickInterstitial(String location) {
			myReference.getLogger().debug("didClickInterstitial()");
			myReference.onAdClicked();
		}

	    @Override
	    public void didFailToRecordClick(String location, CBError.CBClickError error) {
			myReference.getLogger().debug("didFailToRecordClick()");	    
	    }

    }; // chartboost delegate object

	@Override
	public void fetch(Activity activity) {
		
		getLogger().debug("fetch()");

		if (!init) {
			Chartboost.startWithAppId(activity, getGridParams().appId, getGridParams().appSignature);
			Chartboost.setLoggingLevel(isTestMode() ? CBLogging.Level.ALL : CBLogging.Level.INTEGRATION);
			Chartboost.setShouldHideSystemUI(true);
			Chartboost.setDelegate(chartboostDelegate);
			Chartboost.onCreate(activity);
			init = true;
		}

		// onStart runs on every fetch, not only on the first, before requesting a new cache.
		Chartboost.onStart(activity);
		// The result arrives later through didCacheInterstitial or didFailToLoadInterstitial on
		// the delegate.
		Chartboost.cacheInterstitial("Default");
	}
	
	@Override
	public void show(Activity activity) {
		getLogger().debug("show()");

		// With nothing cached the failure is reported immediately; on success the show report
		// waits for didDisplayInterstitial.
		if (Chartboost.hasInterstitial("Default")) {
			Chartboost.showInterstitial("Default");
		} else {
			super.onAdShowFail();
		}
	}

	@Override
	public String getPlacementId() {
		// Reports the appSignature, not the appId, as the placement id.
		return getGridParams().appSignature;
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}
	
}
