/*
 * Shows WelreNex banners through a WelreNexBannerView and fetches them on demand, blocking the
 * calling thread until the ad library answers or AD_REFRESH_TIMEOUT passes. setup builds and
 * attaches the view on the UI thread while the caller waits. requestFreshAd then calls loadAd with
 * this object as listener. lastAdReceived, stamped by adLoaded, is compared with lastAdDelivered
 * to report whether a loaded ad is still waiting to be delivered.
 */
package com.ixtenix.talkingfriends.ad;

import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexBannerView;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * WelreNex banner provider; AdEventsListener callbacks signal the condition awaited by setup and
 * requestFreshAd.
 */
public class WelreNexAdProvider extends AdProviderBase<WelreNexAdProvider.GridParams> implements AdEventsListener {

	private static final String TAG = "WelreNexBannerProvider";
	private WelreNexBannerView adView;
	private ReentrantLock adReceivedLock;
	private Condition adReceivedCond;
	private long lastAdReceived;
	private long lastAdDelivered;

	public WelreNexAdProvider(AdManager adManager, int width) {
		super(adManager, width);
		name = "welrenex";
	}

	@Override
	public void setup() {
		if (adView != null) {
			super.setup();
		} else {
			// The placement is checked even when test mode later loads the test ID instead.
			String id = getId(false);
			if(TextUtils.isEmpty(id)) {
				throw new MissingAdProviderIdException(this);
			}

			adReceivedLock = new ReentrantLock();
			adReceivedCond = adReceivedLock.newCondition();
			// Locking before posting means the UI thread's signal can only arrive once await has
			// released the lock, so it is not lost.
			adReceivedLock.lock();

			try {
				adManager.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adView = new WelreNexBannerView(adManager.getActivity());

						RelativeLayout aLayout = createTopLevel(adView);
						aLayout.addView(adView);

						setupLayout(aLayout);
						// onAttached runs after the layout is set up and before setup's waiter is
						// signalled.
						adView.onAttached(adManager.getActivity());

						adReceivedLock.lock();
						try {
							adReceivedCond.signal();
						} finally {
							adReceivedLock.unlock();
						}
					}

				});

				adReceivedCond.await();
			} catch (InterruptedException theE) {
			} finally {
				adReceivedLock.unlock();
			}
		}
	}

	@Override
	protected View getAdView() {
		View aLayout = (View) adView.getParent();
		return aLayout;
	}

	@Override
	public boolean requestFreshAd() {
		Logger.debug(TAG ,"");

		// don't request new ad if the one in queue hasn't been delivered yet
		if (lastAdDelivered != lastAdReceived) {
			lastAdDelivered = lastAdReceived;
			return true;
		}

		adReceivedLock.lock();

		try {
			adManager.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Test mode loads AdParams.WelreNex.testBannerID instead of the placement.
					adView.loadAd(getId(adManager.runAdsInTestMode()), 0, WelreNexAdProvider.this);
				}

			});

			// After a timeout the load may still finish; adLoaded then stamps lastAdReceived, and
			// the next call reports it through the first branch.
			if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
				failReason = "fail-timeout";
				return false;
			}
		} catch (InterruptedException theE) {
			return false;
		} finally {
			adReceivedLock.unlock();
		}

		// Only adLoaded changes lastAdReceived, so a difference means success and the recursive
		// call returns true.
		if (lastAdDelivered != lastAdReceived) {
			return requestFreshAd();
		}

		return false;
	}

	@Override
	public int getFingerPrint() {
		// Fixed fingerprint, independent of the grid parameters.
		return 31;
	}

	private String getId(boolean isTestMode) {
		// Test mode ignores the placement entirely.
		return isTestMode ? AdParams.WelreNex.testBannerID : getGridParams().placement;
	}

	@Override
	public void adLoaded() {
		Logger.debug(TAG, "onAdLoaded");
		adReceivedLock.lock();
		try {
			lastAdReceived = System.currentTimeMillis();
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void adImpression() {
		Logger.debug(TAG, "onImpression");
	}

	@Override
	public void adFailedToLoad() {
		Logger.debug(TAG, "adFailedToLoad");
		// Every load failure is reported as no-fill, since this callback carries no error detail.
		failReason = "fail-nofill";

		adReceivedLock.lock();
		try {
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	/**
	 * The video and dismiss callbacks only log and never signal the waiting thread.
	 */
	@Override
	public void videoStarted() {
		Logger.debug(TAG, "videoStarted");
	}

	@Override
	public void videoCompleted(boolean value) {
		Logger.debug(TAG, "videoCompleted: " + value);
	}

	@Override
	public void adDismissed() {
		Logger.debug(TAG, "adDismissed");
	}

	@Override
	protected WelreNexAdProvider.GridParams newGridParams() {
		return new WelreNexAdProvider.GridParams();
	}

	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

		/**
		 * Defaults to AdParams.WelreNex.bannerID, so the missing-ID check in setup fails only if
		 * that ID is empty or the grid clears the placement.
		 */
		public String placement = AdParams.WelreNex.bannerID;

		@Override
		protected String getParams() {
			return "placement=" + placement;
		}

	}
}
