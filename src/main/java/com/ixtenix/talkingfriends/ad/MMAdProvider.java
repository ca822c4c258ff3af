/*
 * Shows Millennial Media inline banners in four variants, given by MMType, that differ in names,
 * placement id and Nexage site id. setup builds a FrameLayout container and the InlineAd on the UI
 * thread while the caller waits on a lock condition. requestFreshAd either hands out an ad already
 * received or asks the SDK on the UI thread and waits up to AD_REFRESH_TIMEOUT for a listener
 * callback. A success stores a timestamp in lastAdReceived and a failure sets failReason;
 * lastAdReceived differing from lastAdDelivered means an ad is waiting.
 */
package com.ixtenix.talkingfriends.ad;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InlineAd;
import com.millennialmedia.MMLog;
import com.millennialmedia.MMSDK;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MMAdProvider extends AdProviderBase<MMAdProvider.GridParams> implements InlineAd.InlineListener {

	private static final String TAG = MMAdProvider.class.getSimpleName();

	public static boolean isMillennialMediaSupported() {
		// Example: SDK_INT 15 logs a warning and returns false, while 16 or higher returns true.
		boolean supported = Build.VERSION.SDK_INT >= 16;

		if (!supported) {
			Logger.warning(TAG, "ANDROID API level to low for MMEDIA support");
		}

		return supported;
	}

	private final MMType type;
	private long lastAdReceived;

	/**
	 * The grid name becomes name, and the analytics name is what getName returns; NEXAGE gives
	 * "nexage" and "NexageAdProvider".
	 */
	enum MMType {
		MMEDIA("MillenialMedia", "MMAdProvider"),
		MMEDIA_PREMIUM("MillenialMedia-premium", "MMAdProvider-premium"),
		NEXAGE("nexage", "NexageAdProvider"),
		NEXAGE_RTB("nexage-rtb", "NexageAdProvider-RTB");

		final String gridName;
		final String analyticsName;

		MMType(String gridName, String analyticsName) {
			this.gridName = gridName;
			this.analyticsName = analyticsName;
		}

		String getId(MMAdProvider banner, boolean test) {
			String id = null;
			// Outside test mode a grid placement overrides the defaults; in test mode it is
			// ignored.
			if (!test && banner.getGridParams().placement != null) {
				return banner.getGridParams().placement;
			}

			switch (this) {
				case MMEDIA:
					// Test mode gives the Millennial Media kinds the shared test banner id; the
					// Nexage kinds prefix their position, so a position p becomes "test_p".
					id = test ? AdParams.MillennialMedia.testBannerID : AdParams.MillennialMedia.licenceKey;
					break;
				case MMEDIA_PREMIUM:
					id = test ? AdParams.MillennialMedia.testBannerID : AdParams.MillennialMedia.licenceKeyPremium;
					break;
				case NEXAGE:
					id = (test ? "test_" : "") + AdParams.Nexage.headerPosition;
					break;
				case NEXAGE_RTB:
					id = (test ? "test_" : "") + AdParams.Nexage.headerRTBPosition;
					break;
				default:
					break;
			}

			return id;
		}

		String getNexageDCN(MMAdProvider banner) {
			// A grid dcn applies to every type; without one, only the Nexage kinds get a value and
			// the others get null.
			if (banner.getGridParams().dcn != null) {
				return banner.getGridParams().dcn;
			}

			String dcn = null;
			switch (this) {
				case NEXAGE:
				case NEXAGE_RTB:
					dcn = AdParams.Nexage.DCN;
					break;
				default:
					break;
			}

			return dcn;
		}

		@Override
		public String toString() {
			return gridName;
		}
	}

	/**
	 * Stays null until the UI-thread part of setup succeeds.
	 */
	private InlineAd adView;
	private ViewGroup container;


	/** Use for locking access to lastAdReceived and adReceivedCond */
	private ReentrantLock adReceivedLock;
	/** A condition that we signal once we receive a fresh ad */
	private Condition adReceivedCond;
	private long lastAdDelivered;


	public MMAdProvider(AdManager adManager, int width, MMType type) {
		super(adManager, width);
		this.type = type;
		name = type.toString();

		adReceivedLock = new ReentrantLock();
		adReceivedCond = adReceivedLock.newCondition();
	}

	@Override
	public void setup() {
		if (adView != null) {
			super.setup();
			return;
		}

		// Checked with test mode off, so a missing real id fails setup even when ads run in test
		// mode.
		String id = type.getId(this, false);
		Logger.debug(TAG, "setup(): name: " + type.analyticsName + ", id: " + id + ", dcnNexage: " + type.getNexageDCN(this));

		if (TextUtils.isEmpty(id)) {
			throw new MissingAdProviderIdException(getName() + " banner placement is missing");
		}

        // Locked before posting, so the runnable's signal cannot come before await has released
        // the lock.
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Exceptions are caught so the signal below is always reached: the caller's
					// wait ends even when SDK setup fails, and adView is then left null.
					try {
						if (adManager.isInDebugMode()) {
							MMLog.setLogLevel(2);
						} else {
							MMLog.setLogLevel(5);
						}

						MMSDK.initialize(adManager.getActivity().getApplication());

						// Recomputed with the real test-mode flag, so it can differ from the id
						// checked above.
						String id = type.getId(MMAdProvider.this, adManager.runAdsInTestMode());

						container = new FrameLayout(adManager.getActivity());
						RelativeLayout rl = createTopLevel(container);
						rl.addView(container);
                        setupLayout(rl);

						adView = InlineAd.createInstance(id, container);
						adView.setListener(MMAdProvider.this);
					} catch (Exception e) {
						Logger.error(TAG, "setup()", e);
					}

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
            return;
        } finally {
            adReceivedLock.unlock();
        }
	}

    @Override
    protected View getAdView() {
        // Returns the layout that holds the container; setup must have completed.
        return (View) container.getParent();
    }

    @Override
    public boolean requestFreshAd() {
        boolean success = false;

        // If a received ad has not been delivered yet, use it.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            success = true;
        } else {

            adReceivedLock.lock();
            try {
                adManager.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Taken here too, so the request starts only once the caller's await has
                        // released the lock.
                        adReceivedLock.lock();
                        try {

                            // dcn is used only for NexageAdProvider
                            MMSDK.setAppInfo(new AppInfo()
                                    .setSiteId(type.getNexageDCN(MMAdProvider.this))
                                    .setCoppa(AdManager.getAdManagerCallback().getAdManager().useCMAds()));

                            InlineAd.InlineAdMetadata metaData = new InlineAd.InlineAdMetadata();
                            InlineAd.AdSize adSize = InlineAd.AdSize.BANNER;
                            // Example: a width of 320 requests BANNER, and 728 or more requests
                            // LEADERBOARD.
                            if (width >= 728) {
                                adSize = InlineAd.AdSize.LEADERBOARD;
                            }
                            metaData.setAdSize(adSize);
                            adView.request(metaData);
                        } catch (Exception e) {
                            Logger.error(TAG, "Millennial media ad fetch", e);
                            // Signals on a failed request so the caller wakes at once; the
                            // timestamps stay equal and the call returns false.
                            adReceivedCond.signal();
                        } finally {
                            adReceivedLock.unlock();
                        }
                    }
                });

                if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    failReason = "fail-timeout";
                } else {
                    if (lastAdDelivered != lastAdReceived) {
                        // After onRequestSucceeded the timestamps differ, so the nested call
                        // delivers the ad and returns true.
                        success = requestFreshAd();
                    }
                }

            } catch (InterruptedException e) {

            } finally {
                adReceivedLock.unlock();
            }
        }
        return success;
    }

	@Override
	public String getName() {
		// Returns the analytics name, not the grid name stored in name.
		return type.analyticsName;
	}

	@Override
	public void onRequestSucceeded(InlineAd inlineAd) {
		Logger.debug(TAG, "Inline Ad loaded.");

		adReceivedLock.lock();
		try {
			lastAdReceived = System.currentTimeMillis();
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus errorStatus) {
		Logger.debug(TAG, errorStatus.toString());
		switch (errorStatus.getErrorCode()) {
			// Error code 5 is recorded as no fill and 6 as a timeout; any other code counts as a
			// generic failure.
			case 5:
				failReason = "fail-nofill";
				break;
			case 6:
				failReason = "fail-timeout";
				break;
			default:
				failReason = "fail-other";
				break;
		}

		adReceivedLock.lock();
		try {
			// Wakes the waiting request without touching lastAdReceived, so that request returns
			// false.
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onClicked(InlineAd inlineAd) {
		Logger.debug(TAG, "Inline Ad clicked.");
		// Clicks are passed on to the base provider's adClicked.
		adClicked();
	}

	@Override
	public void onResize(InlineAd inlineAd, int width, int height) {
		Logger.debug(TAG, "Inline Ad starting resize.");
	}

	@Override
	public void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize) {
		Logger.debug(TAG, "Inline Ad resized.");
	}

	@Override
	public void onExpanded(InlineAd inlineAd) {
		Logger.debug(TAG, "Inline Ad expanded.");
	}

	@Override
	public void onCollapsed(InlineAd inlineAd) {
		Logger.debug(TAG, "Inline Ad collapsed.");
	}

	@Override
	public void onAdLeftApplication(InlineAd inlineAd) {
		Logger.debug(TAG, "Inline Ad left application.");
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

		/**
		 * placement replaces the default id outside test mode, and dcn replaces the site id; unset
		 * values print as null in getParams.
		 */
		public String placement;
		public String dcn;

		@Override
		protected String getParams() {
			return "placement=" + placement + ",dcn=" + dcn;
		}
	}
}
