/*
 * Wraps the VunglePub SDK in one lazily created instance that initializes the SDK on the UI
 * thread, using either test IDs or the static appId and placement fields, which must be set first
 * outside test mode. SDK ad events then reach this object and are routed to an interstitial or
 * clip listener by placement ID. The placement getters also record whether a non-empty ID exists,
 * and that flag gates listener registration. A resume counter kept by onResume and onPause lets
 * init replay vunglePub.onResume once the SDK is ready.
 */
package com.ixtenix.talkingfriends;

import android.text.TextUtils;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.List;

public class VungleManager implements VungleAdEventListener {

	public static final String TAG = "VungleManager";
	private static VungleManager vungleManager;
	public static VunglePub vunglePub;
	/**
	 * Resume calls minus pause calls; nonzero means the SDK should be resumed once it exists, e.g.
	 * onResume before init leaves 1, so a later init callback calls vunglePub.onResume.
	 */
	private int nResume;
	private boolean haveClipPlacement, haveInterstitialPlacement;
	
	public static String appId;
	public static String interstitialPlacement;
	public static String clipPlacement;
	
	/**
	 * Set only by the init callbacks; haveInterstitial and haveClip return false until init
	 * succeeds.
	 */
	private boolean loadSucceeded;
	private boolean isLoading;
	private VungleAdEventListener clipEventListener, interstitialEventListener;

	private VungleManager() {
	}

	public synchronized static VungleManager getInstance() {
		if (vungleManager == null) {
			vungleManager = new VungleManager();

		}
		return vungleManager;
	}

	
	/**
	 * The listener is dropped unless an earlier placement getter found a non-empty interstitial
	 * ID, so register after init has built its placement list.
	 */
	public void setInterstitialEventListener(VungleAdEventListener listener){
		if(haveInterstitialPlacement){
			interstitialEventListener = listener;
		}
	}
	public void setClipEventListener(VungleAdEventListener listener){
		if(haveClipPlacement){
			clipEventListener = listener;
		}
	}
	
	private String getAppID(boolean isTestMode) {
		String id = null;
		if(isTestMode){
			id = AdParams.Vungle.testAppID;
		}else{
			id = appId;
		}
		return id;
	}

	/**
	 * Besides returning the ID, records whether it is non-empty; each later call overwrites that
	 * flag.
	 */
	public String getInterstitialPlacementID(boolean isTestMode) {
		String id = null;
		if(isTestMode){
			id = AdParams.Vungle.testInterstitialPlacementId;
		}else{
			id = interstitialPlacement;
		}
		haveInterstitialPlacement = true;
		if(TextUtils.isEmpty(id)){
			haveInterstitialPlacement = false;
		}
		return id;
	}

	public String getClipPlacementID(boolean isTestMode) {
		String id = null;
		if(isTestMode){
			id = AdParams.Vungle.testClipPlacementId;
		}else{
			id = clipPlacement;
		}
		haveClipPlacement = true;
		if(TextUtils.isEmpty(id)){
			haveClipPlacement = false;
		}
		return id;
		
	}
	
	/**
	 * Only null IDs are skipped; the clip ID comes first when both exist.
	 */
	private String[] getPlacementIDList(boolean isTestMode) {
		String clip = getClipPlacementID(isTestMode);
		String interstitial = getInterstitialPlacementID(isTestMode);

		List<String> rs = new ArrayList<String>();
		if(clip != null){
			rs.add(clip);
		}
		if(interstitial != null){
			rs.add(interstitial);
		}
		return rs.toArray(new String[rs.size()]);
	}
	
	private boolean isInTestMode(){
		return AdManager.getAdManagerCallback().getAdManager().runAdsInTestMode();
	}

