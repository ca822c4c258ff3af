/*
 * Shows InMobi banners in a layout built by the base provider, turning the SDK's listener
 * callbacks into the blocking calls the ad manager makes. setup and requestFreshAd post work to
 * the UI thread, then wait on one lock condition until that work or a listener callback signals. A
 * successful load stores a timestamp in lastAdReceived, and handing an ad out copies it into
 * lastAdDelivered, so differing values mean an ad is waiting. Load calls are spaced at least
 * LOAD_BANNER_MIN_TIME_MS apart.
 */
package com.ixtenix.talkingfriends.ad;

import android.view.View;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.InmobiManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class InMobiAdProvider extends AdProviderBase<InMobiAdProvider.GridParams>
        implements InMobiBanner.BannerAdListener {
	
    private static final String TAG = "InMobiAdProvider";

	private static final long LOAD_BANNER_MIN_TIME_MS = 20000;
	
	/**
	 * Time of the last load call that went through; it starts at zero, so the first call always
	 * loads.
	 */
	private long lastLoadBannerTm;

    private InMobiBanner adView;

    /**
     * Written by SDK callbacks and read by the requesting thread; equal values mean no ad is
     * waiting to be delivered.
     */
    private volatile long lastAdReceived;
    private volatile long lastAdDelivered;
    private ReentrantLock adReceivedLock;
    private Condition adReceivedCond;

    /**
     * The 13+ flag picks the placement, the name and the fingerprint, and puts setup and fetching
     * behind the age gate.
     */
    public InMobiAdProvider(AdManager adManager, int width, boolean is13plus) {
		super(adManager, width);
		this.is13plus = is13plus;
		this.name = is13plus ? "InMobi-13plus" : "InMobi";
		        
        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();
	}

	@Override
	public void setup() {
		// The banner already exists, so only the base setup runs again and no second view is
		// built.
		if (adView != null) {
			super.setup();
			return;
		}

		final Long bannerPlacementId = getId();
		if (bannerPlacementId == null) {
			throw new MissingAdProviderIdException(getName()
					+ " banner placement is missing");
		}
		
		if (is13plus && !BaseAdManager.canUseOver13AdPositions()) {
			throw new AgeGateNotPassedException(this);
		}

		// The lock is taken before posting, so the UI-thread code cannot signal until await below
		// has released the lock and is waiting; a signal sent earlier would be lost.
		adReceivedLock.lock();
		try {
			adManager.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					InmobiManager.initInMobi(
							adManager.isInDebugMode(),
							adManager.getActivity());

					adView = new InMobiBanner(adManager.getActivity(), bannerPlacementId.longValue());
					adView.setListener(InMobiAdProvider.this);
					// With auto refresh off, new ads come only from loadBanner calls made by
					// requestFreshAd.
					adView.setEnableAutoRefresh(false);

					RelativeLayout rl = createTopLevel(adView);
                    rl.addView(adView);
                    setupLayout(rl);

					adReceivedLock.lock();
					try {
						adReceivedCond.signal();
					} finally {
						adReceivedLock.unlock();
					}
				}
			});

			adReceivedCond.await();
		} catch (InterruptedException e) {
			// On interrupt setup returns without waiting further, so adView may still be unset.
			return;
		} finally {
			adReceivedLock.unlock();
		}
	}

	private Long getId() {
		// A grid placement wins over the AdParams default; with none, the 13+ flag picks which
		// default placement is used.
		return getGridParams().placement != null ? getGridParams().placement : (is13plus ? AdParams.InMobi.bannerPlacement13Plus : AdParams.InMobi.bannerPlacement);
	}

    @Override
    protected View getAdView() {
        // Returns the layout from createTopLevel that wraps the banner, so setup must have
        // finished.
        return (View) adView.getParent();
    }

    @Override
    public boolean requestFreshAd() {
    	boolean success = false;

    	InmobiManager.setInMobiAgeAndGenderMaybe(is13plus, AdManager.getAdManagerCallback().getAdManager());

        // If a received ad has not been delivered yet, use it.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            success = true;
            
        } else {
        	// Checked again here because the age gate can close after setup.
        	if (is13plus && !BaseAdManager.canUseOver13AdPositions()) {
        		Logger.warning(TAG, "not fetching new InMobi 13+ banner ad as we are not allowed to use 13+ banners.");
        		return false;
        	}
        	
            adReceivedLock.lock();
            try {
                adManager.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	
                    	loadBanner();
                    }
                });

                // If loadBanner skipped the load inside the minimum gap, no callback follows and
                // this wait ends in a timeout.
                if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    failReason = "fail-timeout";
                } else {
                    if (lastAdDelivered != lastAdReceived) {
                        // After a successful load the timestamps differ, so the nested call takes
                        // the first branch and returns true; after a failure they stay equal and
                        // the result stays false.
                        success = requestFreshAd();
                    }
                }

            } catch (InterruptedException e) {
                Logger.error(TAG, "requestFreshAd", e);
                
            } finally {
                adReceivedLock.unlock();
            }
        }
        return success;
    }
    

	private void loadBanner() {
		
		long curTime = System.currentTimeMillis();
		// Example: with the last load at 10000 ms, a call at 25000 is skipped (not above 30000)
		// and one at 30001 loads.
		if (curTime > lastLoadBannerTm + LOAD_BANNER_MIN_TIME_MS) {
			
			lastLoadBannerTm = curTime;
			adView.load();
		} else {
			
			Logger.warning(TAG, "At least 20, must pass between load calls. Time now: " + new Date(curTime));
		}
	}

	@Override
    public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
		Logger.debug(TAG, "onAdLoadSucceeded");
    	
        // Signal that we got a new fresh ad.
        adReceivedLock.lock();
        try {
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

	@Override
	public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
		Logger.debug(TAG, "onAdLoadFailed, status: " + inMobiAdRequestStatus.getStatusCode());
		
		// Only failReason changes; the timestamps stay equal, so the waiting request returns
		// false.
		if (inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL) {
			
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
	public void onAdDisplayed(InMobiBanner inMobiBanner) {
		Logger.debug(TAG, "onAdDisplayed");
	}

	@Override
	public void onAdDismissed (InMobiBanner inMobiBanner){
		Logger.debug(TAG, "onAdDismissed");
	}

	@Override
	public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
		Logger.debug(TAG, "onAdInteraction");
	}

	@Override
	public void onUserLeftApplication(InMobiBanner inMobiBanner) {
		Logger.debug(TAG, "onUserLeftApplication");
	}

	@Override
	public void onAdRewardActionCompleted(InMobiBanner inMobiBanner,
			Map<Object, Object> map) {
		Logger.debug(TAG, "onAdRewardActionCompleted");
	}

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getFingerPrint() {
        // 13+ banners report a fixed fingerprint; the other kind uses the base value.
        return is13plus ? 35 : super.getFingerPrint();
    }
    
	@Override
	protected GridParams newGridParams() {
        return new GridParams();
    }
	
    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

		/**
		 * Overrides the AdParams placement when not null; getParams prints "placement=null" when
		 * it is unset.
		 */
		public Long placement;
		
		@Override
		protected String getParams() {
			return "placement=" + placement;
		}
    }
}
