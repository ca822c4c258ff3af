/*
 * Shows AdMob banners through an AdView and fetches them on demand, blocking the calling thread
 * until the ad library answers. setup builds the view on the UI thread while the caller waits on a
 * lock condition. requestFreshAd builds an AdRequest, loads it on the UI thread and waits up to
 * AD_REFRESH_TIMEOUT for the listener to signal. The listener stamps lastAdReceived on success,
 * and requestFreshAd compares it with lastAdDelivered to decide whether a new ad is ready. The ad
 * type given at construction picks the name, the default unit ID and the fingerprint.
 */
package com.ixtenix.talkingfriends.ad;

import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.AgeGenderCheckHelper;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class AmAdProvider extends AdProviderBase<AmAdProvider.GridParams> {

	// supported ad types constants
	static final int ADTYPE_ORDINARY = 0;
	static final int ADTYPE_ADX = 1;
	static final int ADTYPE_ADX_2ND = 2;
	/**
	 * Only this type sets is13plus, which gates setup, age and gender targeting, and new requests.
	 */
	static final int ADTYPE_ADX_13PLUS = 3;

	private AdView adView;
	/**
	 * Created in setup and shared by setup, requestFreshAd and the listener callbacks; a waiting
	 * thread is signalled on both success and failure.
	 */
	private ReentrantLock adReceivedLock;
	private Condition adReceivedCond;
	/**
	 * Time of the latest successful load; it differs from lastAdDelivered only while a received ad
	 * has not yet been reported as fresh.
	 */
	private long lastAdReceived;
	private long lastAdDelivered;
	private static final String TAG = "AdmobAdProvider";
	/**
	 * Set only in setup for the 13-plus type; when true, requestFreshAd adds the age gate birthday
	 * or gender to the request.
	 */
	private boolean canPassAge;
	private boolean canPassGender;

	private int adType;

	@Override
	public void setup() {
		// Once the view exists, later calls only run the base setup; the first call validates the
		// unit ID and age gate, then creates the view.
		if (adView != null) {
			super.setup();
		} else {
			final String unitId = getUnitId();
			if (TextUtils.isEmpty(unitId)) {
				// Also reached when getUnitId returns null for an ad type outside the four
				// constants.
				throw new MissingAdProviderIdException(this);
			}
			if (is13plus && !BaseAdManager.canUseOver13AdPositions()) {
				throw new AgeGateNotPassedException(this);
			}

			if (is13plus && BaseAdManager.canUseOver13AdPositions()) {
				canPassAge = AgeGenderCheckHelper.canPassAge(AdManager.getAdManagerCallback().getActivity());
				canPassGender = AgeGenderCheckHelper.canPassGender(AdManager.getAdManagerCallback().getActivity());
			}
			adReceivedLock = new ReentrantLock();
			adReceivedCond = adReceivedLock.newCondition();
			// Holding the lock before posting the runnable means the UI thread can only signal
			// after await below has released it, so the signal is not lost; this relies on the
			// runnable running on a different thread from the caller.
			adReceivedLock.lock();

			try {
				adManager.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adView = new AdView(adManager.getActivity());
						// A width of 728 selects the leaderboard size; any other width gets the
						// standard banner.
						adView.setAdSize(width == 728 ? AdSize.LEADERBOARD : AdSize.BANNER);
						adView.setAdUnitId(unitId);

						adView.setAdListener(new AdListener() {
							@Override
							public void onAdClosed() {
							}

							@Override
							public void onAdOpened() {
								adClicked();
							}

							@Override
							public void onAdFailedToLoad(int errorCode) {
								// Error code 3 is AdMob's no-fill code, and every other failure
								// becomes fail-other; the signal leaves lastAdReceived unchanged,
								// so the waiter sees no new ad.
								if (errorCode == 3) {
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
							public void onAdLoaded() {
								adReceivedLock.lock();
								try {
									lastAdReceived = System.currentTimeMillis();
									adReceivedCond.signal();
								} finally {
									adReceivedLock.unlock();
								}
							}
						});

						// setup's waiting thread is signalled only after the view is laid out, so
						// setup returns with adView assigned.
						setupLayout(adView);
						adReceivedLock.lock();
						try {
							adReceivedCond.signal();
						} finally {
							adReceivedLock.unlock();
						}
					}
				});

				// An interrupt ends this wait early and is ignored.
				adReceivedCond.await();
			} catch (InterruptedException theE) {
				// no prob
			} finally {
				adReceivedLock.unlock();
			}
		}
	}

	public AmAdProvider(AdManager adManager, int width, int adType) {
		super(adManager, width);
		this.adType = adType;

		// An adType outside the four constants leaves name and is13plus at their base values.
		switch (adType) {

			case ADTYPE_ORDINARY: {
				name = "adMob";
			} break;
			case ADTYPE_ADX: {
				name = "adx";
			} break;
			case ADTYPE_ADX_2ND: {
				name = "adx-2nd";
			} break;
			case ADTYPE_ADX_13PLUS: {
				name = "adx-13plus";
				is13plus = true;
			}
		}
	}

	@Override
	protected View getAdView() {
		return adView;
	}

	@Override
	public boolean requestFreshAd() {
		// A received ad not yet handed out is reported without a new request; for example
		// lastAdReceived 1000 and lastAdDelivered 500 sets both to 1000 and returns true.
		if (lastAdDelivered != lastAdReceived) {
			lastAdDelivered = lastAdReceived;
			return true;
		}

		// if it's 13plus only ad provider we dont request any ads if the player
		// is under 13.
		if (is13plus && !BaseAdManager.canUseOver13AdPositions()) {
			Logger.warning(TAG, "not fetching new AdmobAdProvider 13+ banner ad as we are not allowed to use 13+ banners.");
			return false;
		}

		// Held from here until the await so a callback from this load cannot signal before the
		// wait has started.
		adReceivedLock.lock();

		try {
			// mark the request as child-directed when CM ads are in use
			Bundle bundle = new Bundle();
			if (adManager.useCMAds()) {
				bundle.putInt("tag_for_child_directed_treatment", 1);
			}
			AdMobExtras extras = new AdMobExtras(bundle);

			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			adRequestBuilder.addNetworkExtras(extras);
			if (super.isTestMode()) {
				// Registers this device's hashed Android ID as a test device.
				adRequestBuilder.addTestDevice(getAndSetDeviceIdinMD5());
			}
			if (canPassAge) {
				int yearOfBirth = AdManager.getAgeGateYearOfBirth(adManager.getActivity());
				// A year of 0 or less is treated as unknown and no birthday is sent.
				if (yearOfBirth > 0) {
					adRequestBuilder.setBirthday(new GregorianCalendar(yearOfBirth, 1, 1).getTime());
				}
			}
			if (canPassGender) {
				int gender = AdManager.getAgeGateUserGender(adManager.getActivity());
				// Only gender values 0, 1 and 2 are forwarded; any other value leaves gender
				// unset.
				if (gender == 0) {
					adRequestBuilder.setGender(0);
				}
				if (gender == 1) {
					adRequestBuilder.setGender(1);
				}
				if (gender == 2) {
					adRequestBuilder.setGender(2);
				}
			}
			final AdRequest adRequest = adRequestBuilder.build();

			adManager.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						adView.loadAd(adRequest);
					} catch (NoClassDefFoundError theE) {
						adReceivedLock.lock();
						try {
							failReason = "fail-other";
							adReceivedCond.signal();
						} finally {
							adReceivedLock.unlock();
						}
					}
				}
			});

			// await releases the lock while waiting, which lets the listener callbacks acquire it.
			if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
				failReason = "fail-timeout";
				return false;
			}

			// Equal timestamps after a signal mean a failure path woke the waiter, and it has
			// already set failReason.
			if (lastAdDelivered == lastAdReceived) {
				return false;
			}

			// The reentrant lock is held a second time here; the recursive call takes the first
			// branch, marks the ad delivered and returns true.
			return requestFreshAd();
		} catch (InterruptedException theE) {
			return false;
		} finally {
			adReceivedLock.unlock();
		}
	}

	// A single instance of this is used in all ad provider instances.
	static private volatile String DEVICE_ID = null;

	/**
	 * Computes the ID once by passing the Android ID through md5 and upper-casing it in the US
	 * locale; any exception leaves DEVICE_ID null, so the next call tries again.
	 */
	static public String getAndSetDeviceIdinMD5() {
		if (DEVICE_ID == null) {
			try {
				String androidId =
						Settings.Secure.getString
								(AdManager.getAdManagerCallback().getActivity().getContentResolver(),
										Settings.Secure.ANDROID_ID);

				DEVICE_ID = md5(androidId).toUpperCase(Locale.US);

				Logger.debug("==1433==", "AdMob test device ID = " + DEVICE_ID);

			} catch (Exception theE) {
			}
		}
		return DEVICE_ID;
	}

	@Override
	public String getName() {
		String adaptedName = "";
		switch (adType) {

			case ADTYPE_ORDINARY: {
			} break;
			case ADTYPE_ADX: {
				adaptedName = "-adx";
			} break;
			case ADTYPE_ADX_2ND: {
				adaptedName = "-adx-2nd";
			} break;
			case ADTYPE_ADX_13PLUS: {
				adaptedName = "-adx-13plus";
			}
		}
		// For example the ADX_2ND type yields the base name plus -adx-2nd, while the ordinary type
		// adds nothing.
		return super.getName() + adaptedName;
	}

	private String getUnitId() {
		// A placement from the grid parameters overrides the per-type unit ID from AdParams.AdMob.
		if (getGridParams().placement != null) {
			return getGridParams().placement;
		} else {
			switch (adType) {

				case ADTYPE_ORDINARY: {
					return AdParams.AdMob.licenceKey;
				}
				case ADTYPE_ADX: {
					return AdParams.AdMob.adXBannerID;
				}
				case ADTYPE_ADX_2ND: {
					return AdParams.AdMob.adX_2nd_BannerID;
				}
				case ADTYPE_ADX_13PLUS: {
					return AdParams.AdMob.adXBannerId13Plus;
				}
			}

			return null;
		}
	}

	@Override
	public int getFingerPrint() {
		// Only the 2nd and 13-plus types replace the base fingerprint.
		if (adType == ADTYPE_ADX_2ND) {
			return 36;
		} else if (adType == ADTYPE_ADX_13PLUS) {
			return 44;
		} else {
			return super.getFingerPrint();
		}
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

		public String placement;

		@Override
		protected String getParams() {
			// Renders as placement=null when no placement is set.
			return "placement=" + placement;
		}
	}

}