	public synchronized void init() {
		// runOnUiThread runs the body at once when already on the UI thread and otherwise posts
		// it, so vunglePub may still be null when the check after this call runs.
		AdManager.getAdManagerCallback().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				vunglePub = VunglePub.getInstance();
				
				// isLoading is cleared only when init fails, so a later call can attempt init again.
				if (!vunglePub.isInitialized() && !isLoading) {
					isLoading = true;
					vunglePub.init(AdManager.getAdManagerCallback().getActivity(),
							getAppID(isInTestMode()),
							getPlacementIDList(isInTestMode()),
							new VungleInitListener() {

						@Override
						public void onSuccess() {
							Logger.debug(TAG, "init success");
							// Events reach the routing methods below only after a successful init.
							vunglePub.clearAndSetEventListeners(VungleManager.this);
							loadSucceeded = true;
							if (nResume != 0) {
								vunglePub.onResume();
							}
						}

						@Override
						public void onFailure(Throwable e) {
							Logger.debug(TAG, "init failure: " + e.getMessage());
							loadSucceeded = false;
							isLoading = false;
							if (nResume != 0) {
								vunglePub.onResume();
							}
						}
					});
				}
			}
		});
		// Covers an SDK that was already initialized, where the runnable starts no init and no
		// callback would resume it.
		if (nResume != 0 && vunglePub != null) {
			vunglePub.onResume();
		}
	}

	public synchronized boolean isLoaded() {
		return loadSucceeded;
	}

	/**
	 * Throws NullPointerException on a null placementId; any ID other than the current
	 * interstitial ID counts as a clip.
	 */
	public boolean isInterstitial(String placementId){
		return placementId.equals(getInterstitialPlacementID(isInTestMode()));
	}
	
	public synchronized boolean haveInterstitial() {
		return vunglePub != null && isLoaded()
				&& vunglePub.isAdPlayable(getInterstitialPlacementID(isInTestMode()));
	}

	public synchronized boolean haveClip() {
		return vunglePub != null && isLoaded()
				&& vunglePub.isAdPlayable(getClipPlacementID(isInTestMode()));
	}

	/**
	 * rewarded selects the clip placement; loadAd is requested only when that placement is not
	 * already playable.
	 */
	public synchronized void loadAdvert(boolean rewarded) {

		if (vunglePub != null) {
			if (rewarded) {
				if (!vunglePub.isAdPlayable(getClipPlacementID(isInTestMode()))) {
					vunglePub.loadAd(getClipPlacementID(isInTestMode()));
				}
			} else {
				if (!vunglePub.isAdPlayable(getInterstitialPlacementID(isInTestMode()))) {
					vunglePub.loadAd(getInterstitialPlacementID(isInTestMode()));
				}
			}
		}

	}

	public boolean showInterstitial(AdManager manager) {
		if (haveInterstitial() && vunglePub != null) {
			Logger.debug(TAG, "showInterstitial()");
			
			// The manager is notified before playback starts, and true is returned without waiting
			// for onAdStart.
			manager.checkIfInterstitialWillBeShown("VungleInterstitial");
			
			vunglePub.playAd(getInterstitialPlacementID(isInTestMode()), null);
			return true;
		}
		return false;

	}

	public boolean showClip(AdManager manager) {
		if (haveClip() && vunglePub != null) {
			Logger.debug(TAG, "showClip()");
			
			manager.checkIfInterstitialWillBeShown("VungleClips");
			
			// The global config is changed in place when present; otherwise playAd gets null, as
			// for interstitials.
			final AdConfig overrideConfig = vunglePub.getGlobalAdConfig();
			if(overrideConfig != null){
				overrideConfig.setIncentivizedUserId("1337");
			}
			vunglePub.playAd(getClipPlacementID(isInTestMode()), overrideConfig);
			return true;
		}
		return false;

	}

	@Override
	public void onAdEnd(String placementReferenceId, boolean wasSuccessFulView, boolean wasCallToActionClicked) {
		// All four events route the same way: interstitial listener for the interstitial ID, clip
		// listener otherwise, dropped when the chosen listener is unset.
		if(isInterstitial(placementReferenceId)){
			if(interstitialEventListener != null){
				interstitialEventListener.onAdEnd(placementReferenceId, wasSuccessFulView, wasCallToActionClicked);
			}
		}else{
			if(clipEventListener != null){
				clipEventListener.onAdEnd(placementReferenceId, wasSuccessFulView, wasCallToActionClicked);
			}
		}
	}

	@Override
	public void onAdStart(String placementReferenceId) {
		if(isInterstitial(placementReferenceId)){
			if(interstitialEventListener != null){
				interstitialEventListener.onAdStart(placementReferenceId);
			}
		}else{
			if(clipEventListener != null){
				clipEventListener.onAdStart(placementReferenceId);
			}
		}
	}

	@Override
	public void onUnableToPlayAd(String placementReferenceId, String reason) {
		if(isInterstitial(placementReferenceId)){
			if(interstitialEventListener != null){
				interstitialEventListener.onUnableToPlayAd(placementReferenceId, reason);
			}
		}else{
			if(clipEventListener != null){
				clipEventListener.onUnableToPlayAd(placementReferenceId, reason);
			}
		}
	}

	@Override
	public void onAdAvailabilityUpdate(String placementReferenceId, boolean isAdAvailable) {
		if(isInterstitial(placementReferenceId)){
			if(interstitialEventListener != null){
				interstitialEventListener.onAdAvailabilityUpdate(placementReferenceId, isAdAvailable);
			}
		}else{
			if(clipEventListener != null){
				clipEventListener.onAdAvailabilityUpdate(placementReferenceId, isAdAvailable);
			}
		}
	}

	/**
	 * Keep onResume and onPause paired, because the count decides whether init later resumes the
	 * SDK.
	 */
	public synchronized void onResume() {
		nResume++;
		if (vunglePub != null) {
			vunglePub.onResume();
		}
	}

	public synchronized void onPause() {
		nResume--;
		if (vunglePub != null) {
			vunglePub.onPause();
		}
	}
}
