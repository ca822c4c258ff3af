/*
 * Shows Facebook Audience Network banners and fetches them on demand, blocking the calling thread
 * until the ad library answers. setup builds the view on the UI thread while the caller waits on a
 * lock condition, and requestFreshAd calls loadAd on the UI thread and waits up to
 * AD_REFRESH_TIMEOUT. The class is its own AdListener, so onAdLoaded and onError wake the waiting
 * thread, and lastAdReceived compared with lastAdDelivered tells whether a loaded ad is still
 * undelivered. The placement is the only ad ID used, and isEnabled ties availability to the age
 * gate state.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class FBAdProvider extends AdProviderBase<FBAdProvider.GridParams> implements AdListener {

	static final int ADTYPE_ORDINARY = 0;

	private final static String PREFS_NAME = "FBAdPrefs";
	private final static String DEVICE_ID_HASH_PREFS_KEY = "deviceIdHash";
	private static final String TAG = AmAdProvider.class.getName();
	private int adType;
	private AdView adView;
	private ReentrantLock adReceivedLock;
	private Condition adReceivedCond;
	private long lastAdReceived;
	private long lastAdDelivered;
	private AdSize adSize;

	/**
	 * Returns the device ID hash stored in the FBAdPrefs preferences, or null when none was saved.
	 */
	public static String getTestID (Context context) {
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String deviceIdHash = settings.getString(DEVICE_ID_HASH_PREFS_KEY, null);
		return deviceIdHash;
	}

	public FBAdProvider(AdManager adManager, int width, int adType) {
		super(adManager, width);

		this.adType = adType;

		name = "facebook";
	}

	@Override
	public void setup() {
		if (adView != null) {
			super.setup();
		} else {
			// Without a placement ID the view cannot be created.
			if (getId() == null) {
				throw new MissingAdProviderIdException(this);
			}

			adReceivedLock = new ReentrantLock();
			adReceivedCond = adReceivedLock.newCondition();
			adReceivedLock.lock();

			try {
				adManager.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// In test mode the stored device hash, if present, is registered as a test
						// device before the view is built.
						if (adManager.runAdsInTestMode()) {
							final SharedPreferences settings = adManager.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
							String deviceIdHash = settings.getString(DEVICE_ID_HASH_PREFS_KEY, null);
							if (deviceIdHash != null) {
								AdSettings.addTestDevice(deviceIdHash);
							}
						}

						// A width of 728 picks the 90-pixel-high banner; any other width gets the
						// 50-pixel one.
						adSize = (width == 728 ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
						adView = new AdView(adManager.getActivity(), getId(), adSize);
						adView.setAdListener(FBAdProvider.this);

						// The view is wrapped in a RelativeLayout, which is what gets laid out and
						// what getAdView returns.
						RelativeLayout aLayout = createTopLevel(adView);
						aLayout.addView(adView);

						setupLayout(aLayout);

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
				// no prob
			} finally {
				adReceivedLock.unlock();
			}
		}
	}

	@Override
	protected View getAdView() {
		// Returns the wrapping layout rather than the AdView itself.
		View aLayout = (View) adView.getParent();
		return aLayout;
	}

	@Override
	public boolean requestFreshAd() {
		// don't request new ad if the one in queue hasn't been delivered yet
		if (lastAdDelivered != lastAdReceived) {
			lastAdDelivered = lastAdReceived;
			return true;
		}

		O7AdInfo o7AdInfo = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());
		// No request is made when ad tracking is disabled or the ad info reports limited ad
		// tracking.
		if (AdManager.isAdTrackingDisabled() || o7AdInfo.isLAT) {
			Logger.debug("requestFreshAd", "can't use FB");
			return false;
		}

		adReceivedLock.lock();

		try {
			adManager.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adView.loadAd();
				}
			});

			if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
				failReason = "fail-timeout";
				return false;
			}
		} catch (InterruptedException theE) {
			return false;
		} finally {
			adReceivedLock.unlock();
		}

		// Only onAdLoaded changes lastAdReceived, so a difference means success, and the recursive
		// call takes the first branch and returns true.
		if (lastAdDelivered != lastAdReceived) {
			return requestFreshAd();
		}

		return false;
	}

	@Override
	public boolean isEnabled() {

		boolean isEnabled = true;

		// with opt-in only the full age gate state (1) is allowed, otherwise anything but state 2
		int ageGateStatus = BaseAdManager.getAgeGateState();

		// For example, state 0 enables the provider without opt-in but disables it with opt-in.
		if (adManager.isAgeGateOptIn()) {
			isEnabled = (ageGateStatus == 1);
		} else {
			isEnabled = (ageGateStatus != 2);
		}

		return isEnabled;
	}

	private String getId() {
		return getGridParams().placement;
	}

	@Override
	public void onError(Ad ad, AdError error) {
		Logger.debug("==330==", "onError = " + error.getErrorMessage());

		// Only NO_FILL counts as fail-nofill; the signal leaves lastAdReceived unchanged, so
		// requestFreshAd returns false.
		if (error == AdError.NO_FILL) {
			failReason = "fail-nofill";
		} else {
			failReason = "fail-other";
		}

		adReceivedLock.lock();
		try {
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onAdLoaded(Ad ad) {
		Logger.debug("==330==", "onAdLoaded");
		adReceivedLock.lock();
		try {
			lastAdReceived = System.currentTimeMillis();
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onAdClicked(Ad ad) {
		Logger.debug("==330==", "onAdClicked");
		adClicked();
	}

	@Override
	public String getName() {
		// Any ad type other than ordinary appends -o7mediation to the base name.
		return super.getName() + (adType == ADTYPE_ORDINARY ? "" : "-o7mediation");
	}

	@Override
	public void onLoggingImpression(Ad ad) {
		Logger.debug("==330==", "onLoggingImpression");
	}

	@Override
	protected FBAdProvider.GridParams newGridParams() {
		return new FBAdProvider.GridParams();
	}


	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

		/**
		 * Defaults to the banner ID from AdParams.FBAds, so setup throws only if that ID is null
		 * or the grid sets the placement to null.
		 */
		public String placement = AdParams.FBAds.bannerID;

		@Override
		protected String getParams() {
			return "placement=" + placement;
		}

	}
}
