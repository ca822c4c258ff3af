/*
 * Wraps a MoPub SDK MoPubInterstitial as one interstitial provider, with MopubType selecting the
 * ad unit and whether the 13+ age gate applies. init rejects a provider that has no non-test unit
 * id, or a 13+ type the age gate forbids. fetchAd gathers ad info and keywords on a worker thread,
 * then on the UI thread creates the SDK object through setup and loads it. SDK listener callbacks
 * report load results, clicks and dismissals to the base class, and showAd displays at most one ad
 * per instance. newInstance destroys the current SDK object and returns a fresh copy for the next
 * cycle.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.MoPubAdProvider;
import com.ixtenix.talkingfriends.ad.O7AdInfo;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MopubInterstitial extends BaseInterstitial.BaseAd<MopubInterstitial.GridParams>
                            implements BaseInterstitial.Ads, MoPubInterstitial.InterstitialAdListener {

	private static final String TAG = "MopubInterstitial";
	
	private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();
    
    private O7AdInfo mAdInfo;
	/**
	 * Static, so it is filled once per process by the first newInstance whose read succeeds and is
	 * then kept.
	 */
	private static String mInstalledApps;

	private MoPubInterstitial mMopub;
    /**
     * Read both on the worker thread started by fetchAd and on the UI thread; volatile makes the
     * assigned value visible to both.
     */
    private volatile MopubType mType = MopubType.NORMAL;
    private Interstitial mInterstitial;
	
	@Override
	public BaseInterstitial.Ads newInstance() {
		// The old SDK object is destroyed before the copy is made. The copy starts with mMopub
		// null and builds its own in setup.
		if (mMopub != null) {
			mMopub.destroy();
		}
		if (mInstalledApps == null) {
			try {
				// An IOException leaves mInstalledApps null, so the next newInstance tries again.
				final String gridData = Util.retrieveData(mInterstitial.adManagerCallback.getActivity(), "gridData");
				mInstalledApps = Util.getIas(mInterstitial.adManagerCallback.getActivity(), gridData);
			} catch (final IOException e) {
				// ignore
			}
		}
		mAdInfo = AdManager.getAdInfo(getActivity());
		final MopubInterstitial ads = new MopubInterstitial(mInterstitial, mType); 
		return ads.copyGridParams(this);
	}
	
	public MopubInterstitial(Interstitial interstitial, MopubType type) {
		interstitial.super();
		mInterstitial = interstitial;
		mType = type;
	}

	@Override
	public void init() {
		super.init();
		if (getId(false) == null) {
			throw new MissingAdProviderIdException(this);
		}

		// TWITTER and TWITTER_VIDEO are the 13+ types, and they fail here when over-13 positions
		// are not allowed.
		if (mType.is13plus && !AdManager.canUseOver13AdPositions()) {
			throw new AgeGateNotPassedException(this);

		}
	}
	
	private boolean canUseTwitter() {
		return AdManager.canUseOver13AdPositions();
	}
	
	/**
	 * Get mopub keywords depending on whether this type is a 13+ one
	 * @return String of keywords
	 */
	private String getKeywords() {
		return MoPubAdProvider.stringifyKeywordParams(MoPubAdProvider.getKeywordParams(mType.is13plus));
	}

	/**
	 * Get mopub identifier
	 * 
	 * @param test
	 *            true if we're in test mode, false otherwise
	 * @return id
	 */
	private String getId(final boolean test) {

		String id = null;

		// A placement grid param replaces the built-in unit id, but test mode ignores it and uses
		// the test unit ids.
		if (!test && getGridParams().placement != null) {
            return getGridParams().placement;
        }

		switch (mType) {
		case FIRST:
			id = test ? AdParams.MoPub.testInterstitialUnitID : AdParams.MoPub.interstitialMopubFirstUnitID;
			break;
		case NORMAL:
			id = test ? AdParams.MoPub.testInterstitialUnitID : AdParams.MoPub.interstitialUnitID;
			break;
        case VIDEO:
            id = test ? AdParams.MoPub.testInterstitialVideoUnitID : AdParams.MoPub.interstitialVideoUnitID;
            break;
		case TWITTER:
			id = test ? AdParams.MoPub.testInterstitialUnitID : AdParams.MoPub.twitterInterstitialUnitID;
			break;
        case TWITTER_VIDEO:
            id = test ? AdParams.MoPub.testInterstitialVideoUnitID : AdParams.MoPub.twitterInterstitialVideoUnitID;
            break;
		default:
			break;
		}

		return id;
	}

	/**
	 * Because the method is synchronized and guarded by the null check, only the first call per
	 * instance creates the SDK object.
	 */
	private synchronized void setup() {
		if (mMopub == null) {
			final Activity activity = mInterstitial.adManagerCallback.getActivity();
			mMopub = new MoPubInterstitial(activity, getId(isInTestMode()));
			// Rebuilds the provider's registry key. NORMAL gives mopub, FIRST gives mopub-first
			// and TWITTER gives mopub-twitter. TWITTER_VIDEO would give mopub-twitter_video from
			// name(), so it is replaced by mopub-twitter-video.
			String name = "mopub" + (MopubType.NORMAL == mType ? "" : "-" + mType.name().toLowerCase(Locale.US));
            if (mType == MopubType.TWITTER_VIDEO) {
                name = "mopub-twitter-video";
            }
			final MopubInterstitial adProvider = (MopubInterstitial) Interstitial.getAdProviderList().get(name);
			// The registered provider can be a different instance from this one, since newInstance
			// returns copies. The new SDK object is therefore stored on that provider too, and the
			// cast requires the entry to be a MopubInterstitial.
			adProvider.mMopub = mMopub; //make sure we get the fresh object anywhere
			mMopub.setInterstitialAdListener(MopubInterstitial.this);
		}
	}

	@Override
	public void fetchAd() {
		// AdManager.getAdInfo and the keyword lookup run off the UI thread. The SDK calls are then
		// posted back to the activity's UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final O7AdInfo o7AdInfo = AdManager.getAdInfo(mInterstitial.adManagerCallback.getActivity());
				
				final String mopubKwd = getKeywords();
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
			    	public void run() {
			    		// 13+ types are gated again at fetch time. They fail with code 3 if
			    		// over-13 positions are not allowed or the ad info has isLAT set, even
			    		// after passing init.
			    		if(mType.is13plus && (!canUseTwitter() || o7AdInfo.isLAT)) {
			    			Logger.debug(TAG, "can't use twitter");
			    			adFailed(3);
			    		} else {	
			    			setup();
			    			Logger.debug(TAG, "fetchAd() mopub keywords for type " + mType + " are " + mopubKwd);
			    			// Keywords are set on every fetch, before load, because setup reuses
			    			// an existing SDK object.
			    			mMopub.setKeywords(mopubKwd);
			    			mMopub.load();
			    		}
			    	}
			    });
			}
		}).start();
	}

	@Override
	public boolean showAd() {
		boolean ret = false;
		Logger.debug(TAG, "showAd()");
		if (mMopub == null) {
			Logger.error(TAG, "showAd: MopubInterstitial mMopub object is null");
		} else {
			if (!mMopub.isReady()) {
				Logger.error(TAG, "showAd: MopubInterstitial SDK says we have no ad to show");
			} else {
				// The same once-only rule as haveAd: the first ready call moves adShown to 1 and
				// shows, and later calls only log.
				if (adShown++ > 0) {
					Logger.debug(TAG, "MopubInterstitial showAd() adShown count is bigger than 0 returning: " + (adShown - 1));
				} else {
					getAdManager().checkIfInterstitialWillBeShown(getName());
					mMopub.show();
					mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "mopub");
					ret = true;
				}
			}
		}
		return ret;
	}

	@Override
	public boolean haveAd() {
		// False before setup has run, and also after this instance has shown its ad.
		return (mMopub != null && mMopub.isReady() && adShown <= 0);
	}

	@Override
	public String getName() {
		// For example, VIDEO appends -video to the base name, while NORMAL appends nothing.
		final String name = super.getName() + (MopubType.NORMAL == mType ? "" : "-" + mType.name().toLowerCase(Locale.US));
		return name;
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		Logger.debug(TAG, "onInterstitialLoaded");
		adLoaded();
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		Logger.debug(TAG, "onInterstitialFailed = " + errorCode);
		// Only NO_FILL maps to failure code 1; any other error code becomes 3.
		adFailed(errorCode == MoPubErrorCode.NO_FILL ? 1 : 3);
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
		Logger.debug(TAG, "onInterstitialShown");
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		Logger.debug(TAG, "onInterstitialClicked");
		logClickedEvent();
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		Logger.debug(TAG, "onInterstitialDismissed");
		logClosedEvent();
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

        /**
         * When set, overrides the built-in unit id for non-test fetches.
         */
        public String placement;

        @Override
        protected String getParams() {
            return "placement="+placement;
        }
    }

	public enum MopubType {
		FIRST,
		VIDEO,
        NORMAL,

        TWITTER(true),
        TWITTER_VIDEO(true);

		/**
		 * Set only by the boolean constructor. FIRST, VIDEO and NORMAL use the no-argument
		 * constructor, which passes false.
		 */
		private final boolean is13plus;

		MopubType() {
			this(false);
		}

		MopubType(boolean is13plus) {
			this.is13plus = is13plus;
		}
	}
}
