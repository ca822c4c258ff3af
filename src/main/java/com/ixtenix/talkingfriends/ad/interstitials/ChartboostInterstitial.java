/*
 * Serves Chartboost interstitials at the fixed "Default" location as one ad source of the shared
 * Interstitial, with session state held by the interstitial's cbManager. fetchAd installs a fresh
 * delegate. It then either reports an already cached ad at once, or asks Chartboost to cache one
 * and starts a worker thread that waits up to getTimeout() milliseconds for the delegate to
 * signal. showAd displays the cached ad once, sends the back button to Chartboost and pauses the
 * host. closeInterstitial, reached from the dismiss, close and click-failure callbacks, reverses
 * these steps. The lock, condition and error field are shared by the delegate and the worker.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ChartboostManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ChartboostInterstitial extends BaseInterstitial.BaseAd<ChartboostInterstitial.GridParams>
		implements BaseInterstitial.Ads {

	public static final String TAG = "ChartboostInterstitial";
	private Interstitial mInterstitial;
	private Lock lock = new ReentrantLock();
	private Condition cond = lock.newCondition();
	/**
	 * The last impression error from the delegate, which the worker reads to tell NO_AD_FOUND
	 * (reported as 1) from other failures (3).
	 */
	private CBError.CBImpressionError error;
	
	public ChartboostInterstitial(Interstitial interstitial) {
		interstitial.super();
		mInterstitial = interstitial;
	}

	@Override
	public void init() {
		super.init();
		String appId = getAppId(false);
		String appSignature = getAppSignature(false);
		// Only the non-test ID and signature are checked here; each comes from the grid params or
		// the AdParams defaults.
		if (appId == null || appSignature == null) {
			throw new MissingAdProviderIdException(this);
		}
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	@Override
	public BaseInterstitial.Ads newInstance() {
		return new ChartboostInterstitial(mInterstitial).copyGridParams(this);
	}

	private String getAppId(boolean isTestMode) {
		String appId = null;
		// Test mode always uses the test ID and ignores grid params; otherwise a grid appId
		// overrides the default, and getAppSignature follows the same rule.
		if (isTestMode) {
			appId = AdParams.ChartBoost.testAppID;
		} else {
			appId = getGridParams().appId == null ?
					AdParams.ChartBoost.appID : getGridParams().appId;
		}
		return appId;
	}
	
	private String getAppSignature(boolean isTestMode) {
		String appSignature = null;
		if (isTestMode) {
			appSignature = AdParams.ChartBoost.testAppSignature;
		} else {
			appSignature = getGridParams().appSignature == null ?
					AdParams.ChartBoost.appSignature : getGridParams().appSignature;
		}
		return appSignature;
	}
	
	@Override
	public boolean canFetchNewAd() {
		// Whether a fetch may start is decided by the shared cbManager, not by this instance.
		return  mInterstitial.cbManager.canFetchNewAd();
	}

	/**
	 * A per-fetch flag set by the delegate under the lock, so a callback that fires before the
	 * worker starts waiting is not lost.
	 */
	private static class RequestState {
		boolean requestCompleted;
	}
	
	@Override
	public void fetchAd() {
		if (! mInterstitial.cbManager.isStarted()) {
			adFailed(3);
		} else {
			// Init runs with the test or live credentials on every fetch.
			mInterstitial.cbManager.init(getAppId(isInTestMode()), getAppSignature(isInTestMode()));
			final RequestState state = new RequestState();
			// The delegate is installed through a static setter, so each fetch replaces the
			// delegate set by the one before.
			ChartboostManager.setInterstitialListener(new ChartboostDelegate() {
				private int nShouldRequest;
				
				@Override
				public void didClickInterstitial(String location) {
					Logger.debug(TAG, "didClickInterstitial");
					logClickedEvent();
				}

				@Override
				public boolean shouldRequestInterstitial(String interstitialLocation) {
					Logger.debug(TAG, "shouldRequestInterstitial");
					// Lets only the first request through this delegate, since the counter is 0
					// exactly once.
					return (nShouldRequest++ == 0);
				}

				@Override
				public boolean shouldDisplayInterstitial(String location) {
					Logger.debug(TAG, "shouldDisplayInterstitial");
					return true;
				}

				@Override
				public void didDismissInterstitial(String interstitialLocation) {
					Logger.debug(TAG, "didDismissInterstitial");
					closeInterstitial();
				}

				@Override
				public void didCloseInterstitial(String interstitialLocation) {
					Logger.debug(TAG, "didCloseInterstitial");
					closeInterstitial();
				}

				@Override
				public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
					Logger.debug(TAG, "didFailToLoadInterstitial::" + error.toString());

					ChartboostInterstitial.this.error = error;
					
					lock.lock();
					try {
						state.requestCompleted = true;
						cond.signal();
					} finally {
						lock.unlock();
					}

				}

				@Override
				public void didCacheInterstitial(String location) {
					Logger.debug(TAG, "didCacheInterstitial");

					lock.lock();
					try {
						state.requestCompleted = true;
						cond.signal();
					} finally {
						lock.unlock();
					}
				}

				@Override
				public void didFailToRecordClick(String location, CBError.CBClickError error) {
					Logger.debug(TAG, "didFailToRecordClick");
					closeInterstitial();
				}
			});
			

			// Use an already cached ad, otherwise cache a new one.
			if (Chartboost.hasInterstitial("Default")) {
				adLoaded();
			} else {
				Chartboost.cacheInterstitial("Default");
				
				Thread t = new Thread() {
				public void run() {
					boolean timeout = false;
					
					lock.lock();
					try {
					// Waiting is skipped if the callback has already run; await returns false only
					// when the time runs out, and that marks a timeout.
					if (!state.requestCompleted) {
						if (!cond.await(getTimeout(), TimeUnit.MILLISECONDS)) {
							timeout = true;
						}
					}
					} catch (InterruptedException ex) {
					}
					finally {
						lock.unlock();
					}
				
					// One last try
					if (Chartboost.hasInterstitial("Default")) {
						adLoaded();
					} else {
						// A timeout reports 2, a NO_AD_FOUND error 1 and anything else 3; an
						// interrupted wait counts as no timeout.
						adFailed(timeout ? 2 : 
								 error == CBError.CBImpressionError.NO_AD_FOUND ? 1 : 3);
					}
				}
				};
			
				t.start(); // starts new thread
			}
		}
	}

	void closeInterstitial() {
		// Cleanup runs only while cbManager reports an ad shown, and it mirrors showAd: a back
		// listener that returns false replaces the forwarding one, bpl is removed, the menu count
		// drops and the host resumes.
		if (mInterstitial.cbManager.isAdShown()) {
			logClosedEvent();
			final BaseAdManager.AdManagerCallback main = mInterstitial.adManagerCallback;
			main.setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
				@Override
				public boolean onBackPressed() {
					return false;
				}
			});
			main.removeOnBackPressedListener(bpl);
			main.decMenuDisabled();
			main.softResume();
			
			mInterstitial.cbManager.adHidden();
		}	
	}	
	
	/**
	 * Sends back presses to Chartboost and returns true, consuming the event while the ad is up.
	 */
	BaseAdManager.OnBackPressedListener bpl = new BaseAdManager.OnBackPressedListener() {
		@Override
		public boolean onBackPressed() {
			Chartboost.onBackPressed();
			return true;
		}
	};
	
	@Override
	public boolean showAd() {
		boolean returnValue = false;

		Logger.debug(TAG, "showAd()");
		if (!mInterstitial.cbManager.isInitialised()) {
			Logger.error(TAG, "showAd() mInterstitial.cbManager.isInitialised(): false");
			return returnValue;
		}

		BaseAdManager.AdManagerCallback main = mInterstitial.adManagerCallback;
		if (Chartboost.hasInterstitial("Default")) {
			// Post-increment lets the first show pass at 0 and refuses later ones, even while an
			// ad is still cached.
			if (adShown++ > 0) {
				Logger.debug(TAG, "ChartboostInterstitial showAd() adShown count is bigger than 0 returning: " + (adShown - 1));
				return returnValue;
			}
			getAdManager().checkIfInterstitialWillBeShown(getName());
			Chartboost.showInterstitial("Default");
			// Back presses go to bpl until closeInterstitial swaps in a listener that returns
			// false.
			main.setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
				public boolean onBackPressed() {
					return bpl.onBackPressed();
				}
			});
			main.addOnBackPressedListener(bpl);
			main.incMenuDisabled();
			main.softPause();
			
			mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "chartboost");
			// Marks the ad as shown in cbManager, which closeInterstitial checks before it cleans
			// up.
			mInterstitial.cbManager.adShown();
			
			returnValue = true;
		}
		else {
			Logger.error(TAG, "showAd: ChartboostInterstitial SDK says we have no ad to show");
		}

		return returnValue;
	}

	@Override
	public boolean haveAd() {
		if (!mInterstitial.cbManager.isInitialised()) {
			return false;
		}
		
		// Needs an initialised manager, a cached ad at "Default" and no earlier show by this
		// instance.
		return (Chartboost.hasInterstitial("Default") == true && adShown <=0);
	}

	@Override
	public void hideAd() {
		if (mInterstitial.cbManager.isInitialised()) {
			// Hiding works by sending a back press to Chartboost.
			Chartboost.onBackPressed();
		}
	}
	
	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

		public String appId;

		public String appSignature;

		@Override
		protected String getParams() {
			// A null field is written as "null" in this string.
			return "appId=" + appId + ",appSignature=" + appSignature;
		}
	}

}
