/*
 * Runs a banner ad waterfall and the layout, statistics, pacing and age-gate state that go with
 * it. setupAdProviders loads the stored JSON grid and builds the ordered adProviders list from the
 * registeredProviders map. It then starts AdRoller on a shared background looper thread. AdRoller
 * loads providers one at a time, queues each ad that loads, shows it, and sleeps until the next
 * refresh. Visibility is shared state: nResumed and isHidden are guarded by sleepLock, and
 * onResume, showAds and hideAds signal sleepCond to wake the loop. Many helpers fall back to
 * built-in defaults while jsonResponse is still null.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.ads.R;
import com.ixtenix.ads.barcode.AdBarcodePainter;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.o7interstitial.O7InterstitialViewHelper;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.funnetworks.util.agegate.AgeGateUtil;
import com.ixtenix.talkingfriends.ActivityCallbacks;
import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;
import com.ixtenix.talkingfriends.ad.premium.Premium;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.ixtenix.talkingfriends.gui.O7AdLabelImageView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Stores the callback passed to each instance in a static field. Static helpers such as the
 * age-gate methods, getAdInfo and isAdTrackingDisabled therefore act on whichever instance was
 * constructed last.
 */
public abstract class BaseAdManager extends CommonAdManager {

	private static final String TAG = "BaseAdManager";
	
	
	/**
	 * GRID_ORDER and ALL_AVAILABLE are the values of the "bannerProvidersManualList" preference.
	 * setupAdProviders uses them to choose the grid's order or every registered provider; any
	 * other value names a single provider.
	 */
	public static final String GRID_ORDER = "Grid defined";
	public static final String ALL_AVAILABLE = "All available";
	public static final String AD_PROVIDER_NO_BANNER = "NoBanner";
	public static final String AD_PROVIDER_O7OFFLINE = "o7offline";
	public static final String AD_PROVIDER_OUTFIT7 = "outfit7";
	/**
	 * The MILLENNIAL and MILLENIAL pairs hold identical strings, so either spelling finds the same
	 * registered key.
	 */
	public static final String AD_PROVIDER_MILLENNIAL_MEDIA = "MillenialMedia";
	public static final String AD_PROVIDER_MILLENNIAL_MEDIA_PREMIUM = "MillenialMedia-premium";
	public static final String AD_PROVIDER_MILLENIAL_MEDIA = "MillenialMedia";
	public static final String AD_PROVIDER_MILLENIAL_MEDIA_PREMIUM = "MillenialMedia-premium";
	public static final String AD_PROVIDER_ADMOB = "adMob";
	public static final String AD_PROVIDER_ADX = "adx";
	public static final String AD_PROVIDER_ADX_2ND = "adx-2nd";
	public static final String AD_PROVIDER_ADX_13PLUS = "adx-13plus";
	public static final String AD_PROVIDER_MOPUB = "mopub";
	public static final String AD_PROVIDER_MOPUB_TWITTER = "mopub-twitter";
	public static final String AD_PROVIDER_NEXAGE = "nexage";
	public static final String AD_PROVIDER_NEXAGE_RTB = "nexage-rtb";
	public static final String AD_PROVIDER_SMAATO = "smaato";
	public static final String AD_PROVIDER_SMAATO_2ND = "smaato-2nd";
	public static final String AD_PROVIDER_SMAATO_13PLUS = "smaato-13plus";
	public static final String AD_PROVIDER_INMOBI = "InMobi";
	public static final String AD_PROVIDER_INMOBI_13PLUS = "InMobi-13plus";
	public static final String AD_PROVIDER_WELRENEX = "welrenex";
	public static final String AD_PROVIDER_FB = "facebook";
	public static final String AD_PROVIDER_JINKE = "jinke";

	@Deprecated
	public static List<String> s2sProviders;

	/**
	 * Built-in server-to-server entries in the "s2s:name:version:params" form that dynamicSdkSetup
	 * parses. In debug mode, setup merges them into the grid's priority list.
	 * getHardcodedProviderInfo also looks up names in this list when a single s2s provider is
	 * picked by hand.
	 */
	private static List<String> _s2sProviders = new ArrayList<String>(
			Arrays.asList(
					"s2s:smaato:13:{ }",
					"s2s:smaato_2nd:13:{ }",
					"s2s:smaato_13plus:13:{ }",
					"s2s:tapsense:7:{ }",
					"s2s:taptica:8:{ }",
					"s2s:vserv:4:{ }",
					"s2s:inmobi:2:{ }",
					"s2s:inmobi_13plus:2:{ }",
					"s2s:inneractive:3:{ }",
					"s2s:inneractive_13plus:3:{ }",
					"s2s:cheetah:1:{ }",
					"s2s:mytarget:2:{ }",
					"s2s:mobvista:1:{ }",
					"s2s:zplay:4:{ }",
					"s2s:openx_13plus:3:{ }",
					"s2s:mezzomedia:1:{ }",
					"s2s:mpoint:2:{ }"
					)
			);

	/**
	 * Captured when the class is initialised. canShowFullPageAd measures
	 * adDelayFirstInterstitialCallSec from this moment.
	 */
	private static final long APP_START_TIME = System.currentTimeMillis();

	/**
	 * Used when no grid has been loaded, and as the default of
	 * Ad.bannerFingerPrintingUseExtendedBarcode.
	 */
	private static boolean USE_EXTENDED_BARCODE_DEFAULT = true;

	/**
	 * These marker sub-interfaces add no members to their AdInterfaces parents and only give the
	 * types a name under this class.
	 */
	public interface FindContentIntercept extends AdInterfaces.FindContentIntercept
	{
	}

	public interface StartActivityIntercept extends AdInterfaces.StartActivityIntercept
	{
	}

	public interface OnWindowFocusChangedListener extends AdInterfaces.OnWindowFocusChangedListener
	{
	}

	public interface OnBackPressedListener extends AdInterfaces.OnBackPressedListener
	{
	}

	public interface AdManagerCallback extends AdInterfaces.AdManagerCallback
	{
	}

	public interface Parameters extends AdParams {
	}
	
	/**
	 * Choices offered for the manual provider preference. The array is static and grows: setupS2S
	 * appends each new s2s key, re-sorts the array and writes GRID_ORDER and ALL_AVAILABLE back
	 * into slots 0 and 1.
	 */
	public static String []availableProviders = {
		GRID_ORDER,
		ALL_AVAILABLE,
		AD_PROVIDER_NO_BANNER,
		AD_PROVIDER_O7OFFLINE,
		AD_PROVIDER_OUTFIT7,
	};
	
	/**
	 * getFingerPrint returns the position here plus one, so the first entry yields 1 and the entry
	 * at index 4 yields 5. A result of 0 is kept for a null name, so the order of entries must not
	 * change.
	 */
	public static String []bannerFingerPrints = {
		"adMob", // 0
		"InMobi", // 1
		"MillenialMedia", // 2
		"MillenialMedia-premium", // 3

		"o7offline", // 4
		"outfit7", // 5

		"mopub", // 6
		"nexage", // 7
		"nexage-rtb", // 8
		"facebook", // 9
		"adx", // 10
		"s2s:adjapon",
		"s2s:adsyolo",
		"s2s:dmg",
		"s2s:lifestreet",
		"s2s:nasmedia",
		"s2s:pml",
		"s2s:smaato",
		"s2s:tapsense",
		"s2s:todacell",
		"s2s:vserv",
		"s2s:wapstart"
		};
	
	/**
	 * Both timeouts start at 10 000 ms. setup overwrites them from the grid; the interstitial
	 * value copies the banner value unless the grid sets its own.
	 */
	public static long AD_REFRESH_TIMEOUT = 1000 * 10, INTERSTITIAL_AD_REFRESH_TIMEOUT = AD_REFRESH_TIMEOUT;
	
	/**
	 * The Ad class uses this divided by 1000 (10 s) as the default adMinimalShowDuration, and
	 * setup overwrites it from that field.
	 */
	private static long AD_MINIMAL_SHOW_DURATION_MILLIS = AD_REFRESH_TIMEOUT;

	/**
	 * Minimum time between two loads of the same provider in queueAd. setup sets it from
	 * adRefreshInterval, or to 10 s in debug mode.
	 */
	static long AD_REFRESH_INTERVAL = 1000 * 30;

	/**
	 * -1 means "not set up yet". setup clamps the next and initial intervals into
	 * 0..AD_REFRESH_INTERVAL. A negative sleep-before-next-cycle value turns off the early-sleep
	 * restart in queueAd.
	 */
	private static long AD_NEXT_LOAD_INTERVAL = -1;
	private static long AD_INITIAL_LOAD_INTERVAL = -1;
	private static long AD_SLEEP_BEFORE_NEXT_CYCLE = -1;
	
	/**
	 * A single background looper thread shared by all instances. AdRoller and the first offline ad
	 * are posted to it, so they run one after the other.
	 */
	private static final HandlerThread handlerThread = new HandlerThread("AdManagerHandlerThread");
	static private Handler handler; 
	/**
	 * The 5 s wait used when a pass loads nothing, or when the device is offline or the shown ad
	 * is the offline one.
	 */
	private final static long NO_WORKING_AD_PROVIDER_REFRESH_INTERVAL = 1000 * 5;
	private static final long FIXED_AD_REFRESH_TIMEOUT = 1000 * 10;
	
	/**
	 * Static, so the static helpers below can reach the current activity and preferences.
	 */
	private static AdManagerCallback adManagerCallback;

	/**
	 * Set through setAdTrackingDisabled. isAdTrackingDisabled ORs it with the "adTrackingDisabled"
	 * preference.
	 */
	private static boolean adTrackingDisabled;
	
