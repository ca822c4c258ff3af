/*
 * Loads and shows full-page server-to-server ads. fetch starts a worker thread that asks the
 * template provider, on its own handler, for a template, then waits on dLock/dCond up to
 * config.adLoadTimeout seconds for provideTemplateContent to signal, and runs the template through
 * a JavaScript bridge. The bridge calls back setAdResponseAndType with a VAST or MRAID response,
 * which builds the matching presenter and reports load success or failure to the base adapter.
 * show hands the presenter the activity; VAST presenters come from a queue fed by storePresenter,
 * and showEndCard can layer an MRAID end card over a VAST ad. pLock serializes response handling,
 * showing and end-card setup, and two flags reset on each fetch limit failure reports to one of
 * each kind per fetch.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.barcode.FingerprintPayload;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.s2s.O7S2SAdType;
import com.ixtenix.ads.s2s.S2SAdapterEventCallback;
import com.ixtenix.ads.s2s.javascript.S2SBaseJSBridgeImpl;
import com.ixtenix.ads.s2s.javascript.S2SFullpageJSBridgeImpl;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SFullpageAdapterJSInfoProvider;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SFullpageJSBridge;
import com.ixtenix.ads.s2s.presenters.MRAIDPresenterImpl;
import com.ixtenix.ads.s2s.presenters.VASTPresenterImpl;
import com.ixtenix.ads.s2s.presenters.interfaces.BasePresenter;
import com.ixtenix.ads.s2s.presenters.interfaces.MRAIDPresenter;
import com.ixtenix.ads.s2s.presenters.interfaces.SoftActionListener;
import com.ixtenix.ads.s2s.presenters.interfaces.VASTPresenter;
import com.ixtenix.ads.s2s.presenters.interfaces.VASTPresenterCallback;
import com.ixtenix.ads.s2s.presenters.vast.O7VASTAdActivity;
import com.ixtenix.ads.s2s.presenters.vast.interfaces.VASTCommunication;
import com.ixtenix.ads.s2s.utils.DeviceSizeProvider;
import com.ixtenix.ads.s2s.utils.S2STemplateProviderCallback;
import com.ixtenix.ads.s2s.utils.S2STemplateProviderImpl;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.S2SUtil;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class S2SFullpageAdapter extends FullpageAdapter<S2SFullpageAdapter.GridParams> implements S2SFullpageAdapterJSInfoProvider, VASTPresenterCallback, S2STemplateProviderCallback, S2SAdapterEventCallback, SoftActionListener {

	/**
	 * Raw params string from setGridParams, returned unchanged as both the placement id and the
	 * params.
	 */
	private String gridParams;

	private S2SFullpageJSBridge javascriptBridge;
	private BasePresenter basePresenter;
	private O7S2SAdType s2SAdType;

	private Handler templateProviderHandler;
	private S2STemplateProviderImpl templateProvider;
	private String templateName;
	private String templateContent;

	private BaseConfig config;

	private String gridName;

	private boolean isRewarded;

	/**
	 * Hand-off between the fetch worker waiting for the template and provideTemplateContent
	 * signalling its arrival; templateContent is written while this lock is held.
	 */
	Lock dLock = new ReentrantLock();
	Condition dCond = dLock.newCondition();

	/**
	 * Guards presenter creation in setAdResponseAndType, show and end-card setup, so a show cannot
	 * run while a response is replacing basePresenter.
	 */
	Lock pLock = new ReentrantLock();

	/**
	 * Passed to VASTPresenterImpl, and in adClosed decides whether closing an end card only closes
	 * the video screen or reports the whole ad as closed.
	 */
	private boolean closeUponCompletion;

	private String clickUrl;

	/**
	 * Weak so the adapter does not keep the fetching activity alive; a cleared reference makes the
	 * response handlers report a load failure.
	 */
	private WeakReference<Activity> activityWeakReference;

	private Handler uiHandler;

	/**
	 * Cleared by fetch, so each fetch reports at most one show failure and one load failure.
	 */
	private boolean adShowFailedCalled = false;
	private boolean adLoadFailedCalled = false;

	private DeviceSizeProvider deviceSizeProvider;


	/**
	 * Set true by a VAST response and false by an MRAID one; show and adShowFailed branch on it.
	 */
	boolean isVast = false;
	/**
	 * FIFO of VAST presenters filled by storePresenter and drained by show; every access
	 * synchronizes on the queue itself.
	 */
	private Queue<VASTPresenter> vastPresenter = new LinkedList<>();

	private int closeButtonDelayedSeconds;

	/**
	 * True while an end card from showEndCard is active; switches the click trackers in adClicked
	 * and the close handling in adClosed.
	 */
	boolean isEndCard = false;
	MRAIDPresenter endCardPresenterInterface;

	public S2SFullpageAdapter(final Context appContext, final String provider, final O7AdType adType, final Handler uiHandler, String templateName, final BaseConfig config, DeviceSizeProvider deviceSizeProvider) {
		super(appContext, provider, adType);

		getLogger().debug("provider = "+provider+"  adType = "+adType.toString());

		// The template provider gets this adapter as its callback, so its result arrives in
		// provideTemplateContent.
		this.templateProvider = new S2STemplateProviderImpl(this, config, adType);
		this.templateProviderHandler = HandlerFactory.createHandler(provider + "_templateProvider_handler");
		this.uiHandler = uiHandler;
		this.config = config;
		this.gridName = provider;
		// Only the REWARDED type counts as rewarded; this picks the rewarded presenter types and
		// is passed to onAdClosed.
		this.isRewarded = adType == O7AdType.REWARDED;
		this.templateName = templateName;
		this.deviceSizeProvider = deviceSizeProvider;
	}

	@Override
	protected S2SFullpageAdapter.GridParams newGridParams() {
		return new S2SFullpageAdapter.GridParams();
	}

	@Override
	public void setup(Activity context) {
		super.setup(context);
	}

	@Override
	public void fetch(final Activity context) {
		getLogger().debug("fetch()");
		// State is reset first: failure flags left over from a previous fetch would otherwise
		// silence this fetch's reports, and clearing the payload makes getFingerprintPayload build
		// a new one.
		activityWeakReference = new WeakReference<>(context);
		adShowFailedCalled = false;
		adLoadFailedCalled = false;
		clearTimestampAndPayload();

		// The wait runs on a new thread, so fetch returns at once and the caller is never blocked
		// for the timeout.
		new Thread() {

			@Override
			public void run() {

				// dLock is taken before the request is posted, so provideTemplateContent, which
				// needs the same lock, cannot signal until await has released it; without this an
				// early signal would be lost and the load would time out.
				dLock.lock();
				try {

					templateProviderHandler.post(new Runnable() {

						@Override
						public void run() {
							getLogger().debug("provide template");
							templateProvider.getTemplateContent(templateName, context.getApplicationContext(), S2SFullpageAdapter.this, S2SFullpageAdapter.this.isDebugMode());
						}
					});

					// adLoadTimeout is in seconds, so 10 waits 10000 ms; a false return means no
					// signal arrived within that time.
					if (!dCond.await(config.adLoadTimeout * 1000, TimeUnit.MILLISECONDS)) {
						adLoadFailed("Template download error", O7LoadStatus.TIMEOUT);
					} else {
						if (templateContent == null) {
							adLoadFailed("Template content null", O7LoadStatus.OTHER);
						} else {
							// The bridge receives this adapter both as info provider and as event
							// callback, and reports its results through this adapter's callback
							// methods.
							javascriptBridge = new S2SFullpageJSBridgeImpl(S2SFullpageAdapter.this, S2SFullpageAdapter.this, uiHandler, config, context.getApplicationContext(), deviceSizeProvider, isRewarded);
							javascriptBridge.execJS(context.getApplicationContext(), templateContent);
						}

					}
				} catch (Exception e) {
					adLoadFailed("Template load error", O7LoadStatus.OTHER);
				} finally {
					dLock.unlock();
				}

			}
		}.start();
	}

	@Override
	public void show(Activity context) {
		getLogger().debug("show()");

		pLock.lock();
		try {
			// For VAST each show takes the next queued presenter and makes it basePresenter; MRAID
			// reuses the presenter built when the response arrived.
			if (isVast) {
				VASTPresenter presenter = fetchPresenter();

				if (presenter == null) {
					adShowFailed("No VASTPresenters in queue");
				}
				basePresenter = presenter;
			}

			// Only the VAST path reports adShown here; for MRAID, adShown is left to the callback.
			if (basePresenter != null && basePresenter.showAd(context)) {
				if (isVast)
					adShown();
			} else
				adShowFailed("Failed to show ad");

		} catch (Exception e) {
			// Exceptions are only printed; pLock is still released in finally.
			e.printStackTrace();
		} finally {
			pLock.unlock();
		}

	}

	@Override
	public void adShowFailed(String error) {
		getLogger().debug("adShowFailed = " + error + " adShowFailedCalled = " + adShowFailedCalled);
		if (!adShowFailedCalled) {
			// When a video presenter is in use, its communication interface is closed before the
			// failure is reported.
			if (isEndCard || isVast) {
				VASTCommunication vastCommunication = ((VASTPresenter) basePresenter).getVASTCommunicationInterface();
				if (vastCommunication != null)
					vastCommunication.close();
			}
			// The flag is set before the callback, so repeated failures within one fetch reach the
			// base adapter only once.
			adShowFailedCalled = true;
			super.onAdShowFail();
		}
	}

	@Override
	public void adShown() {
		getLogger().debug("adShowSuccess");
		getLogger().debug("adShown -> adType = " + getAdType().getFingerprintType());
		// While an end card is showing, the video screen under it is blanked.
		if (isEndCard) {
			VASTCommunication vastCommunication = ((VASTPresenter) basePresenter).getVASTCommunicationInterface();
			if (vastCommunication != null)
				vastCommunication.makeBlank();
		}
		super.onAdShowSuccess();
	}

	@Override
	public void adLoadFailed(String error, O7LoadStatus adLoadStatus) {
		getLogger().debug("adLoadFailed = " + error + " adLoadFailedCalled = " + adLoadFailedCalled);
		// Same once-per-fetch rule as adShowFailed; an existing presenter is told to fail before
		// the base adapter hears of it.
		if (!adLoadFailedCalled) {
			adLoadFailedCalled = true;
			if (basePresenter != null)
				basePresenter.fail();
			super.onAdLoadFailed(adLoadStatus);
		}
	}

	@Override
	public void adLoaded() {
		getLogger().debug("adLoaded");
		super.onAdLoadSuccess();
	}

	@Override
	public void adClosed(boolean cancelled) {
		getLogger().debug("adClosed");
		// With an end card up and closeUponCompletion false, closing only shuts the video screen
		// and reports nothing; otherwise the close is reported with the reward flag unless
		// cancelled. isEndCard is cleared on both paths.
		if (isEndCard && !closeUponCompletion) {
			VASTCommunication vastCommunication = ((VASTPresenter) basePresenter).getVASTCommunicationInterface();
			if (vastCommunication != null)
				vastCommunication.close();
			isEndCard = false;
		} else {
			isEndCard = false;
			if (!cancelled)
				super.onAdClosed(isRewarded);
		}
	}

	@Override
	public void adClicked() {
		getLogger().debug("adClicked");
		super.onAdClicked();
		// The end card's trackers are fired while one is showing, otherwise the main creative's,
		// using the bridge's user agent.
		S2SUtil.fireClickTrackers(isEndCard ? javascriptBridge.getEndcardClickTrackers() : javascriptBridge.getClickTrackers(), javascriptBridge.getUserAgent(), config);
	}

	@Override
	public void setJSFingerPrint(final int fingerPrint) {
		setFingerPrint(fingerPrint);
	}

	@Override
	public FingerprintPayload getFingerprintPayload() {

		// Built lazily: after fetch clears it, the first request stamps a new timestamp and
		// payload, and later calls in the same fetch reuse it.
		FingerprintPayload payload = getPayload();
		if (payload == null) {
			setTimestampAndPayload();
			payload = getPayload();
		}

		return payload;
	}

	@Override
	public void setAdResponseAndType(final S2SBaseJSBridgeImpl.S2SResponseType responseType, final String adResponse) {

		pLock.lock();
		try {
			// A response that arrives after the base adapter's timeout becomes a TIMEOUT failure
			// instead of building a presenter.
			if (isTimeoutCalled()) {
				adLoadFailed("timeout called", O7LoadStatus.TIMEOUT);
			} else {
				switch (responseType) {
					case VAST: {

						getLogger().debug("VAST type");
						isVast = true;
						// Rewarded VAST maps to VIDEO_REWARDED and non-rewarded VAST to
						// VIDEO_INTERSTITIAL.
						s2SAdType = isRewarded ? O7S2SAdType.VIDEO_REWARDED : O7S2SAdType.VIDEO_INTERSTITIAL;
						// closeUponCompletion and clickUrl are captured here, so they must be set
						// before the response arrives.
						basePresenter = new VASTPresenterImpl(adResponse, this, javascriptBridge, isRewarded, config, closeUponCompletion, getFingerprintPayload(), getFingerPrint(), clickUrl);

						// A collected activity counts as a load failure, just like loadAd
						// returning false.
						Activity activity = activityWeakReference.get();
						if (activity != null && basePresenter.loadAd(activity)) {
							adLoaded();
						} else {
							adLoadFailed("VAST load failed", O7LoadStatus.OTHER);
						}
						break;
					}
					case MRAID: {
						getLogger().debug("MRAID type");
						isVast = false;
						s2SAdType = isRewarded ? O7S2SAdType.INTERSTITIAL_REWARDED : O7S2SAdType.INTERSTITIAL;
						// The MRAID presenter gets isEndCard false, the close-button delay set
						// through the bridge, and this adapter as soft-action listener.
						basePresenter = new MRAIDPresenterImpl(adResponse, uiHandler, javascriptBridge, this, config, deviceSizeProvider, s2SAdType, isDebugMode(), isRewarded, getFingerprintPayload(), getFingerPrint(), false, closeButtonDelayedSeconds, this);
						Activity activity = activityWeakReference.get();
						if (activity != null && basePresenter.loadAd(activity)) {
							adLoaded();
						} else {
							adLoadFailed("MRAID load failed", O7LoadStatus.OTHER);
						}
						break;
					}
					default:
						// Any other response type fails the load.
						adLoadFailed("responseType not supported or null", O7LoadStatus.OTHER);
						break;
				}
			}
		} catch (Exception e) {
		} finally {
			pLock.unlock();
		}
	}

	@Override
	public boolean isTestMode() {
		return super.isTestMode();
	}

	@Override
	public void provideTemplateContent(String templateContent) {

		// Taking dLock means the signal reaches the fetch thread only once it is waiting; a null
		// template is still signalled and turned into a load failure there.
		dLock.lock();

		try {
			this.templateContent = templateContent;
			dCond.signal();
		} catch (Exception e) {
		} finally {
			dLock.unlock();
		}
	}

	@Override
	public void storePresenter(VASTPresenter clip) {
		// offer appends at the tail and show polls from the head, so presenters are shown in
		// arrival order.
		synchronized (vastPresenter) {
			vastPresenter.offer(clip);
			getLogger().debug("+ vastPresenter = " + vastPresenter);
		}
	}

	@Override
	public VASTPresenter fetchPresenter() {
		synchronized (vastPresenter) {
			VASTPresenter clip = vastPresenter.poll();
			getLogger().debug("- vastPresenter = " + vastPresenter);
			return clip;
		}
	}

	/**
	 * Checks without removing, unlike fetchPresenter.
	 */
	public boolean havePresenter() {
		synchronized (vastPresenter) {
			getLogger().debug("? vastPresenter = " + vastPresenter);
			return !vastPresenter.isEmpty();
		}
	}

	public void cleanUp() {
		getLogger().debug("cleanUp for " + gridName);
		// Drains the whole queue, calling cleanUp on each presenter, and leaves it empty.
		synchronized (vastPresenter) {

			VASTPresenter clip;
			while ((clip = vastPresenter.poll()) != null) {

				getLogger().debug("cleaning, clip = " + clip);
				clip.cleanUp();
			}
		}

	}
	@Override
	public void setCloseUponCompletion(boolean closeUponCompletion) {
		this.closeUponCompletion = closeUponCompletion;
	}

	@Override
	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	@Override
	public void setCloseButtonDelayedSeconds(int closeButtonDelaySeconds) {
		closeButtonDelayedSeconds = closeButtonDelaySeconds;
	}

	@Override
	public Activity getWeakReferenceActivity() {
		return activityWeakReference.get();
	}

	@Override
	public void showEndCard(final String content){

		// The end card is built on the UI thread and placed in the activity that already hosts the
		// video.
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				pLock.lock();
				try {
					getLogger().debug("Endcard MRAID type");
					isEndCard = true;
					// The end-card presenter is built non-rewarded, with isEndCard true and no
					// soft-action listener.
					endCardPresenterInterface = new MRAIDPresenterImpl(content, uiHandler, javascriptBridge, S2SFullpageAdapter.this, config, deviceSizeProvider, s2SAdType, isDebugMode(), false, getFingerprintPayload(), getFingerPrint(), isEndCard, closeButtonDelayedSeconds, null);

					Activity activity = null;

					// If the video's communication interface or its context is missing, or loading
					// or showing fails, adClosed(false) runs and either closes the video screen or
					// reports the close, depending on closeUponCompletion.
					VASTCommunication vastCommunication = ((VASTPresenter) basePresenter).getVASTCommunicationInterface();
					if(vastCommunication != null)
						activity = (O7VASTAdActivity) vastCommunication.getContext();

					if (activity != null && endCardPresenterInterface.loadAd(activity) && endCardPresenterInterface.showAd(activity))
						getLogger().debug("Endcard shown");
					else {
						getLogger().debug("Endcard LoadFailed");
						adClosed(false);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					pLock.unlock();
				}
			}
		});
	}

	@Override
	public void runEndCardDelayedClosingRoutine(){
		// Requires showEndCard to have run first; until then endCardPresenterInterface is null.
		endCardPresenterInterface.runDelayedEndCardClosingRoutine();
	}

	@Override
	public String getPlacementId() {
		// getPlacementId and getParams both return the same raw params string.
		getLogger().debug("getPlacementId = " + gridParams);
		return gridParams;
	}

	@Override
	public String getParams() {
		getLogger().debug("getParams = " + gridParams);
		return gridParams;
	}

	@Override
	public void setGridParams(String gridParams) {
		getLogger().debug("setParams = " + gridParams);
		this.gridParams = gridParams;
	}

	public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
	}
	}
