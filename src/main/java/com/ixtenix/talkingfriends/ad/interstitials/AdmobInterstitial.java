/*
 * Loads and shows a Google Mobile Ads interstitial for one of four ad-unit kinds chosen by
 * AdMobType, as one ad source of the shared Interstitial. fetchAd builds a new InterstitialAd and
 * request on each call, and its listener feeds load, failure, leaving the app (logged as a click)
 * and close back through the base-class hooks. showAd displays a loaded ad and refuses any further
 * show once adShown has been counted up; newInstance makes a fresh copy that keeps the same grid
 * params. The 13-plus kind is disabled unless over-13 ad positions are allowed, and only then can
 * birthday and gender reach the request.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.AgeGenderCheckHelper;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.AmAdProvider;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AdmobInterstitial extends BaseInterstitial.BaseAd<AdmobInterstitial.GridParams>
		implements BaseInterstitial.Ads {
	private static final String TAG = "AdmobInterstitial";
	private final AdMobType mType;
	private InterstitialAd mAdmob;
	private Interstitial mInterstitial;
	private boolean canPassAge;
	private boolean canPassGender;
	
	public static enum AdMobType {
		/**
		 * getName appends each constant's suffix to the base name, so the four kinds log and
		 * report under distinct names, with ADMOB adding nothing.
		 */
		ADMOB(""), ADX("-adx"), ADX_2ND("-adx-2nd"), ADX_13PLUS("-adx-13plus");
		
		final String nameSuffix;

		AdMobType(String nameSuffix) {
			this.nameSuffix = nameSuffix;
		}
		
		/**
		 * The default ID may be null; init turns that into an exception and fetchAd into a
		 * failure.
		 */
		String getId() {
			String id = null;
			switch (this) {
			case ADMOB:
				id = AdParams.AdMob.interstitialLicenceKey;
				break;
			case ADX:
				id = AdParams.AdMob.adXInterstitialID;
				break;
			case ADX_2ND:
				id = AdParams.AdMob.adX_2nd_InterstitialID;
				break;
			case ADX_13PLUS:
				id = AdParams.AdMob.adXInterstitialId13Plus;
				break;
			default:
				break;
			}
			return id;
		}
	}
	
	public AdmobInterstitial(Interstitial interstitial, AdMobType type) {
		interstitial.super();
		mInterstitial = interstitial;
		mType = type;
		
		if (AdMobType.ADX_13PLUS == type && AdManager.canUseOver13AdPositions() == false) {
			Logger.debug(TAG, "Age gate not passed. Disabling interstitial: " + getName());
			disable();
		}
		
		// Age and gender flags are read only when the over-13 check passes; otherwise both stay
		// false and fetchAd adds neither to the request.
		if (AdMobType.ADX_13PLUS == type && AdManager.canUseOver13AdPositions() == true) {
			canPassAge = AgeGenderCheckHelper.canPassAge(AdManager.getAdManagerCallback().getActivity());
			canPassGender = AgeGenderCheckHelper.canPassGender(AdManager.getAdManagerCallback().getActivity());
		}
	}

	@Override
	public void init() {
		super.init();
		if (getId() == null) {
			throw new MissingAdProviderIdException(this);
		}
	}

	@Override
	public BaseInterstitial.Ads newInstance() {
		return new AdmobInterstitial(mInterstitial, mType).copyGridParams(this);
	}

	@Override
	public void fetchAd() {
		if (getId() == null) {
			adFailed(3);
		} else {
			Activity activity = mInterstitial.adManagerCallback.getActivity();
			mAdmob = new InterstitialAd(activity);
			mAdmob.setAdUnitId(getId());
			mAdmob.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(int errorCode) {
					Logger.debug(TAG, "onAdFailedToLoad");
					// A no-fill result is reported as 1 and every other error code as 3.
					int errCode = (errorCode == AdRequest.ERROR_CODE_NO_FILL ?
							1 : 3);
					adFailed(errCode);
				}

				@Override
				public void onAdLoaded() {
					Logger.debug(TAG, "onAdLoaded");
					adLoaded();
				}

				@Override
				public void onAdOpened() {
					Logger.debug(TAG, "onAdOpened");
				}
				
				@Override
				public void onAdLeftApplication() {
					Logger.debug(TAG, "onAdLeftApplication");
					logClickedEvent();
				}

				@Override
				public void onAdClosed() {
					Logger.debug(TAG, "onAdClosed");
					logClosedEvent();
				}
			});

			// Ask for child-directed treatment when CM ads are in use
			Bundle bundle = new Bundle();
			if (mInterstitial.adManagerCallback.getAdManager().useCMAds()) {
				bundle.putInt("tag_for_child_directed_treatment", 1);
			}
			AdMobExtras extras = new AdMobExtras(bundle);
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder().addNetworkExtras(extras);
			
			if (mInterstitial.adManagerCallback.getAdManager().runAdsInTestMode()) {
				adRequestBuilder.addTestDevice(AmAdProvider.getAndSetDeviceIdinMD5());
			}
			if (canPassAge) {
				int year = AdManager.getAgeGateYearOfBirth(getActivity());
				// Only a positive stored year becomes a birthday; 0 or less leaves it unset.
				if (year > 0) {
					Calendar c = new GregorianCalendar(AdManager.getAgeGateYearOfBirth(getActivity()), 1, 1);
					Date date = c.getTime();
					adRequestBuilder.setBirthday(date);
				}
			}
			if (canPassGender) {
				int gender = AdManager.getAgeGateUserGender(getActivity());
				// Codes 0, 1 and 2 map to unknown, male and female; any other value leaves gender
				// unset.
				if (gender == 0) {
					adRequestBuilder.setGender(AdRequest.GENDER_UNKNOWN);
				}
				if (gender == 1) {
					adRequestBuilder.setGender(AdRequest.GENDER_MALE);
				}
				if (gender == 2) {
					adRequestBuilder.setGender(AdRequest.GENDER_FEMALE);
				}
				
			}
			AdRequest adRequest = adRequestBuilder.build();
			
			mAdmob.loadAd(adRequest);
		}
	}
	
	private String getId() {
		// A placement from the grid params wins over the type's default ID, so grid data can point
		// this instance at a different ad unit.
		return getGridParams().placement == null ? mType.getId() : getGridParams().placement;
	}

	@Override
	public boolean showAd() {
		// The one-element array lets the UI-thread runnable hand back its result, and it is also
		// the monitor both sides lock.
		final boolean[] success = {false};
		// Taking the monitor before posting means the runnable cannot reach notify until this
		// thread is inside wait, which releases the lock; without that order an early notify could
		// be missed and wait would block forever.
		synchronized (success) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Because of the short-circuit, adShown only grows when an ad is loaded; the
					// first show sees 0 and passes, and any later call sees 1 or more and fails.
					if (mAdmob.isLoaded() && adShown++ <= 0) {
						mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "admob");
						getAdManager().checkIfInterstitialWillBeShown(getName());
						mAdmob.show();
						success[0] = true;
					} else {
						success[0] = false;
					}
					synchronized(success) {
						success.notify();
					}
				}
			});
			
			// On the UI thread runOnUiThread runs the runnable at once and the reentrant monitor
			// lets it notify, so the result is already set and waiting would hang.
			if (Util.isUiThread() == false) {
				try {
					success.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return success[0];
		}
	}

	@Override
	public boolean haveAd() {
		// True only for a loaded ad that this instance has not yet shown.
		return (mAdmob.isLoaded() && adShown <=0);
	}

	@Override
	public String getName() {
		return super.getName() + mType.nameSuffix;
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}


	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
		public String placement;

		@Override
		protected String getParams() {
			return "placement=" + placement;
		}
	}

}
