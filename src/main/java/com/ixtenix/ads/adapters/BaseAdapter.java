/*
 * Ties an ad-network adapter's fetch and show lifecycle to the selector callback, the event
 * handler and the ad summary handler. fetch(activity, callback) raises an operation counter to 1,
 * and whichever of timeout, onAdLoadSuccess or onAdLoadFailed first brings it back to 0 gets
 * reported; later arrivals are logged and dropped. show stores an AdOpenCloseCallback, and the
 * show, click and close callbacks are posted to a UI handler and forwarded to it, then to the
 * event and summary handlers when they are set. Grid parameters are created lazily by the
 * subclass, can be replaced from JSON, and are checked by reflection for null public fields.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.barcode.FingerprintPayload;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7AdapterInfo;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.interfaces.O7ShowFailStatus;
import com.ixtenix.ads.interfaces.O7VideoCompleteCallback;
import com.ixtenix.ads.selectors.AdSelectorCallback;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base implementation of the {@link Adapter} interface. Adapters should derive
 * from this.
 */
public abstract class BaseAdapter<T extends BaseAdapter.GridParams> implements
		O7AdapterInfo, Adapter<T> {
	private static final String TAG = BaseAdapter.class.getSimpleName();

	/**
	 * Set by show on each call and read when each posted show, click, close or soft pause/resume
	 * runnable runs; until the first show it is null, and those callbacks are only logged.
	 */
	AdOpenCloseCallback mAdOpenCloseCallback;
	protected long mShowStartTime;

	private final Context mApplicationContext;
	private final String mGridName;
	private final O7AdType mAdType;
	private FingerprintPayload mPayload;
	private O7AdsLogger mLogger;
	private BaseEventHandler mEventHandler;
	private AdSelectorCallback mFetchCallback;
	/**
	 * Every load, show, click, close and soft pause/resume notification is posted here, so
	 * listeners run on this handler's thread rather than the network SDK's.
	 */
	private Handler mUiHandler = HandlerFactory.createUiHandler();
	private GridParams mGridParams;
	private boolean mIsSetupDone;

	private String mAdProviderBEIdentifier;
	private long mLoadStartTime;
	private boolean mIBAMode;
	private AgeGateInfo mAgeGateInfo;
	private boolean mIsTestMode;
	private boolean mIsDebugMode;
	private int mShownCount;
	private Integer mTimeoutSeconds;
	private int mGridIndex;

	public BaseAdapter(Context context, String gridName, O7AdType adType) {
		// Keeps the application context rather than the passed one, so holding this adapter does
		// not keep an activity alive.
		mApplicationContext = context.getApplicationContext();
		this.mGridName = gridName;
		this.mAdType = adType;
		this.mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);
	}

	@Override
	public O7AdsLogger getLogger() {
		return mLogger;
	}

	public void setLoggerName(String loggername) {
		mLogger = O7AdsLoggerFactory.getO7AdsLogger(loggername);
	}

	public void setup(Activity activity) {
	}

	public void setEventHandler(BaseEventHandler eventHandler) {
		mEventHandler = eventHandler;
	}

	public void setUiHandler(Handler uiHandler) {
		mUiHandler = uiHandler;
	}

	@Override
	public String getName() {
		return mGridName;
	}

	public void fetch(Activity activity, final AdSelectorCallback fetchCallback) {
		// Reset before the guard check, so even a rejected fetch lets one more banner show
		// through.
		mShownCount = 0;
		// Only a move from 0 to 1 starts a load; a second fetch before the first resolves gives 2
		// and is rejected.
		if (mOperationCountGuard.incrementAndGet() == 1) {
			mFetchCallback = fetchCallback;
			timeoutCalled = false;
			mLoadStartTime = System.currentTimeMillis();
			// Runs the subclass load after the callback and start time are stored, because the
			// result callbacks it triggers read both.
			fetch(activity);
			if (mEventHandler != null) {
				mEventHandler.fetchCalled(this);
			} else {
				getLogger().error("Event handler is null");
			}

			if (mAdSummaryEventHandler != null) {
				mAdSummaryEventHandler.onRequest(getAdType(), getName());
			}
		} else {
			mLogger.error(TAG,
					"Wrong method operation call order. Doing nothing. Operation call count is: "
							+ mOperationCountGuard.get());
		}
	}

	public abstract void fetch(Activity activity);

	/**
	 * Reports the skip only; the operation counter is untouched, so no timeout or load callback is
	 * expected afterwards.
	 */
	public void skipFetch(AdapterSkipReason reason) {
		if (mEventHandler != null) {
			mEventHandler.onSkipped(this, reason);
			mLogger.debug(TAG, String.format(
					"Skipping ad provider: '%s' for reason: '%s' / '%s'",
					getName(), reason.name(), reason.toString()));
		} else {
			getLogger().error("Event handler is null");
		}
	}

	public void show(Activity activity, AdOpenCloseCallback callback) {
		// A banner is shown only once per fetch, later calls do nothing
		if (getAdType() == O7AdType.BANNER && mShownCount++ != 0) {
			return;
		}

		mShowStartTime = System.currentTimeMillis();

		// Stored before the subclass show so that callbacks it triggers find a listener when their
		// posted runnables run.
		mAdOpenCloseCallback = callback;
		show(activity);

		if (mEventHandler != null) {
			mEventHandler.showCalled(this);
		}
	}

	public abstract void show(Activity activity);

	/**
	 * Hides the ad. Does nothing by default.
	 */
	public void hide() {
		// empty
	}

	public void timeout() {
		// Only the first result wins: after fetch sets 1, timeout makes 0 and reports; a late
		// onAdLoadSuccess then makes -1 and is dropped, and the next fetch only reaches 0 and is
		// rejected until resetOperationCount is called.
		if (mOperationCountGuard.decrementAndGet() == 0) {
			timeoutCalled = true;
			if (mEventHandler != null) {
				mEventHandler.timeoutCalled(this);
			}
		} else {
			mLogger.error(TAG,
					"Wrong method operation call order. Doing nothing. Operation call count is: "
							+ mOperationCountGuard.get());
		}
	}

	private boolean timeoutCalled;
	/**
	 * Counts pending operations: +1 per fetch, -1 per timeout or load result; 0 means idle, 1
	 * means one load is waiting for its result.
	 */
	private final AtomicInteger mOperationCountGuard = new AtomicInteger();
	private AdNetworkName networkName = AdNetworkName.NONE;
	/**
	 * -1 until setAdProviderAgeLimit is called.
	 */
	private int adProviderAgeLimit = -1;
	private int mFingerprint = 999;
	private AdSummaryEventHandler mAdSummaryEventHandler;
	private O7ShowFailStatus mShowStatus;

	public boolean isTimeoutCalled() {
		return timeoutCalled;
	}

	@Override
	public String getAdProviderBEIdentifier() {
		return mAdProviderBEIdentifier;
	}

	/**
	 * @param adProviderBEIdentifier
	 *            the adProviderBEIdentifier to set
	 */
	public void setAdProviderBEIdentifier(String adProviderBEIdentifier) {
		mAdProviderBEIdentifier = adProviderBEIdentifier;
	}

	/**
	 * Measured from the last accepted fetch; before any fetch the start time is 0, so this returns
	 * the whole epoch time.
	 */
	public long getLoadTimeMs() {
		return System.currentTimeMillis() - mLoadStartTime;
	}

	/**
	 * Measured from the last show that got past the banner check, so repeated banner calls do not
	 * reset it.
	 */
	public long getShowTimeMs() {
		return System.currentTimeMillis() - mShowStartTime;
	}

	public boolean isSetupDone() {
		return mIsSetupDone;
	}

	public void markSetupDone() {
		this.mIsSetupDone = true;
	}

	/**
	 * Get position in the grid
	 * 
	 * @return grid position
	 */
	public int getGridIndex() {
		return mGridIndex;
	}

	/**
	 * Set position in the grid.
	 * 
	 * @param gridIndex
	 *            the grid position
	 */
	public void setGridIndex(int gridIndex) {
		this.mGridIndex = gridIndex;
	}

	public void onPause(Activity activity) {
		// do nothing
	}

	public void onResume(Activity activity) {
		// do nothing
	}

	/**
	 * Gets application level context that lives longer then current activity
	 * 
	 * @return that context
	 */
	@Override
	public Context getApplicationContext() {
		return mApplicationContext;
	}

	/**
	 * Gets ad type that this adapter is selected for
	 * 
	 * @return ad type
	 */
	public O7AdType getAdType() {
		return mAdType;
	}

	public void setTimeoutOverride(int seconds) {
		mTimeoutSeconds = seconds;
	}

	@Override
	public String toString() {
		return "BaseAdapter{" + "name='" + mGridName + '\'' + ", adType="
				+ mAdType + '}';
	}

	public void softPause() {
		final BaseAdapter adapter = this;
		// The callback is read inside the runnable, so the one current when it runs is used, not
		// the one current at posting.
		mUiHandler.post(new Runnable() {

			@Override
			public void run() {
				mLogger.warning(getName()
						+ " softPause called, mAdopenCloseCallback is null = "
						+ (mAdOpenCloseCallback == null));
				if (mAdOpenCloseCallback != null) {
					mAdOpenCloseCallback.softPause(new O7AdInfo(adapter
							.getAdType(), adapter));

				}
			}
		});
	}

	public void softResume() {
		final BaseAdapter adapter = this;
		mUiHandler.post(new Runnable() {

			@Override
			public void run() {
				mLogger.warning(getName()
						+ " softResume called, mAdopenCloseCallback is null = "
						+ (mAdOpenCloseCallback == null));
				if (mAdOpenCloseCallback != null) {
					mAdOpenCloseCallback.softResume(new O7AdInfo(adapter
							.getAdType(), adapter));
				}
			}
		});
	}

	public void onAdLoadSuccess() {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {

				// Counter checks and listener calls happen on the handler's thread, so they are
				// ordered with the other posted callbacks; only a result taking the counter from 1
				// to 0 reaches the selector.
				if (mOperationCountGuard.decrementAndGet() == 0) {
					mLogger.debug(getName() + " Load success");
					mFetchCallback.adLoadSuccess(getName());
					if (mEventHandler != null) {
						mEventHandler.onAdLoadSuccessCalled(BaseAdapter.this);
					}

					// Only a successful load is sent to the summary handler; onAdLoadFailed
					// reports to the selector and event handler only.
					if (mAdSummaryEventHandler != null) {
						mAdSummaryEventHandler.onLoad(getAdType(), getName());
					}
				} else {
					mLogger.warning(
							getName()
									+ " Got callback after timeout has been reached. Doing nothing. Operation call count is: "
									+ mOperationCountGuard.get());
				}
			}
		});
	}

	public void onAdLoadFailed(final O7LoadStatus failReason) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Same guard as onAdLoadSuccess: after a timeout has taken the counter to 0, this
				// decrement gives -1 and only logs.
				if (mOperationCountGuard.decrementAndGet() == 0) {
					mLogger.warning(getName() + " Load failed");
					mFetchCallback.adLoadFailed(getName());
					if (mEventHandler != null) {
						mEventHandler.onAdLoadFailCalled(BaseAdapter.this,
								failReason);
					}
				} else {
					mLogger.warning(
							getName()
									+ " Got callback after timeout has been reached. Doing nothing. Operation call count is: "
									+ mOperationCountGuard.get());
				}

			}
		});
	}

	public void onAdShowSuccess() {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Show-phase callbacks are not governed by the operation counter; they only
				// require that show has stored a listener.
				if (mAdOpenCloseCallback != null) {
					mAdOpenCloseCallback.onAdShown(BaseAdapter.this);
					if (mEventHandler != null) {
						mEventHandler.onAdShowSuccessCalled(BaseAdapter.this);
					}

					if (mAdSummaryEventHandler != null) {
						mAdSummaryEventHandler.onImpression(getAdType(),
								getName());
					}
				} else {
					mLogger.warning(
							getName()
									+ " Got callback from ad provider but no listener is registered. Doing nothing");
				}
			}
		});
	}

	public void onAdShowFail() {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mAdOpenCloseCallback != null) {
					mAdOpenCloseCallback.onAdShownFail(getAdType());
					if (mEventHandler != null) {
						mEventHandler.onAdShowFailCalled(BaseAdapter.this);
					}
				} else {
					mLogger.warning(
							getName()
									+ " Got callback from ad provider but no listener is registered. Doing nothing");
				}
			}
		});
	}

	public void onAdClicked() {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mAdOpenCloseCallback != null) {
					mAdOpenCloseCallback.onAdClicked(BaseAdapter.this);
					if (mEventHandler != null) {
						mEventHandler.onAdClickCalled(BaseAdapter.this);
					}

					if (mAdSummaryEventHandler != null) {
						mAdSummaryEventHandler.onClick(getAdType(), getName());
					}
				} else {
					mLogger.warning(
							getName()
									+ " Got callback from ad provider but no listener is registered. Doing nothing");
				}
			}
		});
	}

	/**
	 * Enables behavior for ad networks that follows IBA directives.
	 * 
	 * @param network
	 *            the ad network name to use for this adapter
	 */
	public BaseAdapter enableIBAMode(AdNetworkName network) {
		// Also suffixes the logger tag and sets the network name; returns this so calls can be
		// chained.
		mIBAMode = true;
		this.mLogger.setTagSuffix("-13plus");
		setNetworkName(network);
		return this;
	}

	@Override
	public boolean isIBAMode() {
		return mIBAMode;
	}

	public void setAgeGateInfo(AgeGateInfo infoString) {
		mAgeGateInfo = infoString;
	}

	@Override
	public AgeGateInfo getAgeGateInfo() {
		return mAgeGateInfo;
	}

	public void setTestMode(boolean testMode) {
		mIsTestMode = testMode;
	}

	@Override
	public boolean isTestMode() {
		return mIsTestMode;
	}

	public void setDebugMode(boolean isDebugMode) {
		this.mIsDebugMode = isDebugMode;
	}

	@Override
	public boolean isDebugMode() {
		return mIsDebugMode;
	}

	public void onAdClosed(final boolean hasReward) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mAdOpenCloseCallback != null) {
					mAdOpenCloseCallback.onAdClosed(BaseAdapter.this, hasReward);
					if (mEventHandler != null) {
						mEventHandler
								.onAdClosedCalled(BaseAdapter.this, hasReward);
					}

					// The summary reward and the global video-complete callback fire only when the
					// closed ad granted a reward.
					if (hasReward) {
						if (mAdSummaryEventHandler != null) {
							mAdSummaryEventHandler.onReward(getAdType(), getName());
						}

						if (O7VideoCompleteCallback.getVideoCompleteCallback() != null) {
							O7VideoCompleteCallback.getVideoCompleteCallback()
									.onVideoCompleted(BaseAdapter.this);
						}
					}
				} else {
					mLogger.warning(
							getName()
									+ " Got callback from ad provider but no listener is registered. Doing nothing");
				}
			}
		});
	}

	/**
	 * Get fingerprint for this provider
	 * 
	 * @return the fingerprint
	 */
	public int getFingerPrint() {
		return mFingerprint;
	}

	/**
	 * Set fingerprint for this provider
	 * 
	 * @param value
	 *            the fingerprint to set
	 */
	public BaseAdapter setFingerPrint(int value) {
		this.mFingerprint = value;
		return this;
	}

	public FingerprintPayload getPayload() {
		return mPayload;
	}

	// Helper methods
	/**
	 * Creates a new fingerprint payload
	 */
	public void setTimestampAndPayload() {
		this.mPayload = new FingerprintPayload();
	}

	/**
	 * Clears payload and timestamp
	 */
	public void clearTimestampAndPayload() {
		mPayload = null;
	}

	/**
	 * A null or empty string clears the params, so the next getGridParams builds fresh defaults;
	 * on a parse error the previous params are kept.
	 */
	public void setGridParams(String gridParamsJSON) {
		try {

			if (gridParamsJSON != null && !gridParamsJSON.equals("")) {
				// getGridParams is called only to learn the concrete class to parse into, which
				// creates a default object first if none exists.
				this.mGridParams = Util.JSONStringToObj(gridParamsJSON,
						getGridParams().getClass());

			} else {
				this.mGridParams = null;
			}

			mLogger.debug("Setting dynamic grid params for "
					+ this.toString()
					+ " "
					+ this.mGridParams);

		} catch (IOException e) {
			mLogger.error(TAG,
					"Error in setting dynamic grid params for "
							+ this.toString()
							+ " "
							+ gridParamsJSON, e);
		}

	}

	/**
	 * Lazily builds defaults through newGridParams; the cast holds because mGridParams is set only
	 * by newGridParams or by JSON parsing into that same class.
	 */
	public T getGridParams() {
		if (mGridParams == null) {
			this.mGridParams = newGridParams();
		}

		@SuppressWarnings("unchecked")
		T castedGridParams = (T) mGridParams;
		return castedGridParams;
	}

	public void resetOperationCount() {
		// Must run off the UI thread; the counter is set to 0 without touching pending runnables
		// already posted to the UI handler.
		Util.ensureNotUiThread();
		mOperationCountGuard.set(0);
	}

	/**
	 * @return the networkName
	 */
	@Override
	public AdNetworkName getNetworkName() {
		return networkName;
	}

	/**
	 * @param network
	 *            the networkName to set
	 */
	public BaseAdapter setNetworkName(AdNetworkName network) {
		this.networkName = network;
		return this;
	}

	/**
	 * Sets the adProviderAge limit.
	 */
	public void setAdProviderAgeLimit(int adProviderAgeLimit) {
		this.adProviderAgeLimit = adProviderAgeLimit;
	}

	/**
	 * Returns the adProvider age limit. Default value is -1.
	 */
	public int getAdProviderAgeLimit() {
		return adProviderAgeLimit;
	}

	/**
	 * Any failure to read the field also counts as null, so an unreadable field fails the check.
	 */
	private boolean isGridParamsNull(GridParams params, Field field) {
		try {

			if (field.get(params) != null) {
				return false;
			}

			return true;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * getFields returns only public fields, inherited ones included; the first null one is logged
	 * and ends the check with false, and an all-set object returns true.
	 */
	public boolean checkGridParams() {
		T params = getGridParams();
		if (params != null) {
			Field[] fields = params.getClass().getFields();

			for (Field field : fields) {
				if (isGridParamsNull(params, field)) {

					getLogger().error(
							"Grid parameter with the name '" + field.getName()
									+ "' for provider "
									+ getName()
									+ " is null. Please check BE configuration!");

					return false;
				}
			}
		}

		return true;
	}

	public static abstract class GridParams implements NonObfuscatable {

		@Override
		public String toString() {
			// The params appear between the braces, empty unless a subclass overrides getParams,
			// and the hash code tells instances apart.
			return getClass().getName() + "{" + getParams() + "}@" + hashCode();
		}

		protected String getParams() {
			return "";
		}
	}

	/**
	 * This method has to be overridden by each Adapter to return a new
	 * {@link GridParams} object of the subclass type used by that adapter.
	 *
	 * @return a new Adapter params object which extends {@link GridParams}.
	 */
	protected abstract T newGridParams();

	public O7ShowFailStatus getShowStatus() {
		// Returns OTHER until setShowFailStatus stores a value, or after it is given null.
		return mShowStatus == null ? O7ShowFailStatus.OTHER : mShowStatus;
	}

	public void setShowFailStatus(O7ShowFailStatus showStatus) {
		mShowStatus = showStatus;
	}

	public void setAdSummaryEventHandler(AdSummaryEventHandler adSummaryEventHandler) {
		mAdSummaryEventHandler = adSummaryEventHandler;
	}

}
