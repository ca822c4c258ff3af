/*
 * Forwards floater ad lifecycle events (fetch, load, show, click, timeout, close, waterfall start
 * and in-context requests) to the event handler of the given FloaterAdManager. Each method posts a
 * Runnable to one handler from HandlerFactory.createUiHandler, so callers may report from any
 * thread. The manager's handler is looked up when the Runnable runs, not when the event is
 * reported. If the manager has no handler at that moment, the event is dropped and only a debug
 * line is logged. Events posted from one thread keep their order because they share that handler's
 * queue.
 */
package com.ixtenix.ads.premiums;

import android.os.Handler;

import com.ixtenix.ads.adapters.FloaterAdapter;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.events.FloaterEventHandler;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.managers.FloaterAdManager;
import com.ixtenix.ads.premiums.listeners.FloaterEvents;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;

public class FloaterEventsImpl implements FloaterEvents {
    private O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(getClass()
            .getSimpleName());
	/**
	 * Every event goes through this handler, so handler lookups and callbacks run on its looper's
	 * thread.
	 */
	private Handler uiHandler = HandlerFactory.createUiHandler();
	
	public void logAdLoaded(final FloaterAdapter adapter,
            final FloaterAdManager floaterAdManager) {
		
        // Posting defers the work, so this method returns before the event handler is called.
        uiHandler.post(new Runnable() {
            public void run() {
                // Reading the handler inside run means a handler set or cleared between reporting
                // and running decides whether the event is delivered.
                BaseEventHandler eventHandler = floaterAdManager.getEventHandler();
                if (eventHandler != null) {
                    mLogger.debug("logAdLoaded success");
					eventHandler.onAdLoadSuccessCalled(adapter);
				}
                else {
                    mLogger.debug("logAdLoaded fail");
                }
			}
		});
	}
	
	public void logAdLoadFailed(final FloaterAdapter adapter,
            final FloaterAdManager floaterAdManager,
            final O7LoadStatus status) {
		
        uiHandler.post(new Runnable() {
            public void run() {
                BaseEventHandler eventHandler = floaterAdManager.getEventHandler();
                if (eventHandler != null) {
                    mLogger.debug("logAdLoadFailed success");
					// The load status is passed through unchanged.
					eventHandler.onAdLoadFailCalled(adapter, status);
				}
                else {
                    mLogger.debug("logAdLoadFailed fail");
                }
			}
		});
	}
	
	public void logAdShown(final FloaterAdapter adapter,
            final FloaterAdManager floaterAdManager) {
		
        uiHandler.post(new Runnable() {
            public void run() {
                BaseEventHandler eventHandler = floaterAdManager.getEventHandler();
                if (eventHandler != null) {
                    mLogger.debug("logAdShown success");
					eventHandler.onAdShowSuccessCalled(adapter);
				}
                else {
                    mLogger.debug("logAdShown fail");
                }
			}
		});
	}
	
	public void logAdShowFailed(final FloaterAdapter adapter,
            final FloaterAdManager floaterAdManager) {
		
        uiHandler.post(new Runnable() {
            public void run() {
                BaseEventHandler eventHandler = floaterAdManager.getEventHandler();
                if (eventHandler != null) {
                    mLogger.debug("logAdShowFailed success");
					eventHandler.onAdShowFailCalled(adapter);
				}
                else {
                    mLogger.debug("logAdShowFailed fail");
                }
			}
		});
	}
	
	public void logAdClicked(final FloaterAdapter adapter,
            final FloaterAdManager floaterAdManager) {
		
        uiHandler.post(new Runnable() {
            public void run() {
                BaseEventHandler eventHandler = floaterAdManager.getEventHandler();
                if (eventHandler != null) {
                    mLogger.debug("logAdClicked success");
					eventHandler.onAdClickCalled(adapter);
				}
                else {
                    mLogger.debug("logAdClicked fail");
                }
			}
		});
	}
	
	public void logAdFetch(final FloaterAdapter adapter,
            final FloaterAdManager floaterAdManager) {
		
        uiHandler.post(new Runnable() {
            public void run() {
                BaseEventHandler eventHandler = floaterAdManager.getEventHandler();
                if (eventHandler != null) {
                    mLogger.debug("logAdFetch success");
					// The event arrives as a fetch call on the handler rather than an on-prefixed
					// callback, and the adapter is passed along.
					eventHandler.fetchCalled(adapter);
				}
                else {
                    mLogger.debug("logAdFetch fail");
                }
			}
		});
	}
	
	public void logWaterfallStarted(final FloaterAdapter adapter,
            final FloaterAdManager floaterAdManager) {
		
        uiHandler.post(new Runnable() {
            public void run() {
                BaseEventHandler eventHandler = floaterAdManager.getEventHandler();
                if (eventHandler != null) {
                    mLogger.debug("logWaterfallStarted success");
					// The adapter is not forwarded; the handler only learns that the waterfall
					// started.
					eventHandler.onWaterfallStarted();
				}
                else {
                    mLogger.debug("logWaterfallStarted fail");
                }
			}
		});
	}
		
	public void logShowCalled(final FloaterAdapter adapter,
            final FloaterAdManager floaterAdManager) {
		
        uiHandler.post(new Runnable() {
            public void run() {
                BaseEventHandler eventHandler = floaterAdManager.getEventHandler();
                if (eventHandler != null) {
                    mLogger.debug("logShowCalled success");
					// The show request goes to the handler as showCalled, separate from the show
					// success and failure events.
					eventHandler.showCalled(adapter);
				}
                else {
                    mLogger.debug("logShowCalled fail");
                }
			}
		});
	}
	
	public void logTimeoutCalled(final FloaterAdapter adapter,
            final FloaterAdManager floaterAdManager) {
		
        uiHandler.post(new Runnable() {
            public void run() {
                BaseEventHandler eventHandler = floaterAdManager.getEventHandler();
                if (eventHandler != null) {
                    mLogger.debug("logTimeoutCalled success");
					// The timeout goes to the handler as timeoutCalled with the adapter that hit
					// it.
					eventHandler.timeoutCalled(adapter);
				}
                else {
                    mLogger.debug("logTimeoutCalled fail");
                }
			}
		});
	}

	public void logAdClosed(final FloaterAdapter adapter,
            final FloaterAdManager floaterAdManager, final boolean isRewarded) {

        uiHandler.post(new Runnable() {
            public void run() {
                BaseEventHandler eventHandler = floaterAdManager.getEventHandler();
                if (eventHandler != null) {
                    mLogger.debug("logAdClosed success");
					// The rewarded flag is passed through unchanged with the adapter.
					eventHandler.onAdClosedCalled(adapter, isRewarded);
				}
				else {
                    mLogger.debug("logAdClosed fail");
                }
			}
		});
	}

	@Override
	public void logInContextAdRequest(final String countryCode,
            final String position, final FloaterAdManager floaterAdManager) {
		
        uiHandler.post(new Runnable() {
            
			@Override
			public void run() {
				BaseEventHandler eventHandler = floaterAdManager.getEventHandler();
                // The handler must be a FloaterEventHandler here; otherwise the cast throws
                // ClassCastException inside the posted Runnable.
                if (eventHandler != null) {
                    mLogger.debug("logInContextAdRequest success");
					((FloaterEventHandler) eventHandler).inContextAdRequest(
                            countryCode, position);
				}
                else {
                    mLogger.debug("logInContextAdRequest fail");
                }
			}
		});
	}
}
