/*
 * Adapts the IronSource SDK interstitial to the same provider interface. Every SDK call except
 * init is posted to a single static background handler thread shared by all instances, so calls
 * run in posting order. init initializes the SDK once per process. fetchAd registers this instance
 * as the SDK's interstitial listener and starts a load. showAd blocks its caller until the handler
 * thread reports whether an ad was shown. SDK callbacks forward to adLoaded, adFailed and the
 * click and close logging.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.os.Handler;
import android.os.HandlerThread;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

public class SupersonicInterstitial extends BaseInterstitial.BaseAd<SupersonicInterstitial.GridParams> implements InterstitialListener,
        LogListener {
	private final static String TAG = "SupersonicInterstitial";

	/**
	 * Because this flag is static, only the first instance's init calls IronSource.init, using
	 * that instance's app id. Later instances skip it even if their grid appId differs.
	 */
	private static boolean isInitialized = false;

	private final Interstitial mInterstitial;

	public SupersonicInterstitial(Interstitial interstitial) {
		interstitial.super();
		this.mInterstitial = interstitial;
	}

	private static final Handler mHandler;
	
	static {
		// The thread is started once, when the class loads, and backs mHandler for all instances.
		HandlerThread handlerThread = new HandlerThread("SupersonicInterstitialThread");
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
	}

	@Override
	public void onResume() {
		Logger.debug(TAG, "");
		super.onResume();
		// Lifecycle calls go through the same handler so they stay ordered with loads and shows.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				IronSource.onResume(getActivity());
			}
		});
	}

	@Override
	public void onPause() {
		Logger.debug(TAG, "");
		super.onPause();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				IronSource.onPause(getActivity());
			}
		});
	}

	@Override
	public void init() {
		super.init();
		if (!isInitialized) {
			String id = getId(false);
			// getId(false) returns the grid appId, which defaults to AdParams.Supersonic.appId, so
			// null here means the grid value itself was null.
			if (id == null) { throw new MissingAdProviderIdException(this); }

			if (mInterstitial.getAdManagerCallback().isInDebugMode()) IronSource.setLogListener(this);
			IronSource.init(getActivity(), id);
			isInitialized = true;
		}
	}

	@Override
	public void fetchAd() {
		Logger.debug(TAG, "fetchAd()");

		// setInterstitialListener is a static SDK setter, so whichever instance fetched most
		// recently receives the load and show callbacks.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// init interstitial AD
				IronSource.setInterstitialListener(SupersonicInterstitial.this);
				Logger.debug(TAG, "fetchAd()");
				IronSource.loadInterstitial();
			}
		});
	}

	private String getId(boolean isInTestMode) {
		if (isInTestMode) {
			return AdParams.Supersonic.appIdTest;
		}
		else {
			return getGridParams().appId;
		}
	}

	@Override
	public boolean showAd() {
		// The one-element array carries the result out of the runnable and also serves as the
		// monitor.
		final boolean shown[] = new boolean[1];
		synchronized (shown) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (shown) {
						if ((shown[0] = IronSource.isInterstitialReady())) {
							getAdManager().checkIfInterstitialWillBeShown(getName());
							IronSource.showInterstitial();
							mInterstitial.getAdManagerCallback().logEvent("FullPageAdShown", "adProvider", "supersonic");
						}
						Logger.debug(TAG, "showAd() adShown: " + shown[0]);
						shown.notify();
					}
				}
			});
			// The caller still holds the monitor, so the posted runnable cannot enter its
			// synchronized block until wait releases it, and its notify cannot be missed. On the
			// handler thread itself the runnable only runs after this method returns, so the
			// method returns the initial false.
			if (Thread.currentThread() != mHandler.getLooper().getThread()) {
				try {
					shown.wait();
				}
				catch (InterruptedException e) {
					// After an interrupt, shown[0] is returned as it stands at that moment.
					e.printStackTrace();
				}
			}
			return shown[0];
		}
	}

	@Override
	public BaseInterstitial.Ads newInstance() {
		return new SupersonicInterstitial(mInterstitial).copyGridParams(this);
	}

	@Override
	public boolean haveAd() {
		// The inherited wasAdLoaded flag is the only check; the SDK's readiness is checked later,
		// inside showAd.
		return wasAdLoaded;
	}

	@Override
	public void onInterstitialAdReady() {
		Logger.debug(TAG, "onInterstitialAdReady");
		adLoaded();
	}

	@Override
	public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
		Logger.debug(TAG, ironSourceError.toString());
		// error code 509 is reported as no fill, everything else as an internal failure
		adFailed(ironSourceError.getErrorCode() == 509 ? 1 : 3);
	}

	@Override
	public void onInterstitialAdOpened() {
		Logger.debug(TAG, "onInterstitialAdOpened");
	}

	@Override
	public void onInterstitialAdClosed() {
		Logger.debug(TAG, "onInterstitialAdClosed");
		logClosedEvent();
	}

	@Override
	public void onInterstitialAdShowSucceeded() {
		Logger.debug(TAG, "onInterstitialAdShowSucceeded");
	}

	@Override
	public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
		Logger.debug(TAG, ironSourceError.toString());
	}

	@Override
	public void onInterstitialAdClicked() {
		Logger.debug(TAG, "onInterstitialAdClicked");
		logClickedEvent();
	}

	@Override
	public void onLog(IronSourceLogger.IronSourceTag ironSourceTag, String message, int logLevel) {
		Logger.debug(TAG, "supersonic tag: " + ironSourceTag + " message: " + message + " logLevel: " + logLevel);
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

		/**
		 * The app id defaults to AdParams.Supersonic.appId unless grid params replace it.
		 */
		public String appId = AdParams.Supersonic.appId;

		@Override
		protected String getParams() {
			return "appId=" + this.appId;
		}
	}
}
