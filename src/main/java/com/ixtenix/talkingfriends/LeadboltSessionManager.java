package com.ixtenix.talkingfriends;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

/**
 * Manages Leadbolt sessions and dispatches Leadbolt events to the clip or
 * interstitial listener.
 */
public class LeadboltSessionManager {
	private static final String TAG = "LeadboltSessionManager";

	/** General leadbolt events listener */
	private static final AppModuleListener moduleListener = new AppModuleListener() {
		// Each event goes to the clip listener when the placement equals the video position,
		// otherwise to the interstitial listener; a null target listener drops the event.
		@Override
		public void onModuleLoaded(String placement) {
			if(isRewardedVideo(placement)) {
				if(sClipListener != null) {
					sClipListener.onModuleLoaded(placement);
				}
			} else {
				if(sInterstitialListener != null) {
					sInterstitialListener.onModuleLoaded(placement);
				}
			}
		}

		@Override
		public void onModuleFailed(String placement, String extractedMessage, boolean cachedBeforeBeingShown) {
			if(isRewardedVideo(placement)) {
				if(sClipListener != null) {
					sClipListener.onModuleFailed(placement, extractedMessage, cachedBeforeBeingShown);
				}
			} else {
				if(sInterstitialListener != null) {
					sInterstitialListener.onModuleFailed(placement, extractedMessage, cachedBeforeBeingShown);
				}
			}
		}

		@Override
		public void onModuleClicked(String placement) {
			if(isRewardedVideo(placement)) {
				if(sClipListener != null) {
					sClipListener.onModuleClicked(placement);
				}
			} else {
				if(sInterstitialListener != null) {
					sInterstitialListener.onModuleClicked(placement);
				}
			}
		}

		@Override
		public void onModuleClosed(String placement) {
			if(isRewardedVideo(placement)) {
				if(sClipListener != null) {
					sClipListener.onModuleClosed(placement);
				}
			} else {
				if(sInterstitialListener != null) {
					sInterstitialListener.onModuleClosed(placement);
				}
			}
		}

		@Override
		public void onModuleCached(String placement) {
			if(isRewardedVideo(placement)) {
				if(sClipListener != null) {
					sClipListener.onModuleCached(placement);
				}
			} else {
				if(sInterstitialListener != null) {
					sInterstitialListener.onModuleCached(placement);
				}
			}
		}

		// This callback carries no placement, so it cannot be routed and always goes to the clip
		// listener.
		@Override
		public void onMediaFinished(boolean reachedEnd) {
			// media completion is only forwarded to the clip listener
			if(sClipListener != null) {
				sClipListener.onMediaFinished(reachedEnd);
			}
		}
	};

	/** Interstitial events listener */
	private static AppModuleListener sInterstitialListener;

	/** Video clip events listener */
	private static AppModuleListener sClipListener;

	/** State tracking if Leadbolt was initialised (started session) */
	private static boolean isLeadBoldInitialised;

	/**
	 * Must run on the UI thread. The module listener is set on every call, but the session starts
	 * only once per process.
	 */
	public static synchronized void init(BaseAdManager.AdManagerCallback adManagerCallback, String appId) {
		Util.ensureUiThread();

		// Set before the session starts, so events raised during startup already reach the
		// dispatcher.
		AppTracker.setModuleListener(moduleListener);
		if (!isLeadBoldInitialised) {
			Logger.debug(TAG, "Leadbolt first run initializing ");
			// In test mode the Leadbolt test app id is used instead of the appId argument.
			AppTracker.startSession(adManagerCallback.getActivity().getApplicationContext(),
					adManagerCallback.getAdManager().runAdsInTestMode() ? AdParams.LeadBolt.testAppID : appId);
			isLeadBoldInitialised = true;
		}
	}

	/**
	 * Specify callback for notifications on clip ads.
	 * @param listener The listener that would like callbacks to be sent to.
	 */
	public static synchronized void setClipListener(AppModuleListener listener) {
		// Passing null detaches the clip listener; later clip events are then dropped.
		sClipListener = listener;
	}

	/**
	 * Specify callback for notifications on interstitial ads.
	 * @param listener The listener that would like callbacks to be sent to.
	 */
	public static synchronized void setInterstitialListener(AppModuleListener listener) {
		sInterstitialListener = listener;
	}

	/**
	 *
	 * @param placement the placement of the module
	 * @return {@code true} if Leadbolt module using {@code placement} is video clip.
	 */
	private static boolean isRewardedVideo(String placement) {
		// Constant-first equals, so a null placement yields false and routes to the interstitial
		// listener.
		return AdParams.LeadBolt.videoPosition.equals(placement);
	}
}
