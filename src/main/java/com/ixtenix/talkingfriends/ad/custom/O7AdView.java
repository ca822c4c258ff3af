package com.ixtenix.talkingfriends.ad.custom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.ActionOpenType;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.IntentCallback;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.UserIdConverter;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Banner that shows ads in two stacked WebViews: the next ad loads into the hidden one while the
 * other stays on screen, and switchViews swaps them. A transparent cover view on top receives the
 * touches used for click handling.
 */
public class O7AdView extends RelativeLayout implements View.OnTouchListener {
		private Ad ad;
		private Activity activity;
		private O7AdListener listener;
		private String adServerUrl;
		private boolean provideAdditionalParameters;
		
		private int AD_WIDTH, AD_HEIGHT; //We actually use IAB standards for banner sizes - 728x90, 468x60 and 320x50.
		
		private static final String TAG = O7AdView.class.getName();
		private static final int BACKGROUND_COLOR = Color.TRANSPARENT;
		private static final String DID_HASH_PREFIX = "fu$hEr%t784;:v4z8968v8";
		private volatile boolean downloadingAd;
		
		private volatile boolean adRedirectionInProgress = false;
		private volatile boolean processingAdClick = false;
		private WebView webView1;
		private WebView webView2;
		private View webViewCover;
		private boolean loadingWebView1;
		
