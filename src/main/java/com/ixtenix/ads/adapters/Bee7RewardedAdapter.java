package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.cybeto.sdk.adunit.VideoAdUnit;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * Adapts the VideoAdUnit video SDK to the FullpageAdapter lifecycle. setup initialises the SDK
 * with the placement and registers this object for callbacks, so load and close events reach this
 * adapter only after setup has run. fetch and show pass the same unit type from
 * getBee7VideoUnitType. The SDK answers fetch through loadSucceeded or loadFailed. During a
 * showing, issueReward sets gotReward, and unitClosed reads it to report whether the close earned
 * a reward.
 */
public class Bee7RewardedAdapter extends FullpageAdapter<Bee7RewardedAdapter.GridParams> implements VideoAdUnit.VideoAdUnitCallbacks {

	private final static String TAG = Bee7RewardedAdapter.class.getSimpleName();
	/**
	 * Cleared by show, set by issueReward, and read then cleared by unitClosed, so each close
	 * reports only a reward earned during that showing.
	 */
	private boolean gotReward;
	/**
	 * Fixed at construction; selects the premium unit type only when not in test mode.
	 */
	private boolean isPremium;

	public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        public String placement;

        public GridParams() {

        }
        
        public GridParams(String placement) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

	public Bee7RewardedAdapter(Context context, String gridName, O7AdType adType, boolean isPremium) {
		super(context, gridName, adType);
		this.isPremium = isPremium;
	}

	@Override
	public void setup(Activity activity) {
		super.setup(activity);

		getLogger().debug("setup()");

		VideoAdUnit.init(activity, getGridParams().placement);
		VideoAdUnit.setVideoAdUnitCallbacks(this);
	}

	@Override
	public void fetch(Activity activity) {
		getLogger().debug("fetch()");

		// Load and show both derive the type from isTestMode(), so the unit shown is the unit
		// cached here.
		VideoAdUnit.loadUnit(getBee7VideoUnitType(isTestMode()));
	}

	@Override
	public void show(Activity activity) {
		getLogger().debug("show()");

		gotReward = false;

		// showUnit reports the show result at once; the close and any reward arrive later through
		// unitClosed and issueReward.
		if (VideoAdUnit.showUnit(getBee7VideoUnitType(isTestMode()))) {
			super.onAdShowSuccess();
		} else {
			super.onAdShowFail();
		}
	}

	@Override
	public void loadSucceeded(String unit) {
		getLogger().debug("loadSucceeded()");

		super.onAdLoadSuccess();
	}

	@Override
	public void loadFailed(String unit) {
		getLogger().debug("loadFailed()");

		// Every load failure is reported as NO_FILL, whatever the unit.
		super.onAdLoadFailed(O7LoadStatus.NO_FILL);
	}

	@Override
	public void issueReward(String unit, int rewardAmount) {
		getLogger().debug("issueReward()");

		gotReward = true;
	}

	@Override
	public void unitClosed(String unit) {
		getLogger().debug("unitClosed()");

		if (gotReward) {
			gotReward = false;
			super.onAdClosed(true);
		} else {
			super.onAdClosed(false);
		}
	}

	/**
	 * This method return one of available VideoAdUnit types. For test mode
	 * return "VIDEO_AD_TEST" type. In real flow return "VIDEO_AD_PREMIUM" if
	 * isPremium flag is set to true, "VIDEO_AD" otherwise.
	 */
	public String getBee7VideoUnitType(boolean testMode) {
		return testMode ? "VIDEO_AD_TEST" : (isPremium ? "VIDEO_AD_PREMIUM" : "VIDEO_AD");
	}

	@Override
	public String getPlacementId() {
		return getGridParams().placement;
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}
}