	static {
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	/**
	 * Providers tried in the current round. With the "cycleAds" preference on, queueAd skips any
	 * provider in this set, so each is tried once per round. Loader threads add to it, and run
	 * clears it when a pass queues nothing while ads are visible and the banner is not expanded.
	 */
	private static Set<AdProvider> lastAdProviders = new HashSet<>();

	/**
	 * A second background looper, started in the static block below and exposed as bannerHandler.
	 */
	private static final HandlerThread bannerHandlerThread = new HandlerThread("BannerHandlerThread");
	public static Handler bannerHandler;

	static {
		bannerHandlerThread.start();
		bannerHandler = new Handler(bannerHandlerThread.getLooper());
	}

	/**
	 * Static count of start() calls. Only the first call across all instances sets up the
	 * container and posts the initial offline ad.
	 */
	private static int nRunning;
	
	public static final boolean IS_FAKE = false;

	/**
	 * Key under which AdStats is saved and loaded as JSON through Util.
	 */
	private static final String AD_STATS_FILE_NAME = "com.ixtenix.talkingfriends.ad.AdManager.AdStats";

	/**
	 * Stored in the "ageGateResponse" preference. Reading with default 0 returns
	 * AGE_GATE_NEVER_USED when nothing was saved.
	 */
	public static final int AGE_GATE_NEVER_USED = 0, AGE_GATE_PASSED = 1, AGE_GATE_FAILED = 2, AGE_GATE_CANCELLED = 3;  

	public static final int TYPE_BANNER = 0, TYPE_INTERSTITIAL = 1, TYPE_INTERSTITIAL_VIDEO = 2,
			TYPE_REWARDED_VIDEO = 3, TYPE_VPAID_INTERSTITIAL = 4, TYPE_VPAID_REWARDED = 5;
  
	public BaseAdManager(AdManagerCallback adManagerCallback, int idActiveAd, int idInactiveAd) {
		super(adManagerCallback, idActiveAd, idInactiveAd);
		BaseAdManager.adManagerCallback = adManagerCallback;
		
		// Each put stamps every provider in the list with the lowercased key as its remote grid
		// name. Every later registration therefore tags its providers automatically, whichever
		// code path does it.
		registeredProviders = new HashMap<String, List<AdProvider>>() {

			@Override
			public List<AdProvider> put(String k, List<AdProvider> v) {
				for (AdProvider p:v) {
					p.setRemoteGridName(k.toLowerCase(Locale.US));
				}
				return super.put(k, v);
			}
			
		};
		
		// Loads saved statistics now, so adStats is set before the first updateStats or
		// storeAdStats call.
		loadAdStats();
	}

	/**
	 * When set, timeToWaitForAdToShowSeconds returns the grid value and
	 * checkIfInterstitialWillBeShown runs its check; otherwise both do nothing useful.
	 */
	private AdInterfaces.UnityAdManagerCallback unityAdManagerCallback;

	public void setUnityAdManagerCallback(AdInterfaces.UnityAdManagerCallback unityAdManagerCallback) {
		this.unityAdManagerCallback = unityAdManagerCallback;
	}

	public AdInterfaces.UnityAdManagerCallback getUnityAdManagerCallback() {
		return unityAdManagerCallback;
	}
	
	/**
	 * Looked up from the current activity on every call, so it follows activity changes. The cast
	 * requires the layout with that id to be a RelativeLayout.
	 */
	public RelativeLayout getAdContainer() {
		return (RelativeLayout) adManagerCallback.getActivity().findViewById(R.id.activead);
	}

	/**
	 * Cached once by measureAdView. The LP values are the measured pixel sizes divided by display
	 * density and rounded.
	 */
	private int adWidthLP, adHeightLP, adWidthPX, adHeightPX;
	
	/**
	 * Guards the one-time measurement and serves as the wait/notify handshake with the UI thread.
	 */
	private Object measureMonitor = new Object();

	
	/**
	 * Measures the ad container once; adWidthLP > 0 marks the work as done. Off the UI thread, it
	 * posts the measuring runnable and waits on measureMonitor until that runnable notifies. The
	 * wait releases the monitor so the runnable can take it. If measure throws, nothing is cached
	 * and the next call tries again.
	 */
	private void measureAdView() {
		synchronized (measureMonitor) {
			if (adWidthLP > 0) {
				return;
			}
			
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					if (adWidthLP > 0) {
						return;
					}
					Display display = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();	
					View activeAdView = getAdContainer();
					try {
						// An IllegalStateException here still notifies, so a waiting caller wakes
						// up and gets 0 sizes instead of blocking.
						activeAdView.measure(display.getWidth(), display.getHeight());
					} catch (IllegalStateException ex) {
						synchronized (measureMonitor) {
							measureMonitor.notify();
						}
						return;
					}

					DisplayMetrics metrics = new DisplayMetrics();
					display.getMetrics(metrics);
							
					adWidthPX = activeAdView.getMeasuredWidth();
					adHeightPX = activeAdView.getMeasuredHeight();
					// Example: a measured width of 1080 px at density 3.0 gives adWidthLP =
					// round(360.0) = 360.
					adWidthLP = Math.round(activeAdView.getMeasuredWidth() / metrics.density);
					adHeightLP = Math.round(activeAdView.getMeasuredHeight() / metrics.density);
					
					synchronized (measureMonitor) {
						measureMonitor.notify();
					}
				}
			};
			
			// On the UI thread it runs inline. Posting and then waiting there would block the very
			// thread that has to run the runnable.
			if (Util.isUiThread()) {
				r.run();
			} else {
				adManagerCallback.getActivity().runOnUiThread(r);
				try {
					measureMonitor.wait();
				} catch (InterruptedException ex) {					
				}
			}
		}
	}
	
	public int getAdWidthLP() {
		measureAdView();
		return adWidthLP;
	}
	
	public int getAdHeightLP() {
		measureAdView();
		return adHeightLP;
	}

	public int getAdWidthPX() {
		measureAdView();
		return adWidthPX;
	}
	
	public int getAdHeightPX() {
		measureAdView();
		return adHeightPX;
	}
	
	/**
	 * Set from outside. adjustAdLabel treats 0 as "no label" and reports height 0 to the listener.
	 */
	public int adLabelHeight;

	/**
	 * Re-applies label and barcode layout for the ad on screen; showAds calls it. It does nothing
	 * before the first ad is shown.
	 */
	public void onAdLayout() {
		if (currAdProvider != null) {
			adjustAdLabel(currAdProvider);
		}
	}

	// ====================================================================
	
	private AdInterfaces.AdLabelListener adLabelListener;
	/**
	 * Last height reported to the listener. notifyAdLabelChange calls the listener only on change:
	 * reporting 20 twice calls it once.
	 */
	private int currAdLabelHeight;

	public void registerAdLabelListener(AdInterfaces.AdLabelListener listener) {
		adLabelListener = listener;
	}
	
	private void notifyAdLabelChange(int h) {
		if (h != currAdLabelHeight) {
			currAdLabelHeight = h;			
			if (adLabelListener != null) {
				adLabelListener.adLabelHeightChanged(h);
			}
		}
	}
	
	/**
	 * Lays out the barcode strip and the ad label around the current provider's banner. It first
	 * fetches the views on the UI thread, then sets the barcode there. It then computes label
	 * margins on the calling thread from the container's layout params, and posts the visibility
	 * and relayout calls back to the UI thread. Finally it reports the resulting label height.
	 */
	public void adjustAdLabel(final AdProvider adProvider) {
		boolean useMargin = adProvider.useAdLabelMargin(); 
		
		class AdLabelViews {
			View adLabelContainer;
			O7AdContainer rootAdContainer;
		}
		
		final AdLabelViews views = new AdLabelViews();
		
		// The caller holds views' monitor before posting, so the runnable's notify cannot run
		// before wait() releases it. On the UI thread, runOnUiThread runs the runnable inline and
		// reenters the monitor, so no wait is needed.
		synchronized (views) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					views.adLabelContainer =
							adManagerCallback.getActivity().findViewById(R.id.adLabelContainer);
					views.rootAdContainer = (O7AdContainer) adManagerCallback.getActivity().findViewById(R.id.adLayout);
					synchronized (views) {
						views.notify();
					}
				}
			});
			if (!Util.isUiThread()) {
				try {
					views.wait();
				} catch (InterruptedException e) {

				}
			}
		}

		int fph = 0;
		
		// Debug mode writes the flag into the loaded grid itself, so fingerprinting stays on for
		// every later call.
		if (isInDebugMode()) {
			jsonResponse.ad.useBannerFingerPrinting = true;
		}
		final RelativeLayout barCodeContainer = (RelativeLayout) views.rootAdContainer.findViewById(R.id.adBarCodeContainer);
		// fph adds the barcode strip's current height to the label offset. It is 0 if the strip
		// has not been laid out yet.
		if (jsonResponse.ad.useBannerFingerPrinting) {
			// barCodeContainer might not be visible yet
			fph = barCodeContainer.getHeight();
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!jsonResponse.ad.useBannerFingerPrinting) {
					barCodeContainer.setVisibility(View.GONE);
				} else {
					// black background behind the barcode
					barCodeContainer.setBackgroundColor(0xff000000);					
					barCodeContainer.setVisibility(View.VISIBLE);
					final boolean useExtendedBarcode = jsonResponse!=null?jsonResponse.ad.bannerFingerPrintingUseExtendedBarcode:USE_EXTENDED_BARCODE_DEFAULT;
					Logger.debug("==800==", "BaseAdManager useExtendedBarcode = " + useExtendedBarcode);
					// The extended barcode also encodes the provider's payload and timestamp; the
					// short one uses only the fingerprint. The container is emptied first so it
					// holds one barcode.
					LinearLayout layout = useExtendedBarcode ?
							AdBarcodePainter.setupExtendedBarCode(getActivity(), adProvider.getFingerPrint(), 0, adProvider.getPayload(), adProvider.getTimestamp()) :
							AdBarcodePainter.setupShortBarCode(getActivity(), adProvider.getFingerPrint());
					barCodeContainer.removeAllViews();
					barCodeContainer.addView(layout);
					
				}
			}
		});

		
		// A zero adLabelHeight ends the method after reporting 0. Nothing in the label layout is
		// then touched.
		if (jsonResponse.adLabel || isInDebugMode()) {
			int lh = adLabelHeight;
			if (lh == 0) {
				notifyAdLabelChange(0);
				return;
			}				
						
			View adView = getAdContainer();
			
			Display display = getActivity().getWindowManager().getDefaultDisplay();	
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
									
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adView.getLayoutParams();
			// With ads at the bottom, the container is pushed down by the label height so the
			// label sits above it.
			lp.topMargin = adsAtBottom ? lh : 0;

			int w = (int) (adProvider.getWidth() * metrics.density);
			// Banner height is 90 dp for a 728-wide provider and 50 dp otherwise, plus fph.
			// Example: width 320 at density 2 with no barcode gives w = 640 and h = 100.
			int h = (int) ((adProvider.getWidth() == 728 ? 90 : 50) * metrics.density) + fph; 

			int sw = lp.width;
			int sh = lp.height;		
			
			// Horizontal margin (w - sw) / -2 equals (sw - w) / 2 and centers the label over the
			// banner. Example: sw = 1080, w = 640 gives 220. The top margin puts the label just
			// above the banner at the bottom, or just below it at the top.
			int adLabelMarginTop = adsAtBottom ? sh - h : h;						
			int adLabelMarginLeft = (w - sw) / -2; 			
						
			// Providers that report no label margin get a label with zero margins.
			final int marginTop = useMargin ? adLabelMarginTop : 0;
			final int marginLeft = useMargin ? adLabelMarginLeft : 0;
			
			RelativeLayout.LayoutParams lpLabel = (RelativeLayout.LayoutParams) views.adLabelContainer.getLayoutParams();
			// bottomMargin mirrors topMargin with the opposite sign, and right matches left, so
			// the label moves without being stretched.
			lpLabel.topMargin = marginTop;
			lpLabel.bottomMargin = -marginTop;
			lpLabel.leftMargin = marginLeft;
			lpLabel.rightMargin = marginLeft;	
						
			getActivity().runOnUiThread(new Runnable() {					
				@Override
				public void run() {
					views.adLabelContainer.setVisibility(View.VISIBLE);
					views.adLabelContainer.requestLayout();
					adView.requestLayout();
					views.rootAdContainer.calcLayout();
				}
			});
			// Reported only after the UI work is posted. The listener may run before the new
			// layout is applied.
			notifyAdLabelChange(lh);
		} else {
			getActivity().runOnUiThread(new Runnable() {					
				@Override
				public void run() {				
					views.adLabelContainer.setVisibility(View.GONE);
					views.rootAdContainer.calcLayout();
				}
			});					
			notifyAdLabelChange(0);
		}
	}
	
	/**
	 * The same rule adjustAdLabel applies: the grid's flag when a grid is loaded, otherwise the
	 * default.
	 */
	public boolean getUseExtendedBarcode() {
		return jsonResponse!=null?jsonResponse.ad.bannerFingerPrintingUseExtendedBarcode:USE_EXTENDED_BARCODE_DEFAULT;
	}

	private void setupAdContainer() {
		setupAdContainer(0, 0);
	}

	/**
	 * Sizes the ad container: a width of 0 means the full screen width in pixels. Height is 90 dp
	 * when the width reaches 728 dp, else 50 dp. Example: 1080 px at density 3 is below 2184, so
	 * the height is 150 px. The h argument is not read.
	 */
	private void setupAdContainer(int w, int h) {
		final View adView = getAdContainer();
		// Software layering is switched on only once, on API 11 and later. The flag is set before
		// posting, so later calls do not post again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !hardwareAccelOff) {
			hardwareAccelOff = true;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			});
		}

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adView.getLayoutParams();
		lp.width = w == 0 ? metrics.widthPixels : w;
		lp.height = (int) (lp.width >= 728.0f * metrics.density ? 90.0f * metrics.density : 50.0f * metrics.density);

		// The label view gets the same pixel height as the container.
		final O7AdLabelImageView adLabelImageView = (O7AdLabelImageView) adManagerCallback.getActivity().findViewById(R.id.adLabel);
		adLabelImageView.adHeight = lp.height;

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.requestLayout();
				adLabelImageView.requestLayout();
			}
		});
	}

	/**
	 * Read from the "prefs" file and false when never saved.
	 */
	public boolean isAgeGateOptIn() {
		boolean ageGateOptIn = getActivity().getSharedPreferences("prefs", 0).getBoolean("adsAgeGateOptIn", false);
		return ageGateOptIn;
	}

	public void setInterstitial(BaseInterstitial interstitial) {
		this.interstitial = interstitial;
	}

	private String marketSpecificGridString = "";

	public void setMarketSpecificGridString(String marketSpecificGridString) {
		// null is stored as "", so the getter never returns null.
		this.marketSpecificGridString = marketSpecificGridString == null ? "" : marketSpecificGridString;
	}

	public String getMarketSpecificGridString() {
		return marketSpecificGridString;
	}

	public static AdManagerCallback getAdManagerCallback() {
		return adManagerCallback;
	}

	public Activity getActivity() {
		return adManagerCallback.getActivity();
	}

	public void softResume() {
		adManagerCallback.softResume();
	}

	public void softPause() {
		adManagerCallback.softPause();
	}

	public boolean isAppSoftPaused() {
		return adManagerCallback.isAppSoftPaused();
	}

	public boolean isInDebugMode() {
		return adManagerCallback.isInDebugMode();
	}

	public void removeOtherViews() {
		adManagerCallback.removeOtherViews();
	}

	public void houseAdClicked() {
		adManagerCallback.houseAdClicked();
	}

	public void incMenuDisabled() {
		adManagerCallback.incMenuDisabled();
	}

	public void decMenuDisabled() {
		adManagerCallback.decMenuDisabled();
	}

	/**
	 * Both timeouts come from the grid in milliseconds, default to 10 000 without a grid, and are
	 * cast to int.
	 */
	public int getSocketTimeout() {
		return (int) (jsonResponse != null ? jsonResponse.ad.socketTimeoutMilliseconds : 10000L);
	}

	public int getConnectionEstablishedTimeout() {
		return (int) (jsonResponse != null ? jsonResponse.ad.connectionEstablishedTimeoutMilliseconds : 10000L);
	}

	/**
	 * Defaults to true when no grid has been loaded.
	 */
	boolean useMoPubFailOverURL() {
		return jsonResponse == null ? true : jsonResponse.ad.adUseMoPubFailOverURL;
	}

	/**
	 * Returns a copy, so callers may change the list without touching the grid. In debug mode a
	 * debug template is inserted at the front of the grid's own list before the copy is made.
	 */
	List<String> getS2STemplateURLs() {
		if (adManagerCallback.isInDebugMode() && jsonResponse != null) {
			if (jsonResponse.ad.s2sTemplateURLs == null) {
				jsonResponse.ad.s2sTemplateURLs = new ArrayList<String>();
			}
			jsonResponse.ad.s2sTemplateURLs.add(0, "http://s2s.example/templates/gz/android/");
		}
		return jsonResponse == null ? new ArrayList<String>() : new ArrayList<String>(jsonResponse.ad.s2sTemplateURLs);
	}

	/**
	 * Reads the last known fixes of the GPS and network providers. A missing permission or
	 * provider is logged and counts as no fix.
	 */
	public Location getLocation() {
		if (adManagerCallback == null) {
			return null;
		}
		LocationManager locationManager = (LocationManager) adManagerCallback.getActivity().getSystemService(Context.LOCATION_SERVICE);

		Location gpsLocation = null;
		try {
			gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			Logger.debug("==910==", "Failed to retrieve GPS location: access appears to be disabled.");
		} catch (IllegalArgumentException e) {
			Logger.debug("==910==", "Failed to retrieve GPS location: device has no GPS provider.");
		}

		Location networkLocation = null;
		try {
			networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			Logger.debug("==910==", "Failed to retrieve network location: access appears to be disabled.");
		} catch (IllegalArgumentException e) {
			Logger.debug("==910==", "Failed to retrieve network location: device has no network provider.");
		}

		Logger.debug("==910==", "gpsLocation = " + gpsLocation);
		if (gpsLocation == null && networkLocation == null) {
			return null;
		}
		// When both exist, the strictly newer fix wins, and a tie picks the network fix. Example:
		// GPS time 1000 and network time 2000 returns the network fix.
		if (gpsLocation != null && networkLocation != null) {
			Logger.debug("==910==", "networkLocation = " + networkLocation + ", tm = " + new Date(networkLocation.getTime()));
			// prefer the more recent fix
			return gpsLocation.getTime() > networkLocation.getTime() ? gpsLocation : networkLocation;
		}
		return gpsLocation != null ? gpsLocation : networkLocation;
	}

	// ====================================================================
	
	private Object adStatsMonitor = new Object();
	/**
	 * Loaded once per instance by loadAdStats and saved after each load attempt. All access goes
	 * through adStatsMonitor.
	 */
	private AdStats adStats;
	
	/**
	 * Per-provider load history saved as JSON through its public fields. data maps a provider name
	 * to a [status][network][samples] array: status indexes statusName 0..3, and network 0 means a
	 * fast connection and 1 a slow one. ucbData keeps the latest statistics object per provider.
	 */
	static class AdStats implements NonObfuscatable {
		
		static final String []statusName = {
			"Loaded", "NoFill", "TimeOut", "Error",
		};
		
		/**
		 * Cap on samples per status and network cell. Once a cell holds 500 values, newer ones are
		 * dropped.
		 */
		private static final int MAX_DATA_POINTS = 500;
		public Map<String, long[][][]> data = new HashMap<String, long[][][]>();
		public Map<String, AdProviderBase.AdProviderStats> ucbData = new HashMap<String, AdProviderBase.AdProviderStats>();

		
		/**
		 * Stored only when a grid is loaded, its personalized-waterfall flag is on, and the stats
		 * are non-null. A new entry replaces the provider's old one.
		 */
		synchronized void updateUcbStats(String adProvider, AdProviderBase.AdProviderStats adProviderStats) {
			if (adManagerCallback.getAdManager().jsonResponse != null && 
					adManagerCallback.getAdManager().jsonResponse.ad.UCB_personalizedWaterfallActive &&
					adProviderStats != null) { 
				ucbData.put(adProvider, adProviderStats);
			}
		}
		
		/**
		 * Appends dt to the cell for the status and the current network speed. This happens only
		 * when a grid is loaded, gatherAdStats is on and the device is online. The cell's array is
		 * copied into one a slot longer each time. Example: a NoFill (status 1) on a slow network
		 * with 3 samples becomes a 4-element array ending in dt. status must lie in 0..3.
		 */
		synchronized void updateStats(String adProvider, int status, long dt) {
			if (adManagerCallback.getAdManager().jsonResponse != null && 
					adManagerCallback.getAdManager().jsonResponse.gatherAdStats &&
					Util.isOnline(adManagerCallback.getActivity())) {
				long[][][] succesData = data.get(adProvider);
				if (succesData == null) {
					succesData = new long[statusName.length][2][0];
					data.put(adProvider, succesData);
				}
				int netIndex = Connectivity.isConnectedFast(adManagerCallback.getActivity()) ? 0 : 1;					
				long[]tm = succesData[status][netIndex];
				if (tm.length < MAX_DATA_POINTS) {
					long[]tm1 = new long[tm.length + 1];
					System.arraycopy(tm, 0, tm1, 0, tm.length);
					succesData[status][netIndex] = tm1;
					succesData[status][netIndex][succesData[status][netIndex].length - 1] = dt;
					Logger.debug("==820==", "updateStats = " + adProvider + ", status = " + statusName[status] + ", dt = " + dt);
					Logger.debug("==820==", "data = " + this);
				}
			}
		}
		/**
		 * Prints each provider with its four status cells, for example "adx
		 * [[Loaded=[fastNet:(120,),slowNet:()]]...]".
		 */
		@Override
		public synchronized String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("\n[");
			for (String adProvider:data.keySet()) {
				sb.append("\n");
				sb.append("\t");
				sb.append(adProvider);
				sb.append(" [");
				long[][][]succesData = data.get(adProvider);
				if (succesData != null) {
					for (int i = 0; i < succesData.length; ++i) {
						long[][]la = succesData[i];
						sb.append("[").append(statusName[i]).append("=[").
							append("fastNet:(");
						for (long tm:la[0]) {
							sb.append(tm).append(",");
						}				
						sb.append("),").append("slowNet:(");
						for (long tm:la[1]) {
							sb.append(tm).append(",");
						}
						sb.append(")]]");
					}
					sb.append("]");
				}
			}
			sb.append("\n]");
			return sb.toString();
		}
	}
		
	// ====================================================================
	
	public static class JSONResponse implements NonObfuscatable {
		/**
		 * Grid values in seconds. The refresh default is AD_REFRESH_INTERVAL/1000 (30) taken at
		 * class load, and adLoadTimeout is the banner timeout when bLTS is -1.
		 */
		public int adRefreshInterval = (int) (AD_REFRESH_INTERVAL / 1000);
		public int adLoadTimeout = 10;
	
		/**
		 * Weights matched to adProviders by position in setupWeights. The constructor adds 100, so
		 * a grid without weights gives one provider full weight.
		 */
		public List<Integer> adProviderWeights = new ArrayList<Integer>();
		public List<String> adProviderPriority = new ArrayList<String>();
		
		/**
		 * adParallelWaitTime arrives in seconds, and setup multiplies it by 1000 in place.
		 */
		public int adParallelRequests = 1;
		public int adParallelWaitTime = 5;
		/**
		 * Gates AdStats.updateStats. Without it, load timings are not recorded.
		 */
		public boolean gatherAdStats = false;
		/**
		 * Minimum seconds between full-page ads, compared by canShowFullPageAd with the latest
		 * last-shown time.
		 */
		public long adFullScreenTimespan = 300;
		/**
		 * Turns the ad label on in adjustAdLabel, hideAds and showAds. Debug mode turns it on as
		 * well.
		 */
		public boolean adLabel;
		public boolean cmads;
		public Ad ad = new Ad();
		public String ip = null;
		
		public static class Ad implements NonObfuscatable {
			/**
			 * Durations in seconds. For the next and initial load intervals, -1 or any value above
			 * the refresh interval falls back to the refresh interval in setup.
			 */
			public int adMinimalShowDuration = (int) (AD_MINIMAL_SHOW_DURATION_MILLIS / 1000),
					adNextLoadInterval = -1,
					adInitialLoadInterval = -1;
			/**
			 * Provider names removed from the waterfall while nothing, or only the offline ad, is
			 * shown yet.
			 */
			public List<String> adSkipInitially = new ArrayList<String>();
			public boolean adUseMoPubFailOverURL = true;
			
			/**
			 * Seconds queueAd may sleep before restarting a pass. -1 turns that restart off.
			 */
			public int sleepBeforeNextCycle = -1;
			
			public List<String> s2sTemplateURLs = new ArrayList<String>();
			/**
			 * setupS2S copies both flags into S2SAdProvider's static settings.
			 */
			public boolean s2sUseBuiltInBrowser = true;
			public boolean s2sDisableDownloadManager = false;
			
			/**
			 * Also forced on by adjustAdLabel in debug mode.
			 */
			public boolean useBannerFingerPrinting = false;
			@JsonProperty("bFPUEB")
			public boolean bannerFingerPrintingUseExtendedBarcode = USE_EXTENDED_BARCODE_DEFAULT;

			/**
			 * Seconds after APP_START_TIME before any full-page ad may be shown.
			 */
			public long adDelayFirstInterstitialCallSec = 30L;

			/**
			 * -1 makes setup fall back to adLoadTimeout for banners, and to the banner timeout for
			 * interstitials.
			 */
			@JsonProperty("bLTS")
			public int bannerLoadTimeoutSeconds = -1;
			@JsonProperty("iLTS")
			public int interstitialLoadTimeoutSeconds = -1;

			// UCB
			@JsonProperty("pWA")
			public boolean UCB_personalizedWaterfallActive = false;


			/**
			 * The personalized flag above gates the storing of UCB stats and the per-provider UCB
			 * setup for non-O7 grid entries. This secondary flag is only printed in toString here.
			 */
			@JsonProperty("sWA")
			public boolean UCB_secondaryWaterfallActive = false;

			@JsonProperty("u")
			public UcbSettings ucb = new UcbSettings();

			/**
			 * Tuning values carried in the grid for use elsewhere. In this class they are only
			 * printed by Ad.toString.
			 */
			public static class UcbSettings implements NonObfuscatable {

				@JsonProperty("z")
				public float z = 1.96f;  //used as z value for UCB. -> default value calculated for 97.5% lower and upper 1-alpha=95% confidence

				@JsonProperty("r")
				public int root = 2;

				@JsonProperty("aCBRF")
				public float averageConfidenceBoundResetFactor = 1.0f;

				@JsonProperty("nRI")
				public int noResetIterations = 0;

				@JsonProperty("cAP")
				public double priorCa = 1.0;

				@JsonProperty("cAPP")
				public double priorPowerCa = 0.0;
			}


			@JsonProperty("tTWFATSS")
			public int timeToWaitForAdToShowSeconds = 3; // seconds

			/**
			 * Both timeouts are in milliseconds and reach providers through
			 * getConnectionEstablishedTimeout and getSocketTimeout.
			 */
			@JsonProperty("cETMS")
			public long connectionEstablishedTimeoutMilliseconds = 10 * 1000; // 10 seconds

			@JsonProperty("sTMS")
			public long socketTimeoutMilliseconds = 10 * 1000; // 10 seconds

			/**
			 * Logged by setupAdProviders after each rebuild.
			 */
			@Override
			public String toString() {
				return "Ad - UCB active: " + UCB_personalizedWaterfallActive + " z: " + ucb.z + " root: " + ucb.root + " avg reset factor: " + ucb.averageConfidenceBoundResetFactor  + " min reset iterations: " + ucb.noResetIterations + " reset prior: " + ucb.priorCa + " reset prior power: " + ucb.priorPowerCa + " secondary wf: " +  UCB_secondaryWaterfallActive;
			}
		}
		
		/**
		 * The default weight of 100 matches one default provider.
		 */
		public JSONResponse() {
			adProviderWeights.add(100);
		}
	}

	/**
	 * How many times setup has finished. Any value above 0 means queued tasks have already run.
	 */
	private int nSetupTasks;
	private List<Runnable> runAfterSetupTasksQueue = 
			new LinkedList<Runnable>();
	
	/**
	 * Runs the task at once on the caller's thread if setup has finished, or queues it otherwise.
	 * Both branches hold the queue's lock, so a task cannot be queued just after the flush and
	 * then never run.
	 */
	public void addRunAfterSetupTask(Runnable r) {
		synchronized (runAfterSetupTasksQueue) {
			if (nSetupTasks > 0) {
				r.run();
			} else {
				runAfterSetupTasksQueue.add(r);
			}
		}
	}
	
	/**
	 * Only the first call runs and clears the queued tasks; later calls just raise the count.
	 */
	private void runAfterSetupTasks() {
		synchronized (runAfterSetupTasksQueue) {
			if (nSetupTasks++ > 0) {
				return;
			}
			for (Runnable r:runAfterSetupTasksQueue) {
				r.run();
			}
			runAfterSetupTasksQueue.clear();
		}
	}
	
	/**
	 * sleepLock guards nResumed, isHidden and forceLoadNewAd. sleepCond wakes AdRoller's waits.
	 * isHidden starts true, so nothing loads until showAds is called.
	 */
	private Lock sleepLock = new ReentrantLock();
	private Condition sleepCond = sleepLock.newCondition();
	private boolean isHidden = true;

	/**
	 * Serializes canShowFullPageAd.
	 */
	private final Object showFullPageAdMonitor = new Object();

	/**
	 * null until setup has run. Most getters fall back to defaults when it is null.
	 */
	JSONResponse jsonResponse;

	/**
	 * Set from outside and read by adjustAdLabel to place label and banner.
	 */
	public boolean adsAtBottom;
	/**
	 * Raised by onResume and lowered by onPause. Ads count as visible only while it is above 0.
	 */
	private int nResumed;
	/**
	 * The provider now on screen. On each swap, onHide receives the provider that takes over.
	 */
	private AdProvider currAdProvider;
	
	private Toast toast;
	/**
	 * Loop passes since the last newSession call.
	 */
	private int nCycle;
	/**
	 * Set by forceLoadNewAd and consumed by sleepUntilIntervalExpires to end a refresh wait early.
	 */
	private boolean forceLoadNewAd;

	private boolean hardwareAccelOff;
    /**
     * While set, queueAd stops and the loop keeps lastAdProviders as it is.
     */
    private boolean bannerExpanded;

	private EventTracker eventTracker;
	
	/**
	 * Keys are lowercased provider names, or "s2s:" plus the name for server-to-server providers.
	 * The map built in the constructor stamps each list on put.
	 */
	Map<String, List<AdProvider>> registeredProviders;
	/**
	 * The ordered waterfall. It also serves as the lock for rebuilding and reordering it.
	 */
	private List<AdProvider> adProviders;

	/**
	 * The single loop runnable. It is created only on the UI thread in start, so start and
	 * onResume do not both create one.
	 */
	private AdRoller adRefresher;
	private BaseInterstitial interstitial;
	/**
	 * When true, an empty grid list falls back to setupDefaultAdProviders, and start runs even
	 * with an empty list.
	 */
	private boolean mInitAdsWithoutGrid = true;
	
	/**
	 * Registers the offline, O7 and no-banner providers. Width 728 is chosen when the measured
	 * container is at least 728 wide, which makes this method wait on measureAdView. On wide
	 * screens the O7 list holds a 728-wide and then a 320-wide provider. A failed URL setup just
	 * leaves that provider out.
	 */
	void registerProviders() {
		List<AdProvider> apl = new ArrayList<AdProvider>();
		if (getAdWidthLP() >= 728) {
			apl.add(new O7OffLineAdProvider(this, 728));
		} else {
			apl.add(new O7OffLineAdProvider(this, 320));
		}
		registeredProviders.put(AD_PROVIDER_O7OFFLINE.toLowerCase(Locale.US), apl);		
		
		apl = new ArrayList<AdProvider>();
		if (getAdWidthLP() >= 728) {
			O7AdProvider ap = new O7AdProvider(this, 728);
			try {
				setupO7AdProvider(
						"outfit7p:http://ads.example/ad/ad.jsp?" +
						"udid=" + Util.getUDID(adManagerCallback.getActivity(), false) +
						"&devel=true",
						ap);
				apl.add(ap);
				registeredProviders.put(AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US), apl);
			} catch (Exception ex) {
			}	
		}
		O7AdProvider ap = new O7AdProvider(this, 320);
		try {
			setupO7AdProvider(
					"outfit7p:http://ads.example/ad/ad.jsp?" +
					"udid=" + Util.getUDID(adManagerCallback.getActivity(), false) +
					"&devel=true",
					ap);
			apl.add(ap);
			registeredProviders.put(AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US), apl);
		} catch (Exception ex) {
		}
		
		apl = new ArrayList<AdProvider>();
		apl.add(new NoBannerAdProvider(this));
		registeredProviders.put(AD_PROVIDER_NO_BANNER.toLowerCase(Locale.US), apl);
	}
	
	/**
	 * Both arguments are ignored; this only delegates to setupAdProviders().
	 */
	public synchronized void setupAdProviders(String adProviderNamesJsonArray, boolean resetProviders) {
		setupAdProviders();
	}
	
	/**
	 * Rebuilds every server-to-server provider named in the grid's priority list and keeps
	 * availableProviders in step. Old providers under the same key are finished before a new
	 * 320-wide one replaces them.
	 */
	private void setupS2S() {
		S2SAdProvider.useBuiltInBrowser = jsonResponse.ad.s2sUseBuiltInBrowser;
		S2SAdProvider.setDownloadManagerDisabled(jsonResponse.ad.s2sDisableDownloadManager);
		
		// Blanking slots 0 and 1 lets the two empty strings sort to the front. Their slots are
		// then overwritten again after the sort.
		availableProviders[0] = availableProviders[1] = "";
		
		for (String adProviderName:jsonResponse.adProviderPriority) {
			DynamicAdParams params = dynamicSdkSetup(adProviderName);
			if (params.isS2S) {
				List<AdProvider> apl = registeredProviders.get("s2s:" + params.name);
				if (apl != null) {
					for (AdProvider ap:apl) {
						ap.finish();
					}
				}
				apl = new ArrayList<AdProvider>();
				apl.add(new S2SAdProvider(this, 320, params.name, params.s2sVersion, params.params));
				if (apl.size() != 0) {
					registeredProviders.put("s2s:" + params.name, apl);
					boolean found = false;
					for (String available:availableProviders) {
						if (available.equals("s2s:" + params.name)) {
							found = true;
							break;
						}
					}
					if (!found) {
						String[] sa = new String[availableProviders.length+1];
						System.arraycopy(availableProviders, 0, sa, 0, availableProviders.length);
						sa[availableProviders.length] = "s2s:" + params.name;						
						availableProviders = sa;
					}
				} 			
			}
		}
		
		// Order after sorting: blanks first, then "NoBanner", then the other plain names A to Z
		// ignoring case, then the s2s names. Example: "o7offline" comes before "outfit7" because
		// '7' sorts before 'u'.
		Arrays.sort(availableProviders, new Comparator<String>() {

			@Override
			public int compare(String l, String r) {
				if (!TextUtils.isEmpty(l) && !TextUtils.isEmpty(r)) {
					
					// check if left or right is AD_PROVIDER_NO_BANNER
					if (l.equalsIgnoreCase(AD_PROVIDER_NO_BANNER)) {
						// l is first
						return -1;
					} else if (r.equalsIgnoreCase(AD_PROVIDER_NO_BANNER)) {
						// r is first
						return 1;
					}
					
					// check if left or right startsWith s2s
					if (l.startsWith("s2s") && !r.startsWith("s2s")) {
						// r is first
						return 1;
					}else if (!l.startsWith("s2s") && r.startsWith("s2s")) {
						// l is first
						return -1;
					}
				}
				// use standard compareTo method
				return l.compareToIgnoreCase(r);
			}
		});
		
		availableProviders[0] = GRID_ORDER;
		availableProviders[1] = ALL_AVAILABLE;
	}
	
	/**
	 * s2s names and a null list return the name unchanged, and the first matching grid entry wins.
	 * The prefix match also requires the entry's first colon to sit right after the name. Example:
	 * "adx" does not match "adx-2nd:..." because that colon is at index 7, not 3.
	 */
	public String matchDebugAdproviderNameWithGridName (List<String> gridAdProviderList, String preferenceName) {
		String result = preferenceName;
		if (gridAdProviderList != null && !preferenceName.startsWith("s2s:")) {
			// to find correct name with proposed name
			for (String gormat:gridAdProviderList) {
				if (!gormat.startsWith("s2s:")) {
					if (gormat.toLowerCase(Locale.US).startsWith(preferenceName.toLowerCase(Locale.US))) {
						if (gormat.indexOf(":") == preferenceName.length()) {
							// Example: preferenceName = "mopub", gormat = "mopub:12334235"
							result = gormat;
							break;
						}
					}
					if (gormat.toLowerCase(Locale.US).equals(preferenceName.toLowerCase(Locale.US))) {
						// for example if preferenceName = "outfit7" and gormat = "outfit7" should
						// be allowed
						result = gormat;
						break;
					}
				}
			}
		}
		Logger.debug("BaseAdManager", "Setting manually selected provider to: " + result);
		return result;
	}
	
	/**
	 * Order matters: register providers once, load the grid, rebuild s2s providers, init the
	 * interstitial, then rebuild the waterfall. Weights are set next, and the loop may start
	 * before queued tasks run. With the banner disabled, only the grid and interstitial are set
	 * up; start is not called and queued tasks stay queued.
	 */
	public synchronized void setupAdProviders() {
		if (registeredProviders.isEmpty() && !isBannerDisabled) {
			 registerProviders();			 
		}
		
		setup();
		setupS2S();

		setupInterstitial();
		
		if (!isBannerDisabled) {
			
			if (adProviders == null) {
				adProviders = new ArrayList<AdProvider>();
			}
			synchronized (adProviders) {
				adProviders.clear();
				String selectedProvider = adManagerCallback.getPreferences().getString(
						"bannerProvidersManualList", GRID_ORDER);
				List<String> gridProviders = new ArrayList<>();
				if (GRID_ORDER.equalsIgnoreCase(selectedProvider)) {
					gridProviders.addAll(jsonResponse.adProviderPriority);
				} else if (ALL_AVAILABLE.equalsIgnoreCase(selectedProvider)) {
					for (String key : registeredProviders.keySet()) {
						gridProviders.add(fullS2SEntry(key));
					}
				} else {
					// A hand-picked name is matched to its grid spelling, then expanded to a
					// built-in s2s entry when one exists.
					selectedProvider = matchDebugAdproviderNameWithGridName(jsonResponse.adProviderPriority, selectedProvider);
					gridProviders.add(getHardcodedProviderInfo(selectedProvider, _s2sProviders));
				}
				
				try {
					for (String gridEntry:gridProviders) {
						DynamicAdParams params = dynamicSdkSetup(gridEntry);
						Logger.debug("==234==", "params = " + params.name);
						List<AdProvider> apl;
						// In grid order, each O7 provider takes its URL from this entry and always
						// gets UCB stats and payload. Other providers get UCB data only when the
						// personalized waterfall is on.
						if (params.name.toLowerCase(Locale.US).startsWith(AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US)) && GRID_ORDER.equalsIgnoreCase(selectedProvider)) {
							apl = registeredProviders.get(AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US));
							if (apl != null) {
								for (AdProvider adProvider:apl) {
									if (adProvider != null) {
										try {
											setupO7AdProvider(gridEntry, (O7AdProvider) adProvider);
											if (adStats != null && adStats.ucbData != null) {
												adProvider.getAdProviderUCB().setAdProviderStats(adStats.ucbData.get(adProvider.getName()));
											} else {
												adProvider.getAdProviderUCB().setAdProviderStats(null);
											}
											adProvider.getAdProviderUCB().setUcbGridPayload(params.params);
											adProviders.add(adProvider);
										} catch (Exception ex) {
											Logger.error("admanager", "setupAdProviders", ex);
										}
									}
								}
							}
						} else {
							// The lookup key matches registration. For example "s2s:foo:3:{}"
							// looks up "s2s:foo", while "Foo:123" looks up "foo".
							String provider = (params.isS2S?("s2s:"):"") + params.name.toLowerCase(Locale.US);
							apl = registeredProviders.get(provider);
							if (apl != null) {
								for (AdProvider adProvider:apl) {
									if (adProvider != null) {
										adProvider.setGridParams(params.params);
										if(jsonResponse.ad.UCB_personalizedWaterfallActive) {
											if (adStats != null && adStats.ucbData != null) {
												adProvider.getAdProviderUCB().setAdProviderStats(adStats.ucbData.get(adProvider.getName()));
											} else {
												adProvider.getAdProviderUCB().setAdProviderStats(null);
											}
											adProvider.getAdProviderUCB().setUcbGridPayload(params.params);
										}
										adProviders.add(adProvider);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					Log.w(TAG, e.getMessage(), e);
				}
				if (mInitAdsWithoutGrid && adProviders.isEmpty()) {
					setupDefaultAdProviders();
				} else {
					Logger.debug("==UCB==", "Grid downloaded, starting waterfall loop.");
				}
				Logger.debug("==UCB==", jsonResponse.ad.toString());
			} //end critical code
		
			// Runs after the list is complete, because weights are matched to providers by
			// position.
			setupWeights();
					
			if (adManagerCallback.shouldStartAdsImmediately()) {
				start();
			}
			runAfterSetupTasks();
		}
	}

	/**
	 * For an s2s key, the grid's own entry with that name wins, which keeps its version and
	 * params. Otherwise, or when none matches, the built-in entry is used, and a plain key comes
	 * back unchanged.
	 */
	private String fullS2SEntry(String key) {
		if (key.startsWith("s2s:")) {
			for (String entry : jsonResponse.adProviderPriority) {
				DynamicAdParams p = dynamicSdkSetup(entry);
				if (p.isS2S && key.equals("s2s:" + p.name)) {
					return entry;
				}
			}
		}
		return getHardcodedProviderInfo(key, _s2sProviders);
	}

	/**
	 * An entry like "s2s:foo:7:{...}" gives an s2s result with name foo, version "7" and params
	 * "{...}". Otherwise the text is split at its first colon into name and params; with no colon,
	 * params is null. A name with characters outside \w, such as a hyphen, does not match the
	 * pattern, so the colon split yields the name "s2s".
	 */
	public static DynamicAdParams dynamicSdkSetup(String s) {
		DynamicAdParams params;
		String regex = "^s2s:([\\w]+):(\\d+):";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(s);
		if (matcher.find() && matcher.groupCount() == 2) {
			params = new DynamicAdParams(matcher.group(1), matcher.group(2), s.replace(matcher.group(0), ""));			
		} else {
			int colon = s.indexOf(':');
			if (colon == -1) {
				params = new DynamicAdParams(s);
			} else {
				String provider = s.substring(0, colon);
				String params1 = s.substring((provider + ":").length());
				params = new DynamicAdParams(provider, params1);				
			}
		}
		return params;
	}
			
	/**
	 * Plain entries keep s2sVersion "-1" and isS2S false; only the three-argument constructor
	 * marks an entry as s2s.
	 */
	public static class DynamicAdParams {
		
		public boolean isS2S = false;
		public String s2sVersion = "-1";
		public boolean isO7Provider = false;
		public String name, params;
		
		public DynamicAdParams(String name, String params) {
			this.name = name;
			this.params = params;
		}
		
		public DynamicAdParams(String name, String version, String params) {
			this.isS2S = true;
			this.name = name;
			this.s2sVersion = version;
			this.params = params;
		}
		
		public DynamicAdParams(String name) {
			this(name, null);
		}
		
		@Override
		public String toString() {
			return "DynamicAdParams(name: "+name+", params: "+params+")@"+hashCode();
		}
	}
	
	/**
	 * Merges built-in entries into the grid list in place. A grid entry with the same name and the
	 * same s2s kind is kept, and an older s2s version is raised to the built-in version with the
	 * grid's params. Example: grid "s2s:foo:2:{x}" with built-in "s2s:foo:4:{ }" becomes
	 * "s2s:foo:4:{x}". Without a match, the built-in entry is appended.
	 */
	public static void addOrReplaceProviders(List<String> s2sProviders, List<String> adProviders) {
	
		// The labelled continue moves on to the next built-in entry once a same-kind match is
		// handled, so that entry is not appended.
		next_s2s:
		for (String s2sAdProvider : s2sProviders) {
		        	
			DynamicAdParams npBuiltIn = dynamicSdkSetup(s2sAdProvider);
			
			int i = 0;
			while (i < adProviders.size()) {
				DynamicAdParams npGrid = dynamicSdkSetup(adProviders.get(i));
				if (npBuiltIn.name.equals(npGrid.name)) {
					if (npBuiltIn.isS2S == npGrid.isS2S) {                         
						if (npBuiltIn.isS2S && npGrid.isS2S) {
							if (Integer.parseInt(npGrid.s2sVersion) < Integer.parseInt(npBuiltIn.s2sVersion)) {        
								Logger.debug("==1190==", "+ adProvider = " + adProviders.get(i));
								adProviders.set(i, "s2s:" + npGrid.name + ":" + npBuiltIn.s2sVersion + ":" + npGrid.params);
								Logger.debug("==1190==", "- adProvider = " + adProviders.get(i));
							}
						}
						continue next_s2s;
					}                  
				}
				++i;
			}
			adProviders.add(s2sAdProvider);
		}
	}
	
	/**
	 * For a name starting with "s2s", this lowercases it, drops the first four characters and
	 * returns the built-in entry with that exact name. Example: "S2S:Foo" finds "s2s:foo:...". A
	 * full entry such as "s2s:foo:4:{ }" finds nothing and comes back lowercased. Other names come
	 * back unchanged.
	 */
	public static String getHardcodedProviderInfo(String selectedProvider, List<String> hardcodedS2sProvidersList) {
		if (selectedProvider.startsWith("s2s")) {
			// available hard coded providers
			selectedProvider = selectedProvider.toLowerCase(Locale.US);
			String selectedProviderName = selectedProvider.substring(4, selectedProvider.length());
			for(String entry: hardcodedS2sProvidersList) {
				String hardcodedProviderVersion = entry.substring(4);
				String hardcodedProviderName = hardcodedProviderVersion.substring(0,hardcodedProviderVersion.indexOf(':'));
				if(hardcodedProviderName.equals(selectedProviderName)) {
					return entry;
				}
			}
		}
		return selectedProvider;
	}
	
	/**
	 * Reads the periodic response only when it was stored after the grid. A read error yields
	 * null, so the grid alone is used.
	 */
	public static <T> T usePeriodicAdsOverGridAds(Context ctx, Class<T> clazz) {
		T result = null;
		long gridLastModified = Util.lastModifiedData(ctx, "jsonResponse");
		Logger.debug("==1010==", "gridLastModified = " + gridLastModified);
		
		long periodicLastModified = Util.lastModifiedData(ctx, "periodicAdResponse");
		Logger.debug("==1010==", "periodicLastModified = " + periodicLastModified);

		if (periodicLastModified > gridLastModified) {
			try {
				result = Util.JSONToObj(adManagerCallback.getActivity(),
						"periodicAdResponse", clazz);
			} catch (IOException ex) {
			}
		}
	    return result;
	}
	
	/**
	 * Loads the grid into jsonResponse and derives the static timing values from it. If the read
	 * throws, the previous jsonResponse stays; on the first run a default JSONResponse is used.
	 */
	private void setup() {	
		try {
			jsonResponse = Util.JSONToObj(
					adManagerCallback.getActivity(),
					"jsonResponse",
					JSONResponse.class);
			JSONResponse periodicAdResponse = usePeriodicAdsOverGridAds(adManagerCallback.getActivity(), JSONResponse.class);
			if (periodicAdResponse == null) {
				Logger.debug("==1010==", "using gridAdResponse");
			} else {
				Logger.debug("==1010==", "using periodicAdResponse");
				// Only the provider order is taken from the newer periodic response; every other
				// setting still comes from the grid.
				jsonResponse.adProviderPriority = periodicAdResponse.adProviderPriority;
			}
			Logger.debug("==1010==", "jsonResponse.adProviderPriority = " + jsonResponse.adProviderPriority);
		} catch (IOException ex) {
		}
				
		if (jsonResponse == null) {
			jsonResponse = new JSONResponse();
		}
		
		// Example: bLTS -1 and adLoadTimeout 10 gives 10 000 ms. An iLTS of 5 then gives
		// interstitials 5000 ms, while -1 would give them 10 000.
		AD_REFRESH_TIMEOUT = jsonResponse.ad.bannerLoadTimeoutSeconds == -1 ? jsonResponse.adLoadTimeout * 1000L : jsonResponse.ad.bannerLoadTimeoutSeconds * 1000L;
		INTERSTITIAL_AD_REFRESH_TIMEOUT = jsonResponse.ad.interstitialLoadTimeoutSeconds == -1 ? AD_REFRESH_TIMEOUT : jsonResponse.ad.interstitialLoadTimeoutSeconds * 1000L;
		
		AD_REFRESH_INTERVAL = jsonResponse.adRefreshInterval * 1000L;
		jsonResponse.adParallelWaitTime *= 1000;

		AD_MINIMAL_SHOW_DURATION_MILLIS = jsonResponse.ad.adMinimalShowDuration * 1000L;

		Logger.debug("==850==", "AD_REFRESH_TIMEOUT = " + AD_REFRESH_TIMEOUT);
		Logger.debug("==850==", "INTERSTITIAL_AD_REFRESH_TIMEOUT = " + INTERSTITIAL_AD_REFRESH_TIMEOUT);


		if (adManagerCallback.isInDebugMode()) {

			// Debug mode refreshes every 10 s, whatever the grid says.
			AD_REFRESH_INTERVAL = 10 * 1000;


		}
		
		if (adManagerCallback.isInDebugMode()) {
			if (jsonResponse.adProviderPriority == null) {
				jsonResponse.adProviderPriority = new ArrayList<String>();
			}
			// In debug mode the built-in s2s entries are merged into the grid list, so each can be
			// tested.
			addOrReplaceProviders(BaseAdManager._s2sProviders, jsonResponse.adProviderPriority);
		}

		// Example: a refresh of 30 s and a next interval of 45 s clamp to 30 000 ms. An interval
		// of -1 becomes -1000, which is negative and is also replaced by 30 000.
		AD_NEXT_LOAD_INTERVAL = jsonResponse.ad.adNextLoadInterval * 1000L;
		if (AD_NEXT_LOAD_INTERVAL < 0 || AD_NEXT_LOAD_INTERVAL > AD_REFRESH_INTERVAL) {
			AD_NEXT_LOAD_INTERVAL = AD_REFRESH_INTERVAL;
		}
		AD_INITIAL_LOAD_INTERVAL = jsonResponse.ad.adInitialLoadInterval * 1000L;
		if (AD_INITIAL_LOAD_INTERVAL < 0 || AD_INITIAL_LOAD_INTERVAL > AD_REFRESH_INTERVAL) {
			AD_INITIAL_LOAD_INTERVAL = AD_REFRESH_INTERVAL;
		}
		
		AD_SLEEP_BEFORE_NEXT_CYCLE = jsonResponse.ad.sleepBeforeNextCycle * 1000L;
	}

	private void setupInterstitial() {
		if (interstitial != null) {
			interstitial.init();
		}
	}

	/**
	 * Runs on the background looper at the first start. If the offline provider loads an ad, it
	 * replaces the current one and the label is laid out.
	 */
	private void showInitialOfflineAd() {
		AdProvider adProvider = registeredProviders.get(AD_PROVIDER_O7OFFLINE.toLowerCase(Locale.US)).get(0);
		if (adProvider == null) {
			return;
		}
		adProvider.setup();
		adProvider.setTimestampAndPayload();
		if (adProvider.requestFreshAd()) {
			if (currAdProvider != null) {
				currAdProvider.onHide(adProvider);
			}
			adProvider.onShow();
			currAdProvider = adProvider;
			adjustAdLabel(adProvider);
		} 
	}
	
	/**
	 * The text before the first colon selects extra parameters when it ends in "p", and everything
	 * after the colon is the URL. An entry with no colon throws from substring, and the callers
	 * shown catch that.
	 */
	public static void setupO7AdProvider(String adProviderName, O7AdProvider adProvider) {
		int delimiterIndex = adProviderName.indexOf(":");
		boolean provideAdditionalParameters = adProviderName.substring(0, delimiterIndex).endsWith("p");
		String url = adProviderName.substring(delimiterIndex + 1);
		adProvider.setURL(url, provideAdditionalParameters);
	}

	/**
	 * Each provider gets weight w_i / total and weight delta (smallest non-zero weight) / total.
	 * Example: weights [100, 50, 0] give 0.667, 0.333 and 0, with a delta of 0.333. Zero weights
	 * add nothing to the total.
	 */
	private void setupWeights() {
		ensureWeightsSize();
		
		int totalWeight = 0;
		int minWeight = 0;
		for (int w:jsonResponse.adProviderWeights) {
			if (w == 0) {
				continue;
			}
			totalWeight += w;
			if (minWeight == 0 || w < minWeight) {
				minWeight = w;
			}
		}
		
		for (int i = 0; i < adProviders.size(); ++i) {
			adProviders.get(i).setWeight((float)jsonResponse.adProviderWeights.get(i) / totalWeight);
			adProviders.get(i).setWeightDelta((float)minWeight / totalWeight);
		}
	}
	
	
	/**
	 * Pads with zeros so get(i) stays in range. Providers beyond the grid's list get weight 0.
	 */
	private void ensureWeightsSize() {		
		while (jsonResponse.adProviderWeights.size() < adProviders.size()) {
			jsonResponse.adProviderWeights.add(0);
		}
	}

	
	/**
	 * Chooses a fallback order by the default locale's country: one list for CN, one for KR and
	 * one for every other country. Only names already in registeredProviders are added.
	 */
	private void setupDefaultAdProviders() {
		String[] adProviderNames;
		Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		if (country.equalsIgnoreCase("CN")) {
			adProviderNames = new String[] {
					AD_PROVIDER_MOPUB,
					AD_PROVIDER_INMOBI,
					AD_PROVIDER_ADMOB
			};
		} else if (country.equalsIgnoreCase("KR")) {
			adProviderNames = new String[] {
					AD_PROVIDER_MOPUB,
					AD_PROVIDER_INMOBI,
					AD_PROVIDER_ADMOB,
					AD_PROVIDER_MILLENNIAL_MEDIA
			};
		} else {
			adProviderNames = new String[] {
					AD_PROVIDER_MOPUB,
					AD_PROVIDER_INMOBI,
					AD_PROVIDER_MILLENNIAL_MEDIA,					
					AD_PROVIDER_ADMOB
			};
		}		
		for (String adProviderName:adProviderNames) {
			List<AdProvider> apl = registeredProviders.get(adProviderName.toLowerCase(Locale.US));
			if (apl != null) {
				for (AdProvider adProvider:apl) {
					if (adProvider != null) {
						try {
							if (adProviderName.toLowerCase(Locale.US).startsWith(AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US))) {
								setupO7AdProvider(adProviderName, (O7AdProvider) adProvider);
							}
							adProviders.add(adProvider);
						} catch (Exception ex) {
						}
					}
				}
			}
		}
		return;
	}
	
	/**
	 * When every provider has used up its show quota, all quotas are reset. The list is then
	 * sorted by the providers' own ordering, which decides the waterfall order.
	 */
	private void adProviderCycle() {
		synchronized (adProviders) {
			int nSpent = 0;
			for (AdProvider ap:adProviders) {
				if (ap.isShowQuotaSpent()) {
					++nSpent;
				}
			}
			if (nSpent == adProviders.size()) {
				for (AdProvider ap:adProviders) {
					ap.resetShowQuota();
				}
			}
			Collections.sort(adProviders);
		}
	}
	
	
	/**
	 * The "cycleAds" preference makes each provider get one try per round.
	 */
	private boolean isCyclingAll() {
		return adManagerCallback.getPreferences().getBoolean("cycleAds", false);
	}
	
		
	public int getNCycle() {
		return nCycle;
	}

	public void newSession() {
		nCycle = 0;
	}
	
	/**
	 * Takes sleepLock, which is reentrant, so it can be called while the lock is already held.
	 */
	boolean adsVisible() {
		sleepLock.lock();
		try {
			if (nResumed > 0 && !isHidden) {
				return true;
			}
		} finally {
			sleepLock.unlock();
		}
		return false;
	}

	/**
	 * Returns without a list, or with an empty list when no-grid init is off. The container and
	 * initial offline ad are set up only on the very first start.
	 */
	private void start() {
		if (adProviders == null || (!mInitAdsWithoutGrid && adProviders.isEmpty())) {
			return;
		}
		if (nRunning++ == 0) {
			setupAdContainer();
			handler.post(new Runnable() {
				@Override
				public void run() {
					showInitialOfflineAd();
				}
			});
		}
		// The loop is created on the UI thread, so checking adRefresher and creating it cannot
		// race with onResume.
		adManagerCallback.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adRefresher == null) {
					adRefresher = new AdRoller();
					handler.post(adRefresher);
				}
			}
		});
	}
	
	/**
	 * Loads a provider by class name through a constructor taking the manager. Any failure,
	 * including a wrong type, returns null.
	 */
	private final class AdProviderLoader {
		AdProvider loadAdProvider(String adProviderClassName) {
			AdProvider provider = null;
			try { 
				Class<? extends AdProvider> cl =
						(Class<? extends AdProvider>) Class.forName(adProviderClassName);
				Constructor<? extends AdProvider> c = cl.getConstructor(AdManager.class);
				provider = c.newInstance(BaseAdManager.this);
			} catch (Exception ex) {
			}
			return provider;		
		}
	}
	
	/**
	 * Background loop on the shared handler thread. It waits until ads are visible, asks queueAd
	 * for a loaded provider only when the queue is empty, and shows what it takes from the queue.
	 * It then sleeps until the next refresh.
	 */
	private class AdRoller implements Runnable {						
			
		/**
		 * True when this pass's list left out the adSkipInitially providers. The loop then waits
		 * AD_INITIAL_LOAD_INTERVAL instead of the next-load interval.
		 */
		private boolean initialCall;

		boolean isOnLine() {
			return Util.isOnline(adManagerCallback.getActivity());
		}

		/**
		 * Online, it resets quotas, re-sorts and copies the list. It drops adSkipInitially
		 * providers while nothing or only the offline ad is shown, then lets UCB reorder the list.
		 * Offline, the list holds only the offline provider.
		 */
		List<AdProvider> getAdProviders() {
			synchronized (adProviders) {
				initialCall = false;
				List<AdProvider> apl;
				if (isOnLine()) {
					adProviderCycle();
					List<AdProvider> newList = new ArrayList<AdProvider>(adProviders);
					
					if ((currAdProvider == null || currAdProvider.isOffLine()) && jsonResponse != null && !jsonResponse.ad.adSkipInitially.isEmpty()) {
						initialCall = true;
						Logger.debug("==800==", "+ initial call, providers = " + newList);
						for (String adProviderName:jsonResponse.ad.adSkipInitially) {
							Logger.debug("==800==", "skipping " + adProviderName);
							List<AdProvider> apl1 = registeredProviders.get(adProviderName.toLowerCase(Locale.US));
							if (apl1 != null) {
								for (AdProvider ap:apl1) {
									while(newList.remove(ap)) {};
								}
							}				
						}
						Logger.debug("==800==", "- initial call, providers = " + newList);
					}
					
					apl = UCB.reorderAdProvidersList(newList, jsonResponse);
					
				} else {
					apl = new ArrayList<AdProvider>();
					AdProvider adProvider = registeredProviders.
							get(AD_PROVIDER_O7OFFLINE.toLowerCase(Locale.US)).get(0);
					if (adProvider != null) {
						apl.add(adProvider);
					}
				}
				return apl;
			}
		}
		
		/**
		 * Loaded providers waiting to be shown. Loader threads add to it and run takes from it,
		 * each under the queue's own lock.
		 */
		Queue<AdProviderEntry> adProviderQ = new LinkedList<BaseAdManager.AdRoller.AdProviderEntry>();
		
		class AdProviderEntry {
			AdProvider adProvider;
			
			AdProviderEntry(AdProvider adProvider) {
				this.adProvider = adProvider;
			}
			 
			@Override
			public String toString() {
				return adProvider.getName() + ", w = " + adProvider.getWidth();
			}
		}
		
		void addToQ(AdProvider adProvider) {
			synchronized (adProviderQ) {
				adProviderQ.offer(new AdProviderEntry(adProvider));
			}
		}
		
		AdProvider retrieveFromQ() {
			synchronized (adProviderQ) {
				return adProviderQ.isEmpty() ? null : adProviderQ.poll().adProvider;
			}
		}
		
		boolean queueEmpty() {
			synchronized (adProviderQ) {
				return adProviderQ.isEmpty();
			}
		}
		
		/**
		 * Handshake between queueAd and its loader thread: queueAd waits on adLoadCond until the
		 * thread signals the end of one attempt.
		 */
		Lock adLoadLock = new ReentrantLock();
		Condition adLoadCond = adLoadLock.newCondition();
		
		/**
		 * Walks the list in order, loading one provider at a time, until one ad is queued, the
		 * list ends, ads become invisible or the banner expands.
		 */
		void queueAd() {

			class ProviderIndex {
				int currProviderIndex = 0;
			}
			
			final ProviderIndex index = new ProviderIndex();
			
			for (final AdProvider adProvider:getAdProviders()) { 
				if (bannerExpanded || !adsVisible()) {
					break;
				}
				// The index starts at 1 for the first provider and is passed to the provider as
				// its position in the waterfall.
				++index.currProviderIndex;
				if (!isCyclingAll() || !lastAdProviders.contains(adProvider)) {
					if (!adProvider.isEnabled()) {
						Logger.debug("==720==", "Disabled: " + adProvider);
						continue;
					}
					Logger.debug("==800==", "Loading " + adProvider.getName(index.currProviderIndex) + ", w = " + adProvider.getWidth());
					long now = System.currentTimeMillis();
					long millisSinceLastLoad = now - adProvider.getLastLoadTime();
					
					// From the second provider on, if this provider loaded less than
					// AD_REFRESH_INTERVAL ago and waiting the rest would exceed
					// AD_SLEEP_BEFORE_NEXT_CYCLE, it sleeps only that long. The pass then restarts
					// with a fresh list. Example: 30 000 ms interval, last load 10 000 ms ago, cap
					// 5000: sleep 5 s and restart.
					if (!adProvider.isOffLine() && (millisSinceLastLoad < AD_REFRESH_INTERVAL)) {
						if (index.currProviderIndex > 1) {
							if (AD_SLEEP_BEFORE_NEXT_CYCLE >= 0) {
								long millisToSleep = AD_REFRESH_INTERVAL - millisSinceLastLoad;
								if (millisToSleep > AD_SLEEP_BEFORE_NEXT_CYCLE) {
									Logger.debug("==800==", "Recursing, millisToSleep = " + millisToSleep);
									try {
										Thread.sleep(AD_SLEEP_BEFORE_NEXT_CYCLE);
									} catch (InterruptedException ex) {
									}
									queueAd();
									return;
								}
							}
						}
					}
					
					// The lock is taken before the loader starts. The thread's own lock() blocks
					// until await below releases it, so its signal cannot come before the await.
					adLoadLock.lock();
					try {
						// A provider loaded too recently waits out the rest of its interval. A
						// show, hide or resume signal can end the wait early; if ads are then not
						// visible, the pass is dropped.
						if (!adProvider.isOffLine() && (millisSinceLastLoad < AD_REFRESH_INTERVAL)) {
							sleepLock.lock();
							try {
								Logger.debug("==800==", "Sleeping on " + adProvider.getName(index.currProviderIndex) +
										" for " + (AD_REFRESH_INTERVAL - millisSinceLastLoad));
								sleepCond.await(AD_REFRESH_INTERVAL - millisSinceLastLoad, TimeUnit.MILLISECONDS);
							} catch (InterruptedException e) {
							} finally {
								sleepLock.unlock();								
							}
							if (!adsVisible()) {
								return;
							}
						}
												
						new Thread() {
							@Override
							public void run() {
								// Each attempt, successful or not, marks the provider as tried for
								// this round.
								lastAdProviders.add(adProvider);
								adProvider.setIndex(index.currProviderIndex);
								adLoadLock.lock();
								try {
									adProvider.setup();
									
									showMsg("Try ad " + adProvider.getName() + ", w = " + adProvider.getWidth());
									adProvider.markStartLoading();
									adProvider.setTimestampAndPayload();
									boolean adLoaded = adProvider.requestFreshAd();
									if (adLoaded) {
										Logger.debug("==800==", "Loaded " + adProvider.getName() + ", w = " + adProvider.getWidth());
										showMsg("Loaded ad " + adProvider.getName() + ", w = " + adProvider.getWidth());
										adProvider.markLoadedOK();
										addToQ(adProvider);
									} else {
										Logger.debug("==800==", "Failed " + adProvider.getName() + ", w = " + adProvider.getWidth());
										showMsg("Failed ad " + adProvider.getName() + ", w = " + adProvider.getWidth());
										adProvider.markLoadFailed();
										adProvider.adFailed();
									}
									// Every path, including the exception paths, signals before
									// returning, so queueAd never waits on an attempt that has
									// ended.
									adLoadCond.signal();
								} catch (MissingAdProviderIdException ex) {
									String msg = "Missing ID for provider: " + adProvider.getName();
									Logger.error("==800==", "queueAd(): " + msg, ex);
									showMsg(msg);
									adLoadCond.signal();
									return;
								} catch (AgeGateNotPassedException ex) {
									Logger.debug("==800==", "queueAd()", ex);
									adLoadCond.signal();
									return;
								} catch (Exception ex) {
									Logger.error("==800==", "queueAd(): ", ex);
									adLoadCond.signal();
									return;
								} finally {
									adLoadLock.unlock();
								}
							};
						}.start();
						
						try {
							adLoadCond.await();
						} catch (InterruptedException e) {
						}
												
						// Stats are saved after each attempt. The pass stops as soon as the queue
						// holds an ad; otherwise the next provider is tried.
						storeAdStats();
						if (!queueEmpty()) {
							return;
						}
					} finally {
						adLoadLock.unlock();	
					}
				}
			}			
		}
		
		/**
		 * Waits on sleepCond until ads are visible. Each wait resets the waterfall count, so the
		 * next visible pass logs "waterfall-started" again.
		 */
		void sleepUntilVisible() {
			sleepLock.lock();
			try {
				while (!adsVisible()) {
					resetWaterfallCycleCount();
					Logger.debug("==800==", "++ nResumed = " + nResumed);				
					Logger.debug("==800==", "++ isHidden = " + isHidden);		
					sleepCond.await();
					Logger.debug("==800==", "-- nResumed = " + nResumed);				
					Logger.debug("==800==", "-- isHidden = " + isHidden);
				}
			} catch (InterruptedException e) {
			} finally {
				sleepLock.unlock();
			}
		}
		
		/**
		 * Waits up to interval ms. A forceLoadNewAd request made before the wait starts is
		 * discarded. The loop recomputes the remaining time after every wakeup, and forceLoadNewAd
		 * does not signal, so its flag is seen only at the next wakeup. Example: 30 000 ms woken
		 * at 12 000 ms by onResume waits 18 000 ms more.
		 */
		void sleepUntilIntervalExpires(long interval) {
			sleepLock.lock();
			try {
				long tmzac = System.currentTimeMillis();
				if (forceLoadNewAd) {
					forceLoadNewAd = false;
				}
				while (true) {
					if (forceLoadNewAd) {
						forceLoadNewAd = false;
						break;
					}
					long tmend = System.currentTimeMillis() - tmzac;
					if (tmend >= interval) {
						break;
					}
					sleepCond.await(interval - tmend, TimeUnit.MILLISECONDS);
				}
			} catch (InterruptedException e) {
			} finally {
				sleepLock.unlock();
			}
		}

		// Waterfall cycle logs.
		private int nWaterfallCycleCount;

		/**
		 * Together with the increment below, this logs one "waterfall-started" event per run of
		 * passes. The count is reset when an ad is shown or while waiting to become visible.
		 */
		private void resetWaterfallCycleCount() {
			Logger.debug("==876==", "resetWaterfallCycleCount");
			nWaterfallCycleCount = 0;
		}

		private void incWaterfallCycleCountAndLogIfFirst() {
			nWaterfallCycleCount++;
			Logger.debug("==876==", "incWaterfallCycleCountAndLogIfFirst = " + nWaterfallCycleCount);
			if (nWaterfallCycleCount == 1) {
				logEvent("banner", "ads", "p1", "waterfall-started");
			}
		}

		/**
		 * Loops forever on the handler thread, one refresh per pass; nCycle counts the passes.
		 */
		@Override
		public void run() {
			while(true) {			
				sleepUntilVisible();
			
				++nCycle;

				incWaterfallCycleCountAndLogIfFirst();

				// An ad left in the queue from an earlier pass is shown without loading a new one.
				if (queueEmpty()) {
					queueAd();
				}
				Logger.debug("==800==", "Q = " + adProviderQ);
				
				AdProvider adProvider = retrieveFromQ();
				// Nothing loaded: the tried set is cleared while visible and not expanded, so the
				// next round starts over. Cycling mode retries at once; otherwise the loop waits 5
				// s.
				if (adProvider == null) {
					if (adsVisible() && !bannerExpanded) {
						lastAdProviders.clear();
					}
					if ((isCyclingAll() && !bannerExpanded)) {
						continue;
					}
					sleepUntilIntervalExpires(NO_WORKING_AD_PROVIDER_REFRESH_INTERVAL);
					continue;
				}
				resetWaterfallCycleCount();
									
				if (currAdProvider != null) {
					currAdProvider.onHide(adProvider);
				}
				adProvider.onShow();
				adProvider.spendShowQuota();
				currAdProvider = adProvider;
				adjustAdLabel(currAdProvider);
				
				// Online with a real ad, it waits the initial or next-load interval. Offline or
				// with the offline ad, it waits 5 s.
				if (isOnLine() && !currAdProvider.isOffLine()) {					
					Logger.debug("==800==", "initialCall = " + initialCall);
					sleepUntilIntervalExpires(initialCall ? AD_INITIAL_LOAD_INTERVAL : AD_NEXT_LOAD_INTERVAL);
				} else {
					sleepUntilIntervalExpires(NO_WORKING_AD_PROVIDER_REFRESH_INTERVAL);
				}
			}
		}
	}

	/**
	 * Only in debug mode. One toast is created and reused, placed below the ad's pixel height.
	 */
	private void showMsg(final String msg) {
		if (adManagerCallback.isInDebugMode()) {
			adManagerCallback.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (toast == null) {
						toast = Toast.makeText(adManagerCallback.getActivity().getApplicationContext(),
								"", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getAdHeightPX());				
					}
					toast.setText(msg);
					toast.show();
				}
			});
		}
	}

	/**
	 * After hiding the views, it sets isHidden and signals so a sleeping loop checks visibility
	 * again. The label is hidden without a grid, or when labels or debug mode are on.
	 */
	public void hideAds() {
		adManagerCallback.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.debug("==800==", "Hide ads");
				ViewGroup activeAdView = getAdContainer();
				activeAdView.setVisibility(View.INVISIBLE);

				if (jsonResponse == null || jsonResponse.adLabel || isInDebugMode()) {
					View adLabelContainer = adManagerCallback.getActivity().findViewById(R.id.adLabelContainer);
					adLabelContainer.setVisibility(View.INVISIBLE);
				}

				sleepLock.lock();
				try {
					isHidden = true;
					sleepCond.signal();
				} finally {
					sleepLock.unlock();
				}
			}
		});
	}
	
	/**
	 * Clears isHidden and signals the loop. The label starts invisible and onAdLayout lays it out
	 * again. If that throws, the container's children are removed and the container is still made
	 * visible.
	 */
	public void showAds() {
		adManagerCallback.getActivity().runOnUiThread(new Runnable() {							
			@Override
			public void run() {
				Logger.debug("==800==", "Show ads");

				sleepLock.lock();
				try {
					isHidden = false;
					sleepCond.signal();					
					ViewGroup activeAdView = getAdContainer();	

					try {
						// && binds tighter than ||, so debug mode alone also takes this branch.
						if (jsonResponse != null && jsonResponse.adLabel || isInDebugMode()) {
						    View adLabelContainer = adManagerCallback.getActivity().findViewById(R.id.adLabelContainer);
						    adLabelContainer.setVisibility(View.INVISIBLE);
						    onAdLayout();
						}

						activeAdView.setVisibility(View.VISIBLE);
					} catch (Exception ex) {
						activeAdView.removeAllViews();
						activeAdView.setVisibility(View.VISIBLE);
					}
				} finally {
					sleepLock.unlock();
				}
			}
		});
	}
	
	/**
	 * A provider that invalidates on pause requests a new ad. That only sets the flag; it does not
	 * wake the loop.
	 */
	public void onPause() {
		Logger.debug("==800==", "onPause");
		sleepLock.lock();
		try {
			--nResumed;
			
			AdProvider ap = currAdProvider;
			if (ap != null && ap.invalidateOnPause()) {
				forceLoadNewAd();
			}
		} finally {
			sleepLock.unlock();
		}
	}
	
	/**
	 * Raising the count and signalling wakes a loop waiting for visibility. The loop starts here
	 * if it is not yet running. loadAdStats reads the file only while adStats is null.
	 */
	public void onResume() {
		Logger.debug("==800==", "onResume");
		sleepLock.lock();
		try {
			++nResumed;
			sleepCond.signal();
		} finally {
			sleepLock.unlock();
		}
		adManagerCallback.getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if (adRefresher == null) {
					start();
				}
			}
		});
		
		loadAdStats();
	}

	public boolean runAdsInTestMode() {
		return adManagerCallback.getPreferences().getBoolean("adsInTestMode", false);
	}
	
	/**
	 * Sets the flag under sleepLock without signalling. It takes effect at the loop's next wakeup.
	 */
	public void forceLoadNewAd() {
		sleepLock.lock();
		try {
			forceLoadNewAd = true;
		} finally {
			sleepLock.unlock();
		}
	}

	public void adClicked() {
		forceLoadNewAd();
	}
		
	public boolean useCMAds() {
		return jsonResponse == null ? false : jsonResponse.cmads;
	}
	
	/**
	 * Must be set before setupAdProviders: a disabled banner skips registration, the waterfall and
	 * start.
	 */
	private boolean isBannerDisabled = false;
	
	public void setBannerDisabled(boolean value) {
		isBannerDisabled = value;
	}

    /**
     * Written without a lock and read by the loop thread.
     */
    void bannerExpanded() {
        bannerExpanded = true;
	}


    void bannerCollapsed() {
        bannerExpanded = false;
    }
    
    public void setEventTracker(EventTracker eventTracker) {
    	this.eventTracker = eventTracker;
    }
    
    /**
     * Without a tracker set, events are dropped.
     */
    public void logEvent(String eid, String gid, String... params) {
    	if (eventTracker != null) {
    		eventTracker.logEvent(eid, gid, params);
    	}
	}

    public void logEvent(String eventId, String groupId, boolean force, String... params) {
    	if (eventTracker != null) {
    		eventTracker.logEvent(eventId, groupId, force, params);
    	}
    }
	
	/**
	 * Fetches the advertising ID on a helper thread while the caller waits, and must not be called
	 * on the UI thread. The caller holds the lock before starting the thread, so the signal in
	 * finally cannot come before await. A repairable-services error sets canUse false; other
	 * failures leave the defaults. synchronized static allows one lookup at a time.
	 */
	public synchronized static O7AdInfo getAdInfo(final Context ctx) {
		Util.ensureNotUiThread();
		final O7AdInfo o7AdInfo = new O7AdInfo();
		final Lock lock = new ReentrantLock();
		final Condition cond = lock.newCondition();
		lock.lock();
		try {
			new Thread() {
				@Override
				public void run() {
					lock.lock();
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
						if (adInfo != null) {
							o7AdInfo.ID = adInfo.getId();
							o7AdInfo.isLAT = adInfo.isLimitAdTrackingEnabled();
							Logger.debug("==500==", "o7AdInfo = " + o7AdInfo);						
						}
					} catch (IOException e) {
					} catch (GooglePlayServicesRepairableException e) {
						o7AdInfo.canUse = false;
					} catch (GooglePlayServicesNotAvailableException e) {
	
					} finally {
						cond.signal();
						lock.unlock();						
					}
				};
			}.start();
			try {
				cond.await();
			} catch (InterruptedException e) {
			}
		} finally {
			lock.unlock();
		}
		return o7AdInfo;
	}

	public static void fitHeight(boolean flag) {		
	}
	
	/**
	 * Only the width is passed on; 0 means the full screen width.
	 */
	public void onLayout(int w, int h) {		
		setupAdContainer(w, h);
	}
    
    /**
     * Uses the stored year of birth from AgeGateUtil.
     */
    public static void setAgeGateState(Activity activity, int ageGateState) {		
    	int yob = AgeGateUtil.getYearOfBirth(activity);
    	setAgeGateState(activity, ageGateState, yob);
    	
    }

    /**
     * Writes only when the state changes, and CANCELLED never replaces an earlier non-zero answer.
     * Example: stored PASSED (1) with new CANCELLED (3) leaves 1; stored 0 with CANCELLED saves 3.
     * A new FAILED state forces the banner and interstitial to load new ads. commit writes
     * synchronously.
     */
    public static void setAgeGateState(Activity activity, int ageGateState, int yearOfBirth) {		
		final SharedPreferences settings = activity.getSharedPreferences("com.ixtenix.agegate", Activity.MODE_PRIVATE);    	
		Logger.debug("==740==", "setAgeGateState 010 = " + ageGateState);
		if (ageGateState != settings.getInt("ageGateResponse", 0)) {
			Logger.debug("==740==", "setAgeGateState 020");
			if (ageGateState != AGE_GATE_CANCELLED || settings.getInt("ageGateResponse", 0) == 0) { 	
				Logger.debug("==740==", "setAgeGateState 030");
				final SharedPreferences.Editor editor = settings.edit();    	
				editor.putInt("ageGateResponse", ageGateState);
				editor.putInt("ageGateYearOfBirth", yearOfBirth);
				editor.commit();
				if (adManagerCallback != null) {
					if (adManagerCallback.getAdManager() != null) {
						if (ageGateState == AGE_GATE_FAILED) {
							adManagerCallback.getAdManager().forceLoadNewAd();
							if (adManagerCallback.getInterstitial() != null) {
								adManagerCallback.getInterstitial().ageGateForceLoadNewAd();
							}
						}
					}
				}
			}
    	}
	}

	public void setAgeGateState(int ageGateState) {
		setAgeGateState(adManagerCallback.getActivity(), ageGateState);
	}
	
	/**
	 * Returns 0 (AGE_GATE_NEVER_USED) when nothing was saved.
	 */
	public static int getAgeGateState(Activity activity) {		
		final SharedPreferences settings = activity.getSharedPreferences("com.ixtenix.agegate", Activity.MODE_PRIVATE);    	
    	final int res = settings.getInt("ageGateResponse", 0);
		return res;
	}		

	/**
	 * Relies on the static callback, so an instance must have been constructed first.
	 */
	public static int getAgeGateState() {		
    	return getAgeGateState(adManagerCallback.getActivity());
	}

	public static int getAgeGateYearOfBirth(Activity activity) {		
		activity.getSharedPreferences("com.ixtenix.agegate", Activity.MODE_PRIVATE);    	
		return FunNetworks.getAgeGateYearOfBirth(activity);
	}

	public int getAgeGateYearOfBirth() {		
    	return getAgeGateYearOfBirth(adManagerCallback.getActivity());
	}

	public static void setAgeGateUserGender(Activity activity, int userGender) {		
		final SharedPreferences settings = activity.getSharedPreferences("com.ixtenix.agegate", Activity.MODE_PRIVATE);    	
		settings.edit().putInt("ageGateGender", userGender).commit();
	}

	/**
	 * Returns 0 when no gender was saved.
	 */
	public static int getAgeGateUserGender(Activity activity) {		
		final SharedPreferences settings = activity.getSharedPreferences("com.ixtenix.agegate", Activity.MODE_PRIVATE);    	
    	final int res = settings.getInt("ageGateGender", 0);
		return res;
	}
	
	/**
	 * True only when that file exists under external storage; any exception counts as false.
	 */
	public static boolean checkAdsDevelFileExist() {
		boolean fe = false;
		try {			
			fe = new File(Environment.getExternalStorageDirectory(), "Android/ads.devel").exists();
		} catch (Exception ex) {
		}
		return fe;
	}

	public static void setAdTrackingDisabled(boolean adTrackingDisabled) {
		BaseAdManager.adTrackingDisabled = adTrackingDisabled;
	}
	
	public static boolean getAdTrackingDisabled() {
		return adTrackingDisabled;
	}

	/**
	 * True when either the preference or the static flag disables tracking.
	 */
	public static boolean isAdTrackingDisabled() {
		boolean adTrackingDisabledNonUnityApp = adManagerCallback.getPreferences().getBoolean("adTrackingDisabled", false);
		boolean adTrackingDisabledUnityApp = getAdTrackingDisabled();
		return adTrackingDisabledNonUnityApp || adTrackingDisabledUnityApp;
	}
	
	/**
	 * Loads once per instance. If reading fails, the fresh empty AdStats created just before is
	 * kept.
	 */
	private void loadAdStats() {
		synchronized (adStatsMonitor) {
			if (adStats == null) {
				adStats = new AdStats();
				try {
					adStats = Util.JSONToObj(adManagerCallback.getActivity(), AD_STATS_FILE_NAME, AdStats.class);	
				} catch (IOException e) {
					Logger.error("==UCB==", "Ad Stats failed to load: ", e);
				}
				try {
					Logger.debug("==UCB==", "Loaded ucb data: " + Util.ObjToJSONString(adStats.ucbData));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
	}
	
	/**
	 * Called after each load attempt in queueAd. Write errors are ignored, so stats may be lost
	 * silently.
	 */
	private void storeAdStats() {
		synchronized (adStatsMonitor) {
			try {
				Util.ObjToJSON(adManagerCallback.getActivity(), AD_STATS_FILE_NAME, adStats);
			} catch (IOException e) {
			}
			try {
				Logger.debug("==UCB==", "Stored ucb data: " + Util.ObjToJSONString(adStats.ucbData));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Holds adStatsMonitor so the update cannot interleave with loading or saving. AdStats also
	 * synchronizes on itself.
	 */
	public void updateStats(String adProvider, int status, long dt) {
		synchronized (adStatsMonitor) {
			adStats.updateStats(adProvider, status, dt);
		}
	}

	public void updateUcbStats(String adProvider, AdProviderBase.AdProviderStats adProviderStats) {
		synchronized (adStatsMonitor) {
			adStats.updateUcbStats(adProvider, adProviderStats);
		}
	}
	
	public float getDPI() {
		Display display = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();	
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.density;
	}
	
	public int getScreenWidth() {
		Display display = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();	
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.widthPixels;
	}
	
	/**
	 * The LP sizes are pixels divided by density and truncated. Example: 1080 px at density 3.0
	 * gives 360.
	 */
	public int getScreenWidthLP() {
		Display display = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();	
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return (int) (metrics.widthPixels / metrics.density);
	}

	public int getScreenHeight() {
		Display display = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();	
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.heightPixels;
	}
	
	public int getScreenHeightLP() {
		Display display = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();	
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return (int) (metrics.heightPixels / metrics.density);
	}
	
	static int getFingerPrint(String name) {
		return getFingerPrint(name, bannerFingerPrints);
	}

	/**
	 * Case-insensitive match that returns the position plus one. A null name returns 0, and an
	 * unknown non-null name throws RuntimeException.
	 */
	public static int getFingerPrint(String name, String []fingerPrints) {
		Logger.debug("==1030==", "name = " + name);
		if (name != null) {
			for (int i = 0; i < fingerPrints.length; ++i) {
				if (fingerPrints[i].toLowerCase(Locale.US).equals(name.toLowerCase(Locale.US))) {
					Logger.debug("==1030==", "fp = " + (i+1));
					return i + 1;
				}
			}			
			throw new RuntimeException("No fingerprint for " + name);
		}
		return 0;
	}

	/**
	 *  Checks whether enough time has passed since app start and since the last full page ad
	 *  (grid param adDelayFirstInterstitialCallSec and adFullScreenTimespan).
	 */
	public boolean canShowFullPageAd() {

		// Without a grid it returns false. Ignoring the interval or debug mode returns true.
		// Otherwise both waits must have strictly passed, measured from the latest of the three
		// last-shown times. Example: timespan 300 s, last ad at T, now T+200 s gives false and an
		// ETA of 100 s. The ETA ignores the startup delay.
		boolean _canShowFullPageAd = false;

		synchronized (showFullPageAdMonitor) {

			if (jsonResponse == null) {
				return _canShowFullPageAd;
			}

			if (adManagerCallback.ignoreInterstitialLoadInterval()) {
				_canShowFullPageAd = true;
			} else if (adManagerCallback.isInDebugMode()) {
				_canShowFullPageAd = true;
			} else {

				Context context = adManagerCallback.getActivity();
				long adShown = Math.max(Premium.getLastAdShown(context), Math.max(Interstitial.getLastAdShown(context),
						O7InterstitialViewHelper.getLastAdShown(context)));
				long now = System.currentTimeMillis();
				long timespanInInterstitialGrid = jsonResponse.adFullScreenTimespan * 1000L;

				if (now > APP_START_TIME + jsonResponse.ad.adDelayFirstInterstitialCallSec * 1000L) {
					if (now > adShown + timespanInInterstitialGrid) {
						_canShowFullPageAd = true;
					}
				} else {
					Logger.debug(TAG, "not enough time has passed since app start to show interstitial");
				}
				Logger.debug(TAG, _canShowFullPageAd + "");
				if(!_canShowFullPageAd){
					long etaMillis = (adShown + timespanInInterstitialGrid) - now;
					long etaSeconds = etaMillis / 1000;
					Logger.debug(TAG, "ETA: " + etaSeconds + " s");
				}
			}

			return _canShowFullPageAd;
		}
	}

	/**
	 * Return the time in seconds needed to wait to start an interstitial after showIntersitial is called
	 * @return seconds to wait to start an interstitial after showIntersitial is called
	 */
	public int timeToWaitForAdToShowSeconds() {
		// 0 when no unityAdManagerCallback is set, and 3 when there is no grid.
		return unityAdManagerCallback == null ? 0
				: jsonResponse == null ? 3
				: jsonResponse.ad.timeToWaitForAdToShowSeconds;
	}

	/**
	 *	Method that compares if an intersitial shown is actually loaded
	 */
	public void checkIfInterstitialWillBeShown(String providerName) {
		// Only when a Unity ad manager callback is registered
		if (unityAdManagerCallback != null) {
			// Get the time in seconds needed to wait to start an intersitial after the show method
			int timeToWait = timeToWaitForAdToShowSeconds();
			// Use hacky api to register for activity callbacks
			final ActivityCallbacks activityCallbacks = ActivityCallbacks.create();
			Logger.debug("ActivityCallbacks", "Checking if interstitial: " + providerName + ", was shown in " + timeToWait + " seconds.");
			ActivityCallbacks.register(getActivity(), activityCallbacks);
			// new Handler() binds to the calling thread's looper, so this method must be called on
			// a thread that has a Looper. Example: a wait of 3 s posts the check after 3000 ms.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Unregister the activity callback and if no new activity is started the intersitial was not shown
					ActivityCallbacks.unregister(getActivity(), activityCallbacks);
					boolean isNewActivityStarted = activityCallbacks.isNewActivityStarted();
					Logger.debug("ActivityCallbacks", "Interstitial was shown: " + isNewActivityStarted);
					if (!isNewActivityStarted && unityAdManagerCallback != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								unityAdManagerCallback.interstitialWasNotShown();
							}
						});
					}
				}
			}, timeToWait * 1000);
		}
	}

	@Deprecated
	public boolean canUseTwitter() {
		return canUseOver13AdPositions();
	}

	/**
	 * Both the age gate and the tracking check go through the static callback.
	 */
	public static boolean canUseOver13AdPositions() {
		return getAgeGateState() == AGE_GATE_PASSED && !isAdTrackingDisabled();
	}

	/**
	 * Should be set before setupAdProviders; it decides the empty-list fallback there and the
	 * early return in start.
	 */
	public void setInitAdsWithoutGrid(boolean initAdsWithoutGrid) {
		this.mInitAdsWithoutGrid = initAdsWithoutGrid;
	}

	/**
	 * Base for per-provider grid parameters, parsed from an entry's JSON params. cfg holds the
	 * shared config object read from its annotated key.
	 */
	public static abstract class GridParams implements NonObfuscatable {
		@JsonProperty("_c")
		public Config cfg = new Config();
		
		public static class Config implements NonObfuscatable {
			@JsonProperty("t")
			public int timeout;
		}
		
		@Override
		public String toString() {
			return getClass().getName() + "{" + getParams() + "}@" + hashCode();
		}
		
		/**
		 * Subclasses override this to show their fields in toString.
		 */
		protected String getParams() {
			return "";
		}

		/**
		 * A grid entry's params, the JSON of the defaults' type, read into that type; where they
		 * are missing, no JSON object or broken, the defaults stay.
		 */
		public static <G extends GridParams> G read(G defaults, String params, String providerName) {
			// Parses into the runtime class of defaults, so a subclass instance yields that
			// subclass. The text is trimmed only for the "{" check. On a parse error, a warning is
			// logged and the same defaults object is returned.
			if (defaults != null && params != null && params.trim().startsWith("{")) {
				try {
					@SuppressWarnings("unchecked")
					Class<G> type = (Class<G>) defaults.getClass();
					return Util.JSONStringToObj(params, type);
				} catch (Exception e) {
					Logger.warning(TAG, "bad grid params for " + providerName + ": " + params);
				}
			}
			return defaults;
		}
	}
}