		public O7AdView(Activity activity, O7AdListener listener, int width) {
			super(activity);
			this.activity = activity;
			this.listener = listener;
			
			// Picks the largest banner size that fits the given width. For example, width 700
			// gives 468x60 and width 300 gives 320x50.
			if (width >= 728) {
				this.AD_WIDTH = 728;
				this.AD_HEIGHT = 90;
			} else if (width >= 468) {
				this.AD_WIDTH = 468;
				this.AD_HEIGHT = 60;
			} else {
				this.AD_WIDTH = 320;
				this.AD_HEIGHT = 50;
			}
			//We need to create two web views in order to have smooth ad transition so that ads do not flicker.
			webView1 = createWebView();
			webView2 = createWebView();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {//Render the web views in software.
				webView1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				webView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			
			addView(webView1);
			webView1.setVisibility(GONE); //Hide it initially.
			addView(webView2);
			
			// The cover is added last so it sits above both WebViews in z-order.
			webViewCover = new View(activity);
			webViewCover.setBackgroundColor(BACKGROUND_COLOR);
			webViewCover.setOnTouchListener(this);
			addView(webViewCover);//Add the cover onto this O7AdView so that all the touches fall here.
		}
		
		/**
		 * Set our Outfit7 ad server URL here
		 * @param baseServerUrl This is ad server base URL
		 * @param provideAdditionalParameters true if any additional parameters needs to be appended like IDs and platform info
		 */
		public void setURL(String baseServerUrl, boolean provideAdditionalParameters) {
			this.adServerUrl = baseServerUrl;
			this.provideAdditionalParameters = provideAdditionalParameters;
		}
		
		/**
		 * Loads the next ad on a new thread. Listener callbacks are made from that thread, not the
		 * UI thread. Requests made while a load or a click is still in progress are rejected
		 * through onFailed.
		 */
		public void nextAd() {
			if (this.downloadingAd) {
				//To avoid having two ads still loading in the background.
				String msg = "Cannot request new ad. Some ad loading is already in progress.";
				Log.v(TAG, msg);
				listener.onFailed(O7AdView.this, msg, null);
				return;
			}
			
			if (this.processingAdClick) {
				String msg = "Cannot request new ad. Ad click processing is in progress.";
				Log.v(TAG, msg);
				listener.onFailed(O7AdView.this, msg, null);
				return;
			}
			
			// This flag is set before the thread starts, so a second nextAd call in the meantime
			// is rejected. The finally block clears it again on success, failure and exception
			// alike.
			downloadingAd = true;
			
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						FutureTask<Ad> t = new FutureTask<Ad>(new Callable<Ad>() {
							@Override
							public Ad call() throws Exception {
								//1. Get ad data.
								Ad res = null;
								{
									Ad ad = O7AdView.this.getAdFromAdServer();
									if (ad != null && !Thread.currentThread().isInterrupted()) {
										//2. Display the ad data in a local WebView.
										O7AdView.this.displayAdInWebView(ad);
									}
									res = ad;
								}
								return res;
							}
						});
						// The task runs on its own thread so that the get call below can time out.
						new Thread(t).start();
						Ad newAd;
						try {
							newAd = t.get(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS);
						} finally {
							t.cancel(true);
						}
						// A null ad means there was no ad or the request failed. getAdFromAdServer
						// logs the reason and returns null instead of throwing.
						if (newAd == null) {
							listener.onFailed(O7AdView.this, null, null);
						} else {
							ad = newAd;
							listener.onOk(O7AdView.this);
						}
					} catch (Exception e) {
						String msg = "An exception occured while loading ad.";
						listener.onFailed(O7AdView.this, msg, e);
						Log.e(TAG, msg, e);
					} finally {
						downloadingAd = false;
					}
				}
			};
			
			thread.start();
		}

		/*
		 * Get ad data from our ad server
		 */
		private Ad getAdFromAdServer() {
			ImageAd ad = null;
			
			String result = null;
			String postBody = null;
			
			String userAgent = AdManager.getAdManagerCallback().getUserAgent();
			
			// gridData stays null if reading it fails; the IOException is swallowed on purpose.
			String gridData = null;
			try {
				gridData = Util.retrieveData(AdManager.getAdManagerCallback()
						.getActivity(), "gridData");
			} catch (IOException ioe) {
				
			}
			postBody = "ia=" + Util.getIas(activity, gridData);//Parameters needed by ad server.
			
			String url = assembleAdRequestUrl();
			
			Log.v(TAG, "Outfit7 ad server URL: " + url + ", postBody: "
					+ postBody);
			try {
				//1. URL
				String adUrl = FunNetworks.replaceApps2Maybe(url, FunNetworks.getBaseUrl(activity), activity);
				
				//2. Call rest client and get the data
				result = RESTClient.getString(adUrl, postBody, RESTClient.RequestType.POST, userAgent);
				
				//3. Parse the result JSON
				JSONObject jsonObject = new JSONObject(result);
				//Skip parsing if we don't have the ad.
				try {
					// A response without a "code" field is a normal ad response. The exception
					// from getString is ignored so that parsing continues.
					String code = jsonObject.getString("code");
					if ("no ad".equals(code)) {
						return ad;
					}
				} catch (Exception e) { /* The response had no such field and this is ok. We will process the response below. */}
				
				JSONObject adObj = jsonObject.getJSONObject("ad");
				
				//4. Create ad object
				String actionUrl = FunNetworks.replaceApps2Maybe(adObj.getString("actionURL"), FunNetworks.getBaseUrl(activity), activity);
				String imageUrl = FunNetworks.replaceApps2Maybe(adObj.getString("imageURL"), FunNetworks.getBaseUrl(activity), activity);
				ad = new ImageAd(imageUrl, actionUrl);
			} catch (Exception e) {
				String msg = "Exception occured while obtaining ad data from: " + url;
				if (result != null) {
					msg += "\nJSON: " + result;
				}
				Log.v(TAG, msg, e);
			}
			
			return ad;
		}
		
	    /**
		 * Assemble ad URL
	     * 
	     * @return ad server URL that returns the displayable ad in JSON format.
	     */
	    private String assembleAdRequestUrl() {
	        StringBuilder adSb = new StringBuilder();
	        // Adds '?' or '&' depending on whether the base URL already has a query string.
	        adSb.append(adServerUrl).append((adServerUrl.indexOf("?") == -1) ? "?" : "&");
	        if (provideAdditionalParameters) {
				// The shared parameter string is renamed here to the keys this ad server expects.
				String appsString = FunNetworks.parameterString(0L, 0L, activity, false, false, false);
				appsString = appsString.replace("/?appname=", "appid=");
				appsString = appsString.replace("&w=", "&width=");
				appsString = appsString.replace("&h=", "&height=");
	        	adSb.append(appsString);
	        	adSb.append("&platform=Android"
	            		+ AdManager.getAdManagerCallback().getAdManager().getMarketSpecificGridString());
	        	adSb.append("&cid=" + sha1(DID_HASH_PREFIX + Util.getUDID(activity, false)));
	        	// The trailing '&' separates the extra parameters from the "w=" appended next.
	        	// Without the extra parameters, "w=" follows the '?' or '&' above directly.
	        	adSb.append("&");
	        }
	        adSb.append("w=" + Integer.toString(AD_WIDTH));
	        adSb.append("&h=" + Integer.toString(AD_HEIGHT));
	        
	        String reportingId = Util.getReportingID(activity);
			if (reportingId != null) { //Do not add &rId= if user does not have reportingId.
				adSb.append("&rId=" + URLEncoder.encode(reportingId));
			}
        	
			//Use the advertising ID if allowed, otherwise the Android ID parameter.
			O7AdInfo adInfo = AdManager.getAdInfo(activity);
			if (adInfo.canUse && adInfo.ID != null) {
				String uid = UserIdConverter.udidToUid(adInfo.ID, activity);
				adSb.append("&aid=").append(URLEncoder.encode(uid));
			} else {
				adSb.append(FunNetworks.getAndroidIdParam(activity));
			}
	        
	        Logger.debug("==766==", "url = " + adSb);
			return adSb.toString();
	    }
	   
	    
	    /**
	     * Returns SHA-1 as 40 lowercase hex characters. Any failure is rethrown unchecked.
	     */
	    private static String sha1(String s) {
	        try {
	            MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
	            digest.reset();
	            byte[] data = digest.digest(s.getBytes("UTF-8"));
	            String hash = new BigInteger(1, data).toString(16);

	            // Left-pad with 0s.
	            int lengthDiff = (data.length*2) - hash.length();
	            for (int i = 0; i < lengthDiff; ++i) {
	                hash = "0" + hash;
	            }
	            return hash;
	        } catch (Exception e) {
	            throw new RuntimeException(e);
	        }
	    }

	    
	    /*
		 * Construct full HTML string with ad data and display it in a specific WebView based on which one is currently active (is loading into).
		 */
		private void displayAdInWebView(Ad ad) {
			//1. Build the HTML link with the ad image.
			ImageAd imgAd = (ImageAd) ad;
			String htmlAdString = "<a href=\"" + TextUtils.htmlEncode(imgAd.getActionUrl()) + "\"><img src=\"" + TextUtils.htmlEncode(imgAd.getImageUrl())
					+ "\" border=\"0\" height=\"" + AD_HEIGHT + "\" width=\"" + AD_WIDTH + "\"/></a>";
			
			Log.v(TAG, "HTML Ad string: " + htmlAdString);
			//2. Prepare HTML content, which is to be displayed in WebView.
			//Load it.
			StringBuilder htmlSb = new StringBuilder();
			//<meta /> tag is needed for Android so the text renders with correct charset encoding in foreign languages (e.g. Chinese). 
			htmlSb.append("<html><meta http-equiv=\"Content-Type\" content=\"text/html charset=UTF-8\">");
			htmlSb.append("<body style=\"margin: 0;\">").append(htmlAdString);
			htmlSb.append("</body></html>");

			final WebView webView;
			// Loads into the WebView that is currently hidden; switchViews makes it visible
			// afterwards.
			if (loadingWebView1) {
				webView = webView1;
			} else {
				webView = webView2;
			}
			final StringBuilder htmlSb2 = htmlSb;
			final WebView view = webView;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					view.loadData(htmlSb2.toString(), "text/html", null);
				}
			});

			//3. Get ready to switch ads once the currently loading ad is fully loaded and displayable.
			class ProgressHolder {
				int progress;
			}
			ProgressHolder ph = new ProgressHolder();

			while (ph.progress < 100 && !Thread.currentThread().isInterrupted()) {
				// The lock is taken before posting. The UI runnable cannot notify until wait()
				// releases the lock, so the notify cannot arrive before the wait and be missed.
				synchronized (ph) {
					final WebView view2 = webView;
					final ProgressHolder holder = ph;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							holder.progress = view2.getProgress();
							synchronized (holder) {
								holder.notify();
							}
						}
					});
					try {
						ph.wait();
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
				}
				
				try {
					// Polls progress every 500 ms until it reaches 100 or the load is cancelled.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Log.e(TAG, null, e);
					Thread.currentThread().interrupt();
				}
			}
			
			final WebView view3 = webView;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (view3.getProgress() >= 100) {
						DisplayMetrics metrics = new DisplayMetrics();
						activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
						// The ad size is in dp and is converted to pixels. For example, 320x50 at
						// density 2.0 gives 640x100.
						int adWidth = (int) (metrics.density * AD_WIDTH);
						int adHeight = (int) (metrics.density * AD_HEIGHT);
						
						//Resize myself to the inner content so that the touches outside of it pass onto the lower views in the stack.
						ViewGroup.LayoutParams params = O7AdView.this.getLayoutParams();
						params.width = adWidth;
						params.height = adHeight;
						O7AdView.this.setLayoutParams(params);
						if (O7AdView.this.getVisibility() == VISIBLE) {
							//Switch to force re-layout.
							O7AdView.this.post(new Runnable() {
								public void run() {
									O7AdView.this.setVisibility(GONE);
								}
							});
							O7AdView.this.post(new Runnable() {
								public void run() {
									O7AdView.this.setVisibility(VISIBLE);
								}
							});
						}
					}
				}
			});
		}
		
		private WebView createWebView() {
			WebView twv = new WebView(activity);
			twv.setBackgroundColor(BACKGROUND_COLOR);
			twv.setHorizontalScrollBarEnabled(false);
			twv.setVerticalScrollBarEnabled(false);
			twv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
			//Support JavaScript
			WebSettings settings = twv.getSettings();
			settings.setJavaScriptEnabled(true);
			
			// Touches on the WebViews only move focus (see onTouch); click handling happens
			// through the cover.
			twv.setOnTouchListener(this);
			
			//NOTE: To hack into redirect even within the WebView so we don't always need to use "action" attribute in our HTML code for ads!
			WebViewClient wvc = new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					//Redirections from custom URLs start with o7urlhttp and are turned into plain http.
					if (url.startsWith("o7urlhttp://")) {
						url = url.replace("o7urlhttp://", "http://");
					}
					
					// Returning true blocks navigation inside the WebView while an ad is loading.
					// Otherwise loading is stopped and the URL is handled as an ad click.
					if (downloadingAd) {
						//We don't want clicks during ad refresh.
						return true;//Ignore all clicks.
					} else {
						//Stop loading into this web view.
						view.stopLoading();
						String adUrl = url;
						processAdClick(adUrl);
					}
					
					return false;
				}
			};
			twv.setWebViewClient(wvc);
			
			return twv;
		}
		
	    /**
	     * Only the cover view's events trigger clicks. DOWN shades the ad only when no load, click
	     * or redirect is in progress. UP opens the current ad's action URL. CANCEL and OUTSIDE
	     * remove the shading.
	     */
	    public boolean onTouch(View v, MotionEvent e) {
	    	boolean consumed = false;
	    	
	    	
	    	if (v.equals(webView1) || v.equals(webView2)) {
	    		//Transfer focus.
	    		v.requestFocusFromTouch();
	    	} else {
	    		if (e.getAction() == MotionEvent.ACTION_UP) {
		    		unshadeAdArea();
					String adUrl = (ad == null? null : ad.getActionUrl());
		    		processAdClick(adUrl);
		    		
	    			consumed = true;
		    	} else if (e.getAction() == MotionEvent.ACTION_DOWN) {
		    		if (downloadingAd || processingAdClick || adRedirectionInProgress) {
			    		//Ignore touch.
			    		unshadeAdArea();
			    	} else {
			    		shadeAdArea();
			    		consumed = true;
			    	}
		    	} else if (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_OUTSIDE) {
		    		unshadeAdArea();
		    	}
	    	}
	    	
	    	return consumed;
		}
	    
	    /**
	     * adRedirectionInProgress drops repeated clicks while one is being handled. A null URL,
	     * for example when no ad has loaded yet, only removes the shading. Both flags are cleared
	     * in finally, even if opening the URI throws.
	     */
	    private void processAdClick(String adUrlS) {
	    	if (adRedirectionInProgress) {
				return;
			}
	    	
	    	adRedirectionInProgress = true;
	    	
	    	if (processingAdClick || adUrlS == null) {
	    		//TODO: A message stating "couldn't redirect" would be nice here.

	    		unshadeAdArea();
	    		adRedirectionInProgress = false;
			} else {
				listener.onClick();
				
				processingAdClick = true;
				
		    	try {
		    		Uri adUri = Uri.parse(adUrlS);
					ActionOpenType res = ActionUtils.openByUri(activity, adUri, new IntentCallback() {
						@Override
						public void setProperties(Intent intent) {
							// NEW_TASK is added to the intent that opens the ad's action.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
					}, null, -1);

					if (res == ActionOpenType.O7MSG) {
						AdManager.getAdManagerCallback().logEvent("SmsOpened", "source", "ad");
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception occured while processing ad click", e);
				} finally {
					processingAdClick = false;
					adRedirectionInProgress = false;
				}
	    	}
	    }
		
		/**
		 * Call this after a successful load. It shows the freshly loaded WebView, hides the other
		 * one, and flips loadingWebView1 so the next load goes into the one now hidden.
		 */
		public void switchViews() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (loadingWebView1) {
						//2. switch visibility of the web views
						webView2.setVisibility(GONE);
						webView1.setVisibility(VISIBLE);
					} else {
						//2. switch visibility of the web views
						webView1.setVisibility(GONE);
						webView2.setVisibility(VISIBLE);
					}
					//3. account for loading flag, so we know which web view we load into next time
					loadingWebView1 = !loadingWebView1;
					
					//4. Give cover UI view the back event since re-painting of the WebView may take a while & interfere with the ad-unshading.
					unshadeAdArea();
				}
			});
		}
		
		private void shadeAdArea() {
			// Alpha 100 of 255 gives a translucent black overlay while the ad is pressed.
			int shadingARGB = Color.argb(100, 0, 0, 0);
			webViewCover.setBackgroundColor(shadingARGB);
		}
		
		private void unshadeAdArea() {
			webViewCover.setBackgroundColor(BACKGROUND_COLOR);
		}
}
