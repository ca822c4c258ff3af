/*
 * Owns the game wall object: it builds it in startPublisher, then forwards soft-view show, hide,
 * cancel and back-press calls and host lifecycle events to it. Settings made before startPublisher
 * (local minigames, test vendor id, views interface, promo configuration) are picked up when the
 * wall is built, so that call must come after them. Callbacks from the wall update the available
 * and visible flags, pass rewards to the RewardInterface and report availability on the event bus.
 */
package com.ixtenix.gamewall.publisher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.cybeto.gamewall.Bee7InnerAppImpl;
import com.cybeto.gamewall.GameWallImpl;
import com.cybeto.gamewall.interfaces.Bee7GameWallManager;
import com.cybeto.gamewall.interfaces.Bee7GameWallViewsInterface;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.gamewall.publisher.control.GamewallPublisherEvents;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class GameWallPublisherManager extends AbstractSoftViewHelper implements EventListener, Bee7GameWallManager {

	public static final int SOFT_VIEW_ID = 19873568;

	private static String TAG = "GameWallPublisherManager";

	private GameWallImpl gameWall;
	private List<Bee7InnerAppImpl> localMinigames;

	private boolean available;
	
	/**
	 * Read only in startPublisher, so it must be set before that call.
	 */
	private String testVendorId;

	private boolean gameWallVisible;
	private boolean debugMode = false;
	private RewardInterface rewardInterface;

	private EventBus eventBus;

	private boolean appInChildmode = false;
	/**
	 * Holds a promo configuration that arrived before the wall existed; startPublisher applies it.
	 */
	private String promoConfigurationJ = null;
	private Activity activity;
	private ViewGroup placeholderViewGroup;

	public static interface RewardInterface {

		public abstract void giveReward(Reward reward);

	}

	public GameWallPublisherManager(Activity activity, ViewGroup placeholderViewGroup) {
		this.activity = activity;
		this.placeholderViewGroup = placeholderViewGroup;
		available = false;
		gameWallVisible = false;
	}

	public void startPublisher(String bee7Key, String bee7Fragment, EventBus eventBus, RewardInterface rewardInterface) {

		this.rewardInterface = rewardInterface;
		this.eventBus = eventBus;

		// Copies the minigames into a list typed as AppOffer, the form passed to the wall
		// constructor; if no list was set, the result is empty.
		List<AppOffer> lmg = new ArrayList<AppOffer>();
		if (localMinigames != null)
			for (Bee7InnerAppImpl mg : localMinigames) {
				lmg.add(mg);
			}

		// With a null or empty key, the wall is built without key or test vendor id, using only
		// the local minigames.
		if (TextUtils.isEmpty(bee7Key)) {
			Logger.warn(TAG, "Gamewall publisher API key empty. Probably Amazon built");
			// construct minimal GameWallImpl when there is no API key
			gameWall = new GameWallImpl(activity, this, lmg);
		} else {
			gameWall = new GameWallImpl(activity, this, bee7Key, testVendorId, lmg);
		}

		if (promoConfigurationJ != null) {
			gameWall.updatePromoConfiguration(promoConfigurationJ);
		}

		// Without an event bus, the wall gets no resume, pause, destroy or age-gate events, and
		// availability changes are not broadcast.
		if (eventBus != null) {
			eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, this);
			eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE_UNDER_SOFT_PAUSE, this);
			eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE, this);
			eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_DESTROY, this);
			eventBus.addListener(CommonEvents.AGE_GATE_RESULT, this);
		}

		if (bee7GameWallViewsInterface != null) {
			gameWall.setBee7GameWallViewsInterface(bee7GameWallViewsInterface);
		}

		// This check is repeated on every main-activity resume in onEvent.
		gameWall.checkForClaimData(activity.getIntent());

	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public List<Bee7InnerAppImpl> getLocalMinigames() {
		return localMinigames;
	}

	public void setLocalMinigames(List<Bee7InnerAppImpl> new_localMinigames) {
		localMinigames = new_localMinigames;
	}

	public String getTestVendorId() {
		return testVendorId;
	}

	public void setTestVendorId(String testVendorId) {
		this.testVendorId = testVendorId;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public boolean isAppInChildmode() {
		return appInChildmode;
	}

	public void setAppInChildmode(boolean appInChildmode) {
		this.appInChildmode = appInChildmode;
	}

	public void onGameWallButtonImpression() {
		if (gameWall != null) {
			gameWall.onGameWallButtonImpression();
		}
	}

	/**
	 * Both icon lookups use the wall without a null check, so they need startPublisher to have run
	 * first.
	 */
	public Bitmap getAppOfferIcon(String minigameId) {
		return gameWall.getAppOfferIcon(minigameId);
	}

	public Bitmap getAppOfferIcon(Reward reward) {
		return gameWall.getAppOfferIcon(reward);
	}

	public void setAgeGate(boolean ageGatePassed) {
		if (gameWall != null) {
			gameWall.setAgeGate(ageGatePassed);
		}
	}

	public void setAgeGate(boolean ageGatePassed, int birthYear) {
		if (gameWall != null) {
			gameWall.setAgeGate(ageGatePassed, birthYear);
		}
	}

	public void setUserGender(int gender) {
		if (gameWall != null) {
			gameWall.setUserGender(gender);
		}
	}

	public void setTestVariant(String testId) {
		if (gameWall != null) {
			gameWall.setTestVariant(testId);
		}
	}

	// ====================
	// SoftView Overrides
	// ====================

	@Override
	protected boolean canShowInternal() {
		// Local minigames alone allow showing only when there are at least two; with one or none,
		// the decision falls to debugMode and the availability reported by the wall.
		boolean showLocalMg = false;
		if (localMinigames != null) {
			if (localMinigames.size() > 1) {
				showLocalMg = true;
			}
		}

		return debugMode || available || showLocalMg;
	}

	@Override
	protected void showInternal() {
		if (gameWall != null) {

			gameWall.show(activity);

		}
	}
	
	/**
	 * Re-entry counter: a hideInternal call that arrives while the wall is already being hidden
	 * returns without doing anything.
	 */
	private int reentered = 0;
	@Override
	protected void hideInternal() {
		if(reentered == 0){
			try {
				reentered++;
	
				if (gameWall != null) {
					gameWall.hide();
				}
	
			} finally {
				reentered--;
			}
		}
	}

	public abstract void hideView();

	@Override
	protected void cancelInternal() {
		hideView();
	}

	@Override
	protected boolean onBackPressedInternal() {
		return gameWall != null ? gameWall.onBackPressed() : false;
	}

	// ============================
	// Bee7GameWall Manager
	// ============================

	@Override
	public void onGiveReward(Reward reward) {
		if (rewardInterface != null)
			rewardInterface.giveReward(reward);
	}

	@Override
	public boolean onGameWallWillClose() {
		// Always lets the wall close.
		return true;
	}

	@Override
	public void onReportingId(String reportingId, long reportingIdTs) {
	}

	@Override
	public void onAvailableChange(boolean available) {
		// Kept for canShowInternal and also broadcast so that other listeners can react.
		this.available = available;
		if (eventBus != null)
			eventBus.fireEvent(GamewallPublisherEvents.GAMEWALL_PUBLISHER_ENABLED_CHANGED, available);
	}

	@Override
	public void onVisibleChange(boolean visible, boolean gameWall) {
		// Only changes reported for the wall itself count; when the wall closes, the host view is
		// hidden as well.
		if (gameWall && !visible) {
			gameWallVisible = false;
			hideView();
		} else if (gameWall && visible) {
			gameWallVisible = true;
		}
	}

	// ============================
	// EventListener
	// ============================

	@Override
	public void onEvent(int eventType, Object eventSubType) {
		switch (eventType) {
		// Claim data is re-read from the current intent on each resume, not only at start.
		case CommonEvents.MAIN_ACTIVITY_ON_RESUME:
			if (gameWall != null) {
				gameWall.checkForClaimData(activity.getIntent());
				gameWall.resume();
			}
			break;

		case CommonEvents.MAIN_ACTIVITY_ON_PAUSE_UNDER_SOFT_PAUSE:
		case CommonEvents.MAIN_ACTIVITY_ON_PAUSE:
			if (gameWall != null) {
				gameWall.pause();
			}
			break;
		case CommonEvents.MAIN_ACTIVITY_ON_DESTROY:
			if (gameWall != null) {
				gameWall.destroy();
			}
			break;
		case CommonEvents.AGE_GATE_RESULT:
			if (gameWall != null) {
				// The event subtype must be a Boolean; the birth year is looked up through
				// FunNetworks.
				gameWall.setAgeGate((Boolean) eventSubType, FunNetworks.getAgeGateYearOfBirth(activity));
			}
			break;
		default:
			;
		}
	}

	public boolean isGameWallVisible() {
		return gameWallVisible;
	}

	public GameWallImpl getGameWall() {
		return gameWall;
	}

	/**
	 * Applied only inside startPublisher, so setting it after that call does not reach the wall.
	 */
	private Bee7GameWallViewsInterface bee7GameWallViewsInterface;

	public void setBee7GameWallViewsInterface(Bee7GameWallViewsInterface bee7GameWallViewsInterface) {
		this.bee7GameWallViewsInterface = bee7GameWallViewsInterface;
	}

	protected boolean startingMinigame() {
		return gameWall != null ? gameWall.startingMinigame() : false;
	}

	/**
	 * Before startPublisher the value is kept and applied once the wall is built; a second early
	 * call replaces the first.
	 */
	public void updatePromoConfiguration(String promoConfigurationJ) {
		if (gameWall != null) {
			gameWall.updatePromoConfiguration(promoConfigurationJ);
		} else {
			this.promoConfigurationJ = promoConfigurationJ;
		}
	}

}
