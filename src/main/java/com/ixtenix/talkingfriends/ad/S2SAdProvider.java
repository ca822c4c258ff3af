/*
 * Serves server-to-server banner ads. A JavaScript template run through S2SProtocol fetches the ad
 * and calls back into a JavascriptInterface with the ad's HTML, trackers, fingerprint and base
 * URL. The HTML is built into an MRAID web view on the UI thread and held as the pending view.
 * Meanwhile requestFreshAd blocks on adReceivedCond until a content-height poll or a failure
 * signals it, or until the refresh timeout passes. The stamps lastAdReceived and lastAdDelivered,
 * guarded by adReceivedLock, tell whether a new ad has arrived. Activation promotes the pending
 * view and fires impression trackers, going idle tears the active view down, and clicks fire click
 * trackers on background threads.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixtenix.ads.barcode.AdBarcodePainter;
import com.ixtenix.funnetworks.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import o7.org.nexage.sourcekit.mraid.MRAIDBrowser;
import o7.org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import o7.org.nexage.sourcekit.mraid.MRAIDView;
import o7.org.nexage.sourcekit.mraid.MRAIDViewListener;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDHtmlProcessor;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDLog;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import o7.org.nexage.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class S2SAdProvider extends AdProviderBase implements MRAIDViewListener, MRAIDNativeFeatureListener, S2SProtocol.JSCallback {
	private static final String TAG = S2SAdProvider.class.getName();
	/**
	 * Read by the native feature provider's openBrowser: true opens URLs in the MRAID built-in
	 * browser with barcode data, and false hands them to the system through an ACTION_VIEW intent.
	 */
	static boolean useBuiltInBrowser = true;
	/**
	 * setDownloadManagerDisabled keeps this flag in step with MRAIDBrowser.useDownloadManager,
	 * which always holds the inverse.
	 */
	static boolean disableDownloadManager = false;

	/**
	 * MRAID view that carries the trackers of the ad it shows. It sets MRAID logging to verbose in
	 * debug mode and to error otherwise, and it delays its own destruction.
	 */
	private class O7MRAIDView extends MRAIDView {

		private String[] clickTrackers;
		private String[] impressionTrackers;
		
		public O7MRAIDView(Context context, String baseUrl, String html, String[] supportedNativeFeatures,
				MRAIDViewListener listener, MRAIDNativeFeatureListener nativeFeatureListener) {
			super(context, baseUrl, html, supportedNativeFeatures, listener, nativeFeatureListener, adManager.isInDebugMode());
			if (adManager.isInDebugMode())
				MRAIDLog.setLoggingLevel(MRAIDLog.LOG_LEVEL.verbose);
			else
				MRAIDLog.setLoggingLevel(MRAIDLog.LOG_LEVEL.error);
		}

		@Override
		public void destroy() {
			// Destruction runs 3000 ms later on the main looper, so a view removed by cleanUp
			// stays alive for three seconds before the underlying MRAIDView is destroyed.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { 
		         public void run() { 
		        	 Logger.debug("==800==", "Destroying MRAID WebView.");
		        	 O7MRAIDView.super.destroy();
		         } 
		    }, 3000);
		}
		
		protected Class<?> getRelevantClass() {
			return getClass().getSuperclass();
		}
		
		@Override
		protected void open(final String url) {
			// Copies this view's click trackers to the provider when the ad opens a URL. A later
			// adClicked therefore fires the trackers of the ad that was opened, not those of a
			// newer pending ad.
			S2SAdProvider.this.clickTrackers = this.clickTrackers;
			super.open(url);
		}
		
	}
	
	/**
	 * Its own monitor guards both fields. pendingView is an ad that is loaded but not yet shown,
	 * and activeView is the one on screen.
	 */
	private class CurrentViews {
		O7MRAIDView pendingView;
		O7MRAIDView activeView;
	}

	public static boolean useBuiltInBrowser() {
		return useBuiltInBrowser;
	}

	public static void setDownloadManagerDisabled(boolean disabled) {
		disableDownloadManager = disabled;
		MRAIDBrowser.useDownloadManager = !disabled;
	}

	private boolean enabled;
	private S2STemplate template;
	/**
	 * Guards lastAdReceived and lastAdDelivered. adReceivedCond wakes requestFreshAd when an ad
	 * loads or when loading fails.
	 */
	private ReentrantLock adReceivedLock = new ReentrantLock();
	private Condition adReceivedCond = adReceivedLock.newCondition();
	/**
	 * Millisecond timestamps of the last ad handed out and of the last ad whose web view got
	 * content. They differ when an ad has arrived that was not delivered yet, and fail() sets both
	 * to -1.
	 */
	private long lastAdDelivered;
	private long lastAdReceived;
	private String baseUrl;
	private String[] clickTrackers;
	/**
	 * Set from JavaScript. A value of 0 means none was set, and getFingerPrint then falls back to
	 * the base class.
	 */
	private int fingerPrint;
	private CurrentViews currentViews = new CurrentViews();
	/**
	 * Set by finish(). It stops the content-height poll from waiting any longer on an empty web
	 * view.
	 */
	private boolean finished;
	private String userAgent;
	/**
	 * The array is empty, so the native feature manager and each MRAID view get no supported
	 * features.
	 */
	public final static String[] SUPPORTED_NATIVE_FEATURES = {
	};
	private String adProvider;
	private String params;
	private MRAIDNativeFeatureProvider nativeFeatureProvider; 

	public S2SAdProvider(BaseAdManager adManager, int width, String adProvider, String version, String params) {
		super(adManager, width);
		this.adProvider = adProvider;
		this.params = params;
		this.alwaysHide = true;
		name = "s2s:" + adProvider;
		// If the template cannot be read, enabled stays false and isEnabled reports the provider
		// as disabled.
		try {
			template = S2STemplate.makeS2STemplate("banner", adProvider, version);
			enabled = true;
		} catch (IOException e) {
			Logger.error(TAG, "" + e, e);
		}

		final MRAIDNativeFeatureManager nativeFeatureManager = new MRAIDNativeFeatureManager(adManager.getActivity(), new ArrayList<String>(Arrays.asList(SUPPORTED_NATIVE_FEATURES)));
		this.nativeFeatureProvider = new MRAIDNativeFeatureProvider(adManager.getActivity(), nativeFeatureManager){
			public void openBrowser(String url) {
				// The barcode data is copied into the provider just before each open, so the
				// browser gets the fingerprint and payload current at click time.
				if (S2SAdProvider.useBuiltInBrowser()) {
					this.fingerPrint = S2SAdProvider.this.getFingerPrint();
					this.timestamp = S2SAdProvider.this.getTimestamp();
					this.useExtendedBarcode = adManager.getUseExtendedBarcode();
					this.payload = S2SAdProvider.this.getPayload();
					this.isInDebugMode = adManager.isInDebugMode();
					super.openBrowser(url);
				} else {
					try {
						// Any failure to start a viewer, such as no activity handling the URL, is
						// ignored.
						adManager.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Throwable t) {
						;
					}						
				}
			}
		};
	}

	 @Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setup() {
	}

	// Removes the view's container from its parent on the UI thread, then destroys the view
	private void cleanUp(final O7MRAIDView mraidView) {
		if (mraidView != null) {
			adManager.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						// The view's parent is the top-level layout built in loadActualAd, and
						// that container is what gets detached from its own parent. destroy runs
						// in finally, so the view is destroyed even when it was never attached.
						View lastAd = (View) mraidView.getParent();
						if(lastAd == null) return;
						ViewGroup pad = (ViewGroup) lastAd.getParent();
						if(pad == null) return;
						pad.removeView(lastAd);
					} finally {
						mraidView.destroy();
					}
				}
			});
		}
	}

	@Override
	protected void switchedToIdle() {
		super.switchedToIdle();
		synchronized(currentViews) {
			Logger.debug("==800==", "switchedToIdle = " + currentViews.activeView);
			cleanUp(currentViews.activeView);
			currentViews.activeView = null;
		}
	}

	@Override
	protected void switchToActive() {
		super.switchToActive();
		synchronized(currentViews) {
			// Promotes the loaded ad and fires its impression trackers at the moment it becomes
			// visible, using the user agent last stored from JavaScript.
			currentViews.activeView = currentViews.pendingView;
			currentViews.pendingView = null;
			Logger.debug("==800==", "switchToActive = " + currentViews.activeView);
			fireImpressionTrackers(currentViews.activeView.impressionTrackers, userAgent);
		}
	}

	/**
	 * Returns false when the MRAID processor rejects the HTML. Otherwise it builds the view on the
	 * UI thread and blocks the caller on a local condition until the view is built and laid out.
	 * An interrupt ends the wait early but still returns true.
	 */
	private boolean loadActualAd(final String content, final String clickTrackers[], final String impressionTrackers[]) {
		String processed = MRAIDHtmlProcessor.processRawHtml(content);
		if (processed == null)
			return false;

		final Lock lock = new ReentrantLock();
		final Condition cond = lock.newCondition();
		// The lock is taken before posting, so the UI runnable cannot signal until await has
		// released it, and the signal is not lost.
		lock.lock();
		try {
			adManager.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					synchronized(currentViews) {
						// Any earlier pending view that was never activated is torn down before it
						// is replaced.
						cleanUp(currentViews.pendingView);
						currentViews.pendingView = new O7MRAIDView(adManager.getActivity(), baseUrl, content, SUPPORTED_NATIVE_FEATURES, S2SAdProvider.this, S2SAdProvider.this);
						LinearLayout barcode;
						
						// The barcode strip encodes the fingerprint, plus the payload and
						// timestamp when the extended form is on.
						if(adManager.getUseExtendedBarcode()) {
							barcode = AdBarcodePainter.setupExtendedBarCode(adManager.getActivity(), 
									getFingerPrint(), 
									0, 
									getPayload(), 
									getTimestamp());
						} else {
							barcode = AdBarcodePainter.setupShortBarCode(adManager.getActivity(), 
									getFingerPrint());
						}
						currentViews.pendingView.setBarCodeLayout(barcode);
						RelativeLayout topLevel = createTopLevel(currentViews.pendingView);
						topLevel.addView(currentViews.pendingView);
						currentViews.pendingView.clickTrackers = clickTrackers;
						currentViews.pendingView.impressionTrackers = impressionTrackers;
						Logger.debug("==800==", "setClickTrackers locally      = " + (clickTrackers == null ? "null" : Arrays.asList(clickTrackers)));
						Logger.debug("==800==", "setImpressionTrackers locally = " + (impressionTrackers == null ? "null" : Arrays.asList(impressionTrackers)));
						setupLayout(topLevel);
						lock.lock();
						try {
							cond.signal();
						} finally {
							lock.unlock();
						}
					}
				}
			});
			cond.await();
		} catch (InterruptedException e) {
		} finally {
			lock.unlock();
		}

		return true;
	}

	private String getParams() {
		return params;
	}
	
	/**
	 * Signals from a new thread. requestFreshAd holds adReceivedLock while calling setupURL, which
	 * may call fail at once, and a signal sent before await would be lost. The new thread instead
	 * blocks on the lock until await releases it. Setting both stamps to -1 makes them equal, so
	 * the waiter records fail-other.
	 */
	private void fail() {
		new Thread() { public void run() {
			adReceivedLock.lock();
			try {
				lastAdReceived = -1;
				lastAdDelivered = -1;
				adReceivedCond.signal();
			} finally {
				adReceivedLock.unlock();
			}
		}}.start();
	}

	private void setupURL() {
		String setup;
		// A null template content means the JavaScript could not be prepared, and the waiter is
		// failed straight away.
		setup = S2SVideoManager.getTemplateContent(AdManager.AD_REFRESH_TIMEOUT, template);
		if (setup == null)
			fail();
		else {
			// The template JavaScript calls the interface passed here. The trackers it sets are
			// held per request and handed to the view in loadAd.
			S2SProtocol.execJS(adManager.getActivity(), setup, new S2SProtocol.JSInterface(this) {

				private String[] clickTrackers;
				private String[] impressionTrackers;

				{
					// Pinned so it stays referenced while the JavaScript runs; destroy unpins it.
					S2SProtocol.pinJSInterface(this);
				}

				@Override @JavascriptInterface
				public void loadAd(final String content) {
					// Loading is posted to qhandler so this JavaScript callback returns without
					// waiting on loadActualAd, which blocks until the view is built.
					qhandler.post(new Runnable() {
						public void run() {
							if (!loadActualAd(content, clickTrackers, impressionTrackers)) {
								fail();
							}
						}
					});
				}

				@Override @JavascriptInterface
				public void fail() {
					S2SAdProvider.this.fail();
				}

				@Override
				@JavascriptInterface
				public String getParams() {
					return S2SAdProvider.this.getParams();
				}

				@Override @JavascriptInterface
				public void setClickTrackers(String [] clickTrackers) {
					Logger.debug("==800==", "setClickTrackers = " + (clickTrackers ==null ? "null" : Arrays.asList(clickTrackers)));
					S2SAdProvider.this.userAgent = userAgent;
					this.clickTrackers = clickTrackers;
				}

				@Override @JavascriptInterface
				public void setImpressionTrackers(String [] impressionTrackers) {
					Logger.debug("==800==", "setImpressionTrackers = " + (impressionTrackers ==null ? "null" : Arrays.asList(impressionTrackers)));
					S2SAdProvider.this.userAgent = userAgent;
					this.impressionTrackers = impressionTrackers;
				}

				@Override
				protected void destroy() {
					super.destroy();
					S2SProtocol.unpinJSInterface(this);
				}

				@Override @JavascriptInterface
				public void setFingerPrint(int newFingerPrint) {
					Logger.debug("==800==", "setFingerPrint = " + newFingerPrint);
					// A nonzero value here overrides the base class fingerprint used in barcodes
					// and by the browser.
					S2SAdProvider.this.fingerPrint = newFingerPrint;
				}

				@JavascriptInterface
				public String getName() {
					return S2SAdProvider.this.adProvider;
				}

				@Override @JavascriptInterface
				public String getTimestampAndPayload() {
					// Joins the two with an underscore; for example, timestamp 1500 and payload
					// abc give 1500_abc.
					return S2SAdProvider.this.getTimestamp() + "_" + S2SAdProvider.this.getPayload();
				}

				@Override
				public void setBaseUrl(String baseUrl) {
					S2SAdProvider.this.baseUrl = baseUrl;
				}

				@Override
				@JavascriptInterface
				public void logEvent(String name) {
					logSimpleEvent(name, null);
				}

				@Override
				@JavascriptInterface
				public void logEventData(String name, String data) {
					logSimpleEvent(name, data);
				}
			});
		}
	}

	@Override
	public void loadCancelled() {		
	}
	
	/**
	 * Either hands out an ad that is already waiting, or starts a new load and waits up to
	 * AD_REFRESH_TIMEOUT ms for it, setting failReason on failure.
	 */
	@Override
	public boolean requestFreshAd() {
		boolean result = false;
		// A pending view plus an undelivered receive stamp means an ad is ready, so it is marked
		// delivered and success is returned without loading again.
		if (lastAdDelivered != lastAdReceived && isValid()) {
			lastAdDelivered = lastAdReceived;
			result = true;
		} else {
			// After a failure both stamps are -1. Resetting them to 0 lets the poll record a new
			// receive time, because the poll never overwrites -1.
			if (lastAdReceived == -1) {
				if (lastAdDelivered == -1)
					lastAdDelivered = 0;
				lastAdReceived = 0;
			}
			adReceivedLock.lock();
			try {
				setupURL();
				// Example: both stamps start at 1000. The poll sets lastAdReceived to 2000 and
				// signals, 1000 differs from 2000, and the recursive call marks 2000 delivered and
				// returns true.
				if (adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
					if (lastAdDelivered != lastAdReceived)
						return requestFreshAd();
					else
						failReason = "fail-other";
				} else
					failReason = "fail-timeout";
			} catch (InterruptedException e) {
			} finally {
				adReceivedLock.unlock();
			}
			// On a timeout, a failure or an interrupt, the half-loaded pending view is discarded.
			synchronized(currentViews) {
				cleanUp(currentViews.pendingView);
				currentViews.pendingView = null;
			}
		}
		return result;
	}

	@Override
	protected View getAdView() {
		synchronized(currentViews) {
			// Returns the top-level container the view was added to, not the MRAID view itself.
			return currentViews.activeView == null ? null : (View)currentViews.activeView.getParent();
		}
	}

	private boolean isValid() {
		synchronized(currentViews) {
			return currentViews.pendingView != null;
		}
	}

	@Override
	public void mraidViewLoaded(final MRAIDView mraidView, String url) {
		Logger.debug("==800==", "mraidViewLoaded = " + url);
		final WebView wv = mraidView.getCurrentWebView();
		// Polls until the web view has content, then signals that the ad was received
		class ContentHeightPoll implements Runnable {
			static final int CONTENT_HEIGHT_CHECK_MILLIS = 250;

			ContentHeightPoll() {
				new Handler(Looper.getMainLooper()).postDelayed(this, CONTENT_HEIGHT_CHECK_MILLIS);
			}

			@Override
			public void run() {
				// Stops when this view is no longer the pending one, because a newer load replaced
				// it or it was activated.
				synchronized(currentViews) {
					if (mraidView != currentViews.pendingView)
						return;
				}
				Logger.debug("==800==", "getContentHeight = " + wv.getContentHeight());
				// Keeps polling every 250 ms while the page is empty, ads are visible and the
				// provider is not finished. Otherwise it signals, even when the height is still
				// zero.
				if (wv.getContentHeight() == 0 && adManager.adsVisible() && !finished) {
					new ContentHeightPoll();
					return;
				}
				adReceivedLock.lock();
				try {
					// The receive stamp advances only when content is present and no failure has
					// set it to -1. A signal with unchanged stamps makes requestFreshAd record
					// fail-other.
					if (lastAdReceived != -1 && wv.getContentHeight() > 0)
						lastAdReceived = System.currentTimeMillis();
					adReceivedCond.signal();
				} finally {
					adReceivedLock.unlock();
				}
			}
		}
		new ContentHeightPoll();
	}

	@Override
	public void mraidViewExpand(MRAIDView mraidView) {
		Logger.debug("==800==", "mraidViewExpand");
		// Expanding pauses the host and disables its menu, and mraidViewClose undoes both, so each
		// expand needs a matching close to keep the menu counter balanced.
		BaseAdManager.AdManagerCallback main = BaseAdManager.getAdManagerCallback();
		main.incMenuDisabled();
		main.softPause();
	}

	@Override
	public void mraidViewClose(MRAIDView mraidView) {
		Logger.debug("==800==", "mraidViewClose");
		BaseAdManager.AdManagerCallback main = BaseAdManager.getAdManagerCallback();
		main.decMenuDisabled();
		main.softResume();
	}

	@Override
	public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
		Logger.debug("==800==", "mraidViewResize ["+offsetX+","+offsetY+"] ("+width+"x"+height+")");
		return false;
	}

	/**
	 * Sends a fire-and-forget GET on its own thread with the given user agent and the ad manager's
	 * connect and socket timeouts; a null URL is skipped. On a 200 response the body is consumed,
	 * errors are only logged, and the connection manager is shut down on every path.
	 */
	public static void fireURL(final String url, final String userAgent) {
		if (url == null) {
			Logger.debug("==800==", "fireURL, not firing, url == null");
			return;
		}
		new Thread() {
			public void run() {
				Logger.debug("==800==", "fireURL, url = " + url);
				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpParams params = httpClient.getParams();
					params.setParameter("http.useragent", userAgent);
					Logger.debug("==800==", "fireURL, ua = " + userAgent);
					HttpConnectionParams.setConnectionTimeout(params, AdManager.getAdManagerCallback().getAdManager().getConnectionEstablishedTimeout());
					HttpConnectionParams.setSoTimeout(params, AdManager.getAdManagerCallback().getAdManager().getSocketTimeout());
					HttpUriRequest request = new HttpGet(url);
					HttpResponse response = httpClient.execute(request);
					StatusLine statusLine = response.getStatusLine();
					Logger.debug("==800==", "statusLine = " + statusLine);
					if (statusLine.getStatusCode() != 200)
						return;
					HttpEntity responseEntity = response.getEntity();
					if (responseEntity == null)
						return;
					responseEntity.consumeContent();
				} catch (Exception e) {
					Logger.debug("==800==", "" + e, e);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	/**
	 * Each URL gets its own thread through fireURL, and a null array does nothing.
	 */
	public static void fireImpressionTrackers(String [] impressionTrackers, String userAgent) {
		if (impressionTrackers == null)
			return;
		for (String it: impressionTrackers)
			fireURL(it, userAgent);
	}

	public static void fireClickTrackers(String [] clickTrackers, String userAgent) {
		if (clickTrackers == null)
			return;
		for (String ct: clickTrackers)
			fireURL(ct, userAgent);
	}

	@Override
	protected void adClicked() {
		super.adClicked();
		// Uses the trackers copied in O7MRAIDView.open, so nothing is fired until some ad has
		// opened a URL.
		fireClickTrackers(clickTrackers, userAgent);
	}

	@Override
	public void mraidNativeFeatureCallTel(String url) {
		Logger.debug("==800==", "mraidNativeFeatureCallTel " + url);
		nativeFeatureProvider.callTel(url);
	}

	@Override
	public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
		Logger.debug("==800==", "mraidNativeFeatureCreateCalendarEvent " + eventJSON);
		nativeFeatureProvider.createCalendarEvent(eventJSON);
	}

	@Override
	public void mraidNativeFeaturePlayVideo(String url) {
		Logger.debug("==800==", "mraidNativeFeaturePlayVideo " + url);
		nativeFeatureProvider.playVideo(url);
	}

	@Override
	public void mraidNativeFeatureOpenBrowser(String url) {
		Logger.debug("==800==", "mraidNativeFeatureOpenBrowser " + url);
		nativeFeatureProvider.openBrowser(url);
		// Opening the browser counts as a click, which fires the click trackers.
		adClicked();
	}

	@Override
	public void mraidNativeFeatureStorePicture(String url) {
		Logger.debug("==800==", "mraidNativeFeatureStorePicture " + url);
		nativeFeatureProvider.storePicture(url);
	}

	@Override
	public void mraidNativeFeatureSendSms(String url) {
		Logger.debug("==800==", "mraidNativeFeatureSendSms " + url);
		nativeFeatureProvider.sendSms(url);
	}

	@Override
	public String getName() {
    	return super.getName() + "-" + adProvider;
    }

	@Override
	public int getAdWidth() {
		return getWidth();
	}

	@Override
	public int getAdHeight() {
		return getHeight();
	}
	
	@Override
	public int getScreenWidth() {
		return adManager.getScreenWidth();
	}

	@Override
	public int getScreenHeight() {
		return adManager.getScreenHeight();
	}
	
	@Override
	public float getDPI() {
		return adManager.getDPI();
	}

	@Override
	public boolean invalidateOnPause() {
		// True only below API level 11.
		return Build.VERSION.SDK_INT < 11;
	}

	@Override
	public String toString() {
		return "adProvider = s2s:"+adProvider;
	}
	
	@Override
	public int getFingerPrint() {
		// A fingerprint set from JavaScript wins; 0 means unset.
		if (fingerPrint != 0)
			return fingerPrint;
		return super.getFingerPrint();
	}
	
	@Override
	public void finish() {
		Logger.debug("==800==", "Finished " + this);
		// Only stops the content-height poll; views and locks are left as they are.
		finished = true;
	}

	@Override
	protected BaseAdManager.GridParams newGridParams() {
		return new BaseAdManager.GridParams() {
		};
	}
}
