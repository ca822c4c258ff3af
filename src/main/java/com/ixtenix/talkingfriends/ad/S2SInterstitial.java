/*
 * Loads and shows a server-to-server interstitial ad. fetchAd runs a provider template script on a
 * background thread, and the script calls back through a JavaScript interface to hand over tracker
 * URLs, a fingerprint, a requested size and the ad markup. The markup is either loaded straight
 * into an MRAID interstitial view or kept in content until showAd asks for it. Work that touches
 * the view is posted to a main-looper handler. The loaded, shown and hidden counters tie together
 * the load signals, the show path and the MRAID show and hide callbacks, which disable the menu
 * and soft-pause the host while the ad is up.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import com.ixtenix.ads.barcode.AdBarcodePainter;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import o7.org.nexage.sourcekit.mraid.MRAIDInterstitial;
import o7.org.nexage.sourcekit.mraid.MRAIDInterstitialListener;
import o7.org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDHtmlProcessor;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDLog;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import o7.org.nexage.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

public class S2SInterstitial extends BaseInterstitial.BaseAd implements MRAIDInterstitialListener,MRAIDNativeFeatureListener, S2SProtocol.JSCallback {
	private static final String TAG = S2SInterstitial.class.getName();
	/**
	 * Static and bound to the main looper, so every runnable posted here runs on the UI thread,
	 * including view creation and show.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	protected Interstitial interstitial;

	protected String adProvider;
	protected String version;
	protected String params;


	/**
	 * Set by the template script. fireBeacons sends it with userAgent and skips it when it is
	 * null; fetchAd010 clears it before each script run.
	 */
	private String beacon;
	/**
	 * Zero means unset; getFingerPrint then falls back to the interstitial's fingerprint for the
	 * key "s2s:" plus the provider.
	 */
	private int fingerPrint;
	private String[] clickTrackers;
	private String[] impressionTrackers;
	/**
	 * When true, MRAID's own loaded callback is ignored and only o7AdLoaded marks the ad loaded.
	 */
	private boolean useCustomLoadedSignal;
	/**
	 * Requested size in dp. Both width and height must be positive to override the default size in
	 * loadActualAd.
	 */
	private int requestedWidthDp;
	private int requestedHeightDp;
	private String userAgent;
	private MRAIDInterstitial mraidView;
	private String baseUrl;
    private MRAIDNativeFeatureProvider nativeFeatureProvider;

    /**
     * Zero until the first load signal. adLoaded raises it once and the first hide resets it, so
     * haveAd and showAd read it as the ready flag.
     */
    private int loaded;
	/**
	 * Set once the view reports its markup loaded, which lets showAd proceed even though content
	 * and mraidView are both set.
	 */
	private boolean adLoadedIntoWebView;
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();
	/**
	 * Set by loadCancelled; after that displayAd refuses to show.
	 */
	private boolean loadCancelled;
	private S2STemplate template;
	/**
	 * Paired with shown: counters that limit the hide and show side effects to the first call, so
	 * repeated callbacks don't unbalance incMenuDisabled/decMenuDisabled or softPause/softResume.
	 */
	private int hidden;
	private int shown;
    /**
     * Markup kept by storeAd for deferred loading in displayAd.
     */
    private String content;

    private String getUserID() {
        return Util.getUniqueUserID(interstitial.adManagerCallback.getActivity());
    }

    /**
     * If the template can't be read, the ad is disabled but construction goes on with template
     * left null. The native feature provider is built here so the MRAID native-feature callbacks
     * below can delegate to it.
     */
    public S2SInterstitial(final Interstitial interstitial, String adProvider, String version, String params) {
        interstitial.super();
        this.interstitial = interstitial;
        this.adProvider = adProvider;
        this.params = params;
        this.version = version;

        try {
            template = S2STemplate.makeS2STemplate("interstitial", adProvider, version);
        } catch (IOException e) {
            disable();
            Logger.error(TAG, "" + e, e);
        }

        MRAIDNativeFeatureManager nativeFeatureManager = new MRAIDNativeFeatureManager(
                interstitial.adManagerCallback.getActivity(),
                new ArrayList<String>(Arrays.asList(S2SAdProvider.SUPPORTED_NATIVE_FEATURES)));

        // With the built-in browser, fingerprint, timestamp, payload, barcode mode and debug flag
        // are copied into the provider before it opens the URL. Otherwise the URL goes to the
        // system as ACTION_VIEW, and any failure is ignored, such as no app handling it.
        nativeFeatureProvider =  new MRAIDNativeFeatureProvider(
                interstitial.adManagerCallback.getActivity(),
                nativeFeatureManager) {
            {
                adType = 1;
            }

            @Override
            public void openBrowser(String url) {
                if (S2SAdProvider.useBuiltInBrowser()) {
                    fingerPrint = S2SInterstitial.this.getFingerPrint();
                    timestamp = S2SInterstitial.this.getTimestamp();
                    payload = S2SInterstitial.this.getPayload();
                    useExtendedBarcode = interstitial.adManagerCallback.getAdManager().getUseExtendedBarcode();
                    isInDebugMode = S2SInterstitial.this.getAdManager().isInDebugMode();
                    super.openBrowser(url);
                } else {
                    try {
                        interstitial.adManagerCallback.getActivity().startActivity(
                                new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
                    } catch (Throwable  e) {
                    }
                }
            }
        };
    }

    @Override
    public S2SInterstitial newInstance() {
        // Same provider, version and params, but none of this instance's load state.
        return new S2SInterstitial(interstitial, adProvider, version, params);
    }
    private String getParams() {
        return params;
    }

    @Override
	public void adLoaded() {
		if (loaded != 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mraidView.canShow()) {
                        mraidView.show();
                    }
                }
            }, 0);
        } else {
			loaded++;
			super.adLoaded();
		}
	}


	/**
	 * Counts as the load signal without creating any view, so showAd later takes the deferred path
	 * in displayAd.
	 */
	private void setContent(String content) {
		this.content = content;
		this.adLoaded();	

        Logger.debug("==800==", "setContent = " + content);
	}

    @Override
    public void fetchAd() {
        // Runs off the calling thread because the template content is fetched with a timeout.
        new Thread() {
            @Override
            public void run() {
                fetchAd010();
            }
        }.start();
    }

	private void fetchAd010() {
        Logger.debug("==800==", "fetchAd");

        // Set before the script runs, since getTimestampAndPayload and the barcode read them.
        setTimestampAndPayload();

		String setup = S2SVideoManager.getTemplateContent(AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT, template);
		// A null setup fails the load with code 3 and runs no script.
		if (setup == null) {
			adFailed(3);
		} else {
			beacon = null;
			S2SProtocol.execJS(interstitial.adManagerCallback.getActivity(), setup, new S2SProtocol.JSInterface(this) {
				{
					// Pinned while the script runs and unpinned in destroy.
					S2SProtocol.pinJSInterface(this);
				}

				// Returns name of ad we're loading.
				@JavascriptInterface
				public String getName() {
					return S2SInterstitial.this.adProvider;
				}

				// Loads the ad content into an MRAID view.
				@Override
				@JavascriptInterface
				public void loadAd(final String content) {
					// Must be run on UI thread.
					qhandler.post(new Runnable() {
						@Override
						public void run() {
							// Markup the HTML processor rejects fails the whole load.
							if (!loadActualAd(content)) {
								fail();
							}
						}
					});
				}

				// Store actual ad to be loaded later
				@Override
				@JavascriptInterface
				public void storeAd(final String content) {
					qhandler.post(new Runnable() {
						@Override
						public void run() {
							setContent(content);
						}
					});
				}

				@Override
				public void setBaseUrl(String url) {
					S2SInterstitial.this.baseUrl = url;
				}

				// Returns timestamp and payload for impression
				@Override
				@JavascriptInterface
				public String getTimestampAndPayload() {
					// For example, a timestamp of 42 and payload p give "42_p".
					return S2SInterstitial.this.getTimestamp() + "_" + S2SInterstitial.this.getPayload();
				}

				// Logs callbacks and events from creative.
				@Override
				@JavascriptInterface
				public void logEvent(String message) {
					S2SInterstitial.this.logEvent(message);
				}

				@Override
				@JavascriptInterface
				public void logEventData(String message, String data) {
					S2SInterstitial.this.logEvent(message, data);
				}

				// Marks ad as failed.
				@Override
				@JavascriptInterface
				public void fail() {
					S2SInterstitial.this.adFailed(3);
				}

				// Returns project-specific ad params.
				@Override
				@JavascriptInterface
				public String getParams() {
					return S2SInterstitial.this.getParams();
				}


                @JavascriptInterface
                public void setBeacon(String url) {
                    S2SInterstitial.this.beacon = url;
                    S2SInterstitial.this.userAgent = userAgent;
                }

                @Override
                @JavascriptInterface
                public void setClickTrackers(String[] urls) {
                    Logger.debug("==800==", "setClickTrackers = " + (urls == null ? "null" : Arrays.asList(urls)));
                    S2SInterstitial.this.userAgent = userAgent;
                    S2SInterstitial.this.clickTrackers = urls;
                }

                @Override
                @JavascriptInterface
                public void setImpressionTrackers(String[] urls) {
                    Logger.debug("==800==", "setImpressionTrackers = " + (urls == null ? "null" : Arrays.asList(urls)));
                    S2SInterstitial.this.userAgent = userAgent;
                    S2SInterstitial.this.impressionTrackers = urls;
                }

                @Override
                @JavascriptInterface
                public void setFingerPrint(int fingerPrint) {
                    Logger.debug("==800==", "setFingerPrint = " + fingerPrint);

                    S2SInterstitial.this.fingerPrint = fingerPrint;
			    }

                @JavascriptInterface
                public void useCustomLoadedSignal() {
                    S2SInterstitial.this.useCustomLoadedSignal = true;
                }

				@JavascriptInterface
				public void setWidth(int wdp) {
					S2SInterstitial.this.requestedWidthDp = wdp;
				}

				@JavascriptInterface
				public void setHeight(int hdp) {
					S2SInterstitial.this.requestedHeightDp = hdp;
				}

				@Override
				protected void destroy() {
					super.destroy();
					S2SProtocol.unpinJSInterface(this);
				}
			});
		}
	}

    @Override
	public boolean showAd() {
        Logger.debug("==800==", "showAd");
        // Shows only after a load signal, and only when there is no stored content, no view yet,
        // or the view has finished loading. For example, stored content with a view that is still
        // loading returns false.
        if ((loaded != 0) && ((content == null) || (mraidView == null) || adLoadedIntoWebView)) {
            if (displayAd()) {
                return true;
            } else {
                // A failed display lets the interstitial be shown again later.
                interstitial.resetShownFlag();
            }
        }

        return false;
    }

	@Override
	public boolean haveAd() {
		return loaded > 0;
	}


	private boolean loadActualAd(final String content) {
		boolean retv = false;
		// Returns true as soon as the markup passes the HTML processor. The view is only created
		// in the posted runnable, so mraidView may still be null right after a true result;
		// displayAd posts its show afterwards on the same handler.
		if (MRAIDHtmlProcessor.processRawHtml(content) != null) {
			retv = true;
	    	
			handler.post(new Runnable() {
				public void run() {
		    	    if (interstitial.adManagerCallback.isInDebugMode()) {
		    	    	MRAIDLog.setLoggingLevel(MRAIDLog.LOG_LEVEL.verbose);
		    	    } else {
		    	    	MRAIDLog.setLoggingLevel(MRAIDLog.LOG_LEVEL.error);
		    	    }

		    		mraidView = new MRAIDInterstitial(
							interstitial.adManagerCallback.getActivity(),
							baseUrl,
							content,
							S2SAdProvider.SUPPORTED_NATIVE_FEATURES,
							S2SInterstitial.this,
							S2SInterstitial.this,
							S2SInterstitial.this,
							interstitial.adManagerCallback.isInDebugMode());

		    		{
		    		    // The extended barcode carries fingerprint, payload and timestamp; the
		    		    // short one uses only the fingerPrint field.
		    		    LinearLayout barCodeLayout = null;
	                    if (interstitial.adManagerCallback.getAdManager().getUseExtendedBarcode()) {
	                        barCodeLayout = AdBarcodePainter.setupExtendedBarCode(
	                                interstitial.adManagerCallback.getActivity(),
	                                getFingerPrint(),
	                                1,
	                                getPayload(),
	                                getTimestamp());
	                    } else {
	                        barCodeLayout = AdBarcodePainter.setupShortBarCode(
	                                interstitial.adManagerCallback.getActivity(),
	                                fingerPrint);
	                    }
			    		mraidView.setBarCodeLayout(barCodeLayout);
		    		}

                    final int width;
                    final int height;
		    		if (requestedWidthDp > 0 && requestedHeightDp > 0) {
	                    width = requestedWidthDp;
                        height = requestedHeightDp;
			    	} else {
	                    // Default size in dp: screens at least 768 wide get 768x1024, the rest
	                    // 320x480. For example, a width of 600 gives 320x480.
	                    width = getScreenWidth() >= 768 ? 768 : 320;
                        height = width == 768 ? 1024 : 480;
			    	}

	        		// dp are scaled by the DPI factor, so 320 at 2.0 becomes 640 pixels.
	        		mraidView.setWidth((int) (width * getDPI()));
	        		mraidView.setHeight((int) (height * getDPI()));
				}
			});
		}

		return retv;
	}

	private void fireBeacons() {
		if (beacon != null) {
			S2SAdProvider.fireURL(beacon, userAgent);	
		}

        // The impression trackers are passed as they are, whether or not the script set them.
        S2SAdProvider.fireImpressionTrackers(impressionTrackers, userAgent);
	}
	
	
	private boolean displayAd() {

        boolean retv = false;

        // With a view already made, it is shown at once. With only stored content, the timeout is
        // started and the view is built. The show callback then runs right away, and the view
        // itself is shown by adLoaded once it reports loaded. Returns false after a cancel or when
        // the markup is rejected.
        if (!loadCancelled) {
	    	if (mraidView != null) {
	    		handler.post(new Runnable() {
					public void run() {
			    		mraidView.setupDlg();
			    		mraidView.show();
			    		fireBeacons();
					}
				});
	        	retv = true;
	    	} else {
	    		startProgressBarTimer();
				if (loadActualAd(content)) {
		        	handler.post(new Runnable() {
						public void run() {
				    		mraidView.setupDlg();
				    		mraidInterstitialShow(mraidView);
				    		fireBeacons();
						}
					});
		        	retv = true;
				}
	    	}
        }
    	
    	return retv;
	}
	
	private long getLoadWaitTime() {
		Activity main = interstitial.adManagerCallback.getActivity();
		S2SParams jsonResponse = new  S2SParams();
		try {
			jsonResponse = Util.JSONToObj(main, "jsonResponse", S2SParams.class);
		} catch (IOException e) {
		}
		
		// Reads the wait from the cached jsonResponse object. If reading fails, the default of 5
		// seconds stays, giving 5000 ms.
		return (long)jsonResponse.ad.s2sWebViewLoadWaitTimeSeconds * 1000L;
	}
	

	private void startProgressBarTimer() {
		long waitTime = getLoadWaitTime();

        // After the wait, the view's load is cancelled if a view exists, which bounds how long the
        // deferred path waits.
        handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mraidView != null) {
					mraidView.cancelLoad();
				}
			}
		}, waitTime);
	}
	
	/**
	 * Shape of the cached JSON that getLoadWaitTime reads. The initial values serve when nothing
	 * could be read.
	 */
	private static class S2SParams implements NonObfuscatable {
		
		
		public Ad ad = new Ad();
		
		public static class Ad implements NonObfuscatable {
			
			@SuppressWarnings("boxing")
			public long s2sWebViewLoadWaitTimeSeconds = 5L;
			
		}
	}
	
	@Override
	public String getName() {
		// For example, provider X adds "-X" to the base name.
		return super.getName() + "-" + adProvider;
	}


	@Override
	public void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial, String method) {
        Logger.debug("==800==", "mraidInterstitialLoaded = " + method);
        // With the custom signal, the script's o7AdLoaded takes this role instead.
        if (!useCustomLoadedSignal) {
			adLoaded();
			adLoadedIntoWebView = true;
        }
    }

	@Override
	public void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial) {
        Logger.debug("==800==", "mraidInterstitialShow");
        // Post-increment: only the first show, when shown was 0, disables the menu and soft-pauses
        // the host.
        if (shown++ <= 0) {
            final BaseAdManager.AdManagerCallback main = interstitial.adManagerCallback;
            main.incMenuDisabled();
            main.softPause();
        }
	}

	@Override
	public void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial) {
		Logger.debug("==800==", "mraidInterstitialHide");
        // Only the first hide resets loaded, so haveAd turns false, undoes the show's menu and
        // pause changes, and logs the close.
        if (hidden++ <= 0) {
            loaded = 0;

            final BaseAdManager.AdManagerCallback main = interstitial.adManagerCallback;
            main.decMenuDisabled();
            main.softResume();

            logClosedEvent();
        }
	}

	
	@Override
	public void loadCancelled() {
		Logger.debug("==800==", "loadCancelled");
		// Marks the ad cancelled so displayAd won't run again, then goes through the hide path to
		// restore the host state.
		loadCancelled = true;
		interstitial.resetShownFlag();

		mraidInterstitialHide(mraidView);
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
		// Opening the browser counts as the click: click trackers fire, the ad is hidden and the
		// click event is logged.
		nativeFeatureProvider.openBrowser(url);

        S2SAdProvider.fireClickTrackers(clickTrackers, userAgent);
		mraidView.hide();
        logClickedEvent();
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
    public int getAdWidth() {
        // Interstitials have no fixed slot size, so callers must not ask for one.
        throw new RuntimeException("Not applicable to interstitials.");
    }

    @Override
    public int getAdHeight() {
        throw new RuntimeException("Not applicable to interstitials.");
    }

    @Override
    public int getScreenWidth() {
        return interstitial.adManagerCallback.getAdManager().getScreenWidthLP();
    }

    @Override
    public int getScreenHeight() {
        return interstitial.adManagerCallback.getAdManager().getScreenHeightLP();
    }

    @Override
    public float getDPI() {
        return interstitial.adManagerCallback.getAdManager().getDPI();
    }

    private int getFingerPrint() {
        return fingerPrint != 0 ? fingerPrint : interstitial.getFingerPrint("s2s:"+adProvider);
    }

    @JavascriptInterface
    public void o7AdLoaded() {
        Logger.debug("==1170==", "o7AdLoaded");
        adLoaded();
        adLoadedIntoWebView = true;
    }

    @JavascriptInterface
    public void o7AdFailed() {
        Logger.debug("==1170==", "o7AdFailed");
        // Uses the same failure code 3 as the fetch path.
        adFailed(3);
    }

    @Override
    public void expire() {
        super.expire();

        // The view's expiry runs on the main thread, after the base class has expired the ad.
        handler.post(new Runnable() {
            public void run() {
                if (mraidView != null) {
                    mraidView.expire();
                }
            }
        });
    }

    @Override
    protected BaseAdManager.GridParams newGridParams() {
        return new BaseAdManager.GridParams() {};
    }


    /**
     * Back press always hides the ad view and reports the press as consumed.
     */
    BaseAdManager.OnBackPressedListener bpl = new BaseAdManager.OnBackPressedListener() {

        @Override
        public boolean onBackPressed() {
            Logger.debug("==800==", "S2S onBackPressed true");

            mraidView.hide();
            return true;
        }
    };
}
