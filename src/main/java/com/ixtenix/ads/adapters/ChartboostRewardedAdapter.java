/*
 * Wraps Chartboost rewarded video for the FullpageAdapter lifecycle. fetch calls the static init,
 * which configures the SDK once and installs a static listener. That listener forwards SDK events
 * to myReference, the most recently constructed adapter. Videos are cached and shown at location
 * "Game Over". The listener clears gotReward when display is allowed and sets it when the video
 * completes. At close it reports whether a reward was earned.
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
import com.ixtenix.funnetworks.util.Util;

public class ChartboostRewardedAdapter extends FullpageAdapter<ChartboostRewardedAdapter.GridParams> {

	private final static String TAG = ChartboostRewardedAdapter.class.getSimpleName();
	/**
	 * Replaced by each constructor; every listener callback reads and writes this instance,
	 * including its gotReward field.
	 */
	static private ChartboostRewardedAdapter myReference;
	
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
            return "appId=" + appId + "," + "appSignature=" + appSignature;
        }
    }
	
	/**
	 * Written only by the static listener through myReference: cleared in
	 * shouldDisplayRewardedVideo and didCloseRewardedVideo, set in didCompleteRewardedVideo.
	 */
	private boolean gotReward;
	
	public ChartboostRewardedAdapter(Context context, String gridName, O7AdType adType) {
		super(context, gridName, adType);

		myReference = this;
	}

	/**
	 * Separate from the init flag in ChartboostNonRewardedAdapter, so each class runs its own SDK
	 * setup with its own delegate.
	 */
	private static boolean init;

	private static final ChartboostDelegate chartboostListener = new ChartboostDelegate() {
		
	    @Override
		 public boolean shouldDisplayRewardedVideo(String location) {
			myReference.getLogger().debug("shouldDisplayRewardedVideo()");
			
			// Reset when display is approved, so completion of an earlier video cannot reward this
			// one.
			myReference.gotReward = false;
			return true;
		}

		@Override
		public void didCacheRewardedVideo(String location) {
			myReference.getLogger().debug("didCacheRewardedVideo()");

			myReference.onAdLoadSuccess();
		}

		@Override
		public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
			myReference.getLogger().debug("didFailToLoadRewardedVideo()");

			myReference.onAdLoadFailed(error == CBError.CBImpressionError.NO_AD_FOUND ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
		}

		@Override
		public void didDismissRewardedVideo(String location) {
			myReference.getLogger().debug("didDismissRewardedVideo()");
		}

		@Override
		public void didCloseRewardedVideo(String location){
			myReference.getLogger().debug("didCloseRewardedVideo()");
	    	
	    	// The flag is cleared before reporting, so one completion yields exactly one rewarded
	    	// close.
	    	if (myReference.gotReward) {
	    		myReference.gotReward = false;
	    		
	    		myReference.onAdClosed(true);
	    		
	    	} else {
	    		
	    		myReference.onAdClosed(false);
	    	}
		}

		@Override
	    public void didClickRewardedVideo(String location) {
			myReference.getLogger().debug("didClickRewardedVideo()");
	    }

		@Override
		public void didCompleteRewardedVideo(String location, int reward) {
			myReference.getLogger().debug("didCompleteRewardedVideo()");
			
			// Only records the reward; it is reported when the video closes.
			myReference.gotReward = true;
		}
		
	     @Override
		 public void didDisplayRewardedVideo(String location){
	    	myReference.getLogger().debug("didDisplayRewardedVideo()");
	    	myReference.onAdShowSuccess();
	    }
		
		@Override
		 public void willDisplayVideo(String location) {
			myReference.getLogger().debug("willDisplayVideo()");
		}

    }; 
    
    @Override
	public void fetch(Activity activity) {
		
		getLogger().debug("fetch()");

		// Called on every fetch, but only the first call in the process configures the SDK, with
		// this instance's grid params.
		init(activity, isTestMode(), getGridParams().appId, getGridParams().appSignature);

		Chartboost.onStart(activity);
		// The cache location must match the one checked and shown in show.
		Chartboost.cacheRewardedVideo("Game Over");
	}
	
	/**
	 * Synchronized on the class so that two callers cannot both pass the init check; the SDK
	 * receives the arguments of the first call only.
	 */
	public static synchronized void init(Activity activity, boolean isTestMode, String appId, String appSignature) {
		Util.ensureUiThread();

		if (!init) {
			Chartboost.startWithAppId(activity, appId, appSignature);
			Chartboost.setLoggingLevel(isTestMode ? CBLogging.Level.ALL : CBLogging.Level.INTEGRATION);
			Chartboost.setShouldHideSystemUI(true);
			Chartboost.setDelegate(chartboostListener);
			Chartboost.onCreate(activity);
			init = true;
		}
	}
	
	@Override
	public void show(Activity activity) {
		getLogger().debug("show()");
		
		// With no cached video the failure is reported at once; success comes later through
		// didDisplayRewardedVideo.
		if (Chartboost.hasRewardedVideo("Game Over")) {
			Chartboost.showRewardedVideo("Game Over");
		} else {
			super.onAdShowFail();
		}
	}
	
	@Override
	public String getPlacementId() {
		// Returns appSignature as the placement id.
		return getGridParams().appSignature;
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}
	
}
