/*
 * Wraps the Smaato SDK interstitial as one ad provider in the interstitial rotation. The
 * constructor maps the given SmaatoManager value to a SmaatoType, which holds the provider id, the
 * default publisher and adspace ids and whether the slot is for users over 13. init checks that
 * both ids resolve and that a 13+ slot has passed the age gate. fetchAd builds a fresh SDK
 * Interstitial, configures ids, COPPA and optional age and gender, then loads asynchronously. The
 * SDK callbacks set isReady and report to the base class through adLoaded or adFailed. Non-null
 * grid params override the enum defaults.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.AgeGenderCheckHelper;
import com.ixtenix.ads.adapters.SmaatoManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.smaato.soma.internal.requests.settings.UserSettings;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

import java.util.Calendar;

public class SmaatoInterstitial extends BaseInterstitial.BaseAd<SmaatoInterstitial.GridParams> implements BaseInterstitial.Ads, InterstitialAdListener {
	private static final String TAG = "SmaatoInterstitial";
	private boolean isReady;
	private Interstitial smaatoInterstitial;
	private final SmaatoManager mManager;
	private final SmaatoType mType;

	private com.ixtenix.talkingfriends.ad.Interstitial mInterstitial;

	/**
	 * The qualified super call makes the given interstitial the enclosing instance of the inner
	 * BaseAd superclass. Any SmaatoManager value other than the three handled cases throws
	 * IllegalStateException.
	 */
	public SmaatoInterstitial(com.ixtenix.talkingfriends.ad.Interstitial interstitial, SmaatoManager type) {
		interstitial.super();

		mManager = type;
		mInterstitial = interstitial;

		switch(type) {
			case SMAATO:
				mType = SmaatoType.UNDER_13;
				break;
			case SMAATO_13PLUS:
				mType = SmaatoType.OVER_13;
				break;
			case SMAATO_2ND:
				mType = SmaatoType.SMAATO_2ND;
				break;

			default:
				throw new IllegalStateException("SmaatoInterstitial type not provided!");
		}
	}

	@Override
	public void init() {
		super.init();

		// Non-test ids are validated here even when fetchAd later substitutes the test ids.
		Integer publisherId = getPublisherId(false);
		Logger.debug(TAG, "Init(): publisherId " + publisherId + " , "+ getProviderID());

		if (publisherId == null) { throw new MissingAdProviderIdException("setup: missing publisherId for: " + getProviderID()); }
		Integer adspaceId = getAdspaceId(false);
		Logger.debug(TAG, "Init(): adspaceId " + adspaceId);

		if (adspaceId == null) { throw new MissingAdProviderIdException("setup: missing adspaceId for: " + getProviderID()); }
		// A 13+ slot is rejected with AgeGateNotPassedException unless the ad manager allows
		// over-13 ad positions.
		if (mType.is13plus) {
			if (!mInterstitial.getAdManagerCallback().getAdManager().canUseOver13AdPositions()) { throw new AgeGateNotPassedException(this); }
		}
	}

	public String getProviderID() {
		return this.mType.providerId;
	}


	/**
	 * The three-argument constructor defaults is13plus to false, so OVER_13 is the only 13+ type.
	 */
	private enum SmaatoType {
		UNDER_13("SmaatoInterstitial", AdParams.Smaato.publisherID, AdParams.Smaato.interstitialAdspaceID),
		OVER_13("SmaatoInterstitial-13plus", AdParams.Smaato.publisherID, AdParams.Smaato.interstitialAdspaceID13plus, true),
		SMAATO_2ND("SmaatoInterstitial-2nd", AdParams.Smaato.publisherID, AdParams.Smaato.interstitialAdspaceID_2nd);

		private final String providerId;
		private final Integer publisherID;
		private final Integer adspaceID;
		private final boolean is13plus;

		private SmaatoType(String providerId, Integer publisherID, Integer adspaceID) {
			this(providerId, publisherID, adspaceID, false);
		}
		private SmaatoType(String providerId, Integer publisherID, Integer adspaceID, boolean is13plus) {
			this.providerId = providerId;
			this.publisherID = publisherID;
			this.adspaceID = adspaceID;
			this.is13plus = is13plus;
		}
	}

	private Integer getPublisherId(boolean isTestMode)
	{
		if (isTestMode) {
			return AdParams.Smaato.test_publisherID;
		}
		else {
			// A non-null grid value wins; with grid publisherId null the enum default
			// AdParams.Smaato.publisherID is used.
			return getGridParams().publisherId == null ? mType.publisherID : getGridParams().publisherId;
		}
	}


	private Integer getAdspaceId(boolean isTestMode) {
		if (isTestMode) {
			return AdParams.Smaato.test_adspaceID;
		}
		else {
			return getGridParams().placement == null ? mType.adspaceID : getGridParams().placement;
		}
	}

	@Override
	public void fetchAd() {
		Logger.debug(TAG, "fetchAd()");

		// A new SDK object is created on every fetch. The listener is attached before the load
		// starts so that the load callbacks reach this instance.
		smaatoInterstitial = new Interstitial(getActivity());
		smaatoInterstitial.setInterstitialAdListener(this);
		smaatoInterstitial.getAdSettings().setAdspaceId(getAdspaceId(isInTestMode()));
		smaatoInterstitial.getAdSettings().setPublisherId(getPublisherId(isInTestMode()));
		// COPPA is set for every type except OVER_13.
		smaatoInterstitial.getUserSettings().setCOPPA(!mType.is13plus);

		boolean canPassAge = false;
		boolean canPassGender = false;

		// Age and gender are only passed for 13+ slots the ad manager allows; otherwise both flags
		// stay false and no user data is set.
		if (mType.is13plus) {
			if (mInterstitial.getAdManagerCallback().getAdManager().canUseOver13AdPositions()) {
				canPassAge = AgeGenderCheckHelper.canPassAge(AdManager.getAdManagerCallback().getActivity());
				canPassGender = AgeGenderCheckHelper.canPassGender(AdManager.getAdManagerCallback().getActivity());
			}
		}

		if (canPassAge) {
			int yob = getAdManager().getAgeGateYearOfBirth();
			// A year of birth of zero or below is treated as unset and no age is sent.
			if (yob > 0) {
				// The age is a plain difference of calendar years, so month and day of birth are
				// not considered.
				int age = Calendar.getInstance().get(Calendar.YEAR) - yob;
				smaatoInterstitial.getUserSettings().setAge(age);
			}
		}

		if (canPassGender) {
			// age gate gender: 1 = male, 2 = female
			int gender = getAdManager().getAgeGateUserGender(getAdManager().getActivity());
			// Any gender value other than 1 or 2 leaves the SDK gender unset.
			if (gender == 1)
				smaatoInterstitial.getUserSettings().setUserGender(UserSettings.Gender.MALE);
			if (gender == 2)
				smaatoInterstitial.getUserSettings().setUserGender(UserSettings.Gender.FEMALE);
		}

		smaatoInterstitial.asyncLoadNewBanner();
	}

	@Override
	public boolean showAd() {
		Logger.debug(TAG, "showAd()");

		// When the SDK is not ready, false is returned before the ad manager is told an
		// interstitial will be shown.
		if (!smaatoInterstitial.isInterstitialReady()) return false;

		getAdManager().checkIfInterstitialWillBeShown(getName());

		smaatoInterstitial.show();

		return true;
	}

	@Override
	public BaseInterstitial.Ads newInstance() {
		Logger.debug(TAG, "newInstance()");

		return new SmaatoInterstitial(mInterstitial, mManager).copyGridParams(this);
	}

	@Override
	public boolean haveAd() {
		Logger.debug(TAG, "haveAd()");
		// Both the isReady flag set by onReadyToShow and the SDK's own readiness must be true.
		return mInterstitial != null && isReady && smaatoInterstitial.isInterstitialReady();
	}

	@Override
	public void onReadyToShow() {
		Logger.debug(TAG, "onReadyToShow()");
		this.isReady = true;
		adLoaded();
	}

	@Override
	public void onWillShow() {
		Logger.debug(TAG, "onWillShow()");
	}

	@Override
	public void onWillOpenLandingPage() {
		Logger.debug(TAG, "onWillOpenLandingPage()");
	}

	@Override
	public void onWillClose() {
		Logger.debug(TAG, "onWillClose()");
	}

	@Override
	public void onFailedToLoadAd() {
		Logger.debug(TAG, "onFailedToLoadAd()");
		isReady = false;
		// A failed load is always reported with code 1.
		adFailed(1);
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	/**
	 * Grid fields left null fall back to the SmaatoType defaults. getParams gives their text form.
	 */
	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

		public Integer publisherId;
		public Integer placement;

		@Override
		protected String getParams() {
			return  "publisherId=" + this.publisherId + ", placement=" + this.placement;
		}
	}
}
