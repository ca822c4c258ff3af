package com.ixtenix.funnetworks.ui.videogallery;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.HandlerFactory;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.event.EventBus;

/**
 * Video Gallery UI component
 */
public class VideoGallery {

	private static final String TAG = VideoGallery.class.getSimpleName();

	private Activity mActivity;
	private EventBus mEventBus;
	private BigQueryTracker mBigQueryTracker;

	/**
	 * VideoGallery constructor
	 * 
	 * @param activity
	 * @param bigQueryTracker
	 * @param eventBus
	 */
	public VideoGallery(Activity activity, BigQueryTracker bigQueryTracker, EventBus eventBus) {
		mActivity = activity;
		mBigQueryTracker = bigQueryTracker;
		mEventBus = eventBus;
	}

	/**
	 * Video Gallery view with optional callback
	 * 
	 * @param callback
	 */
	public void openVideoGallery(VideoGalleryCallback callback) {
		openVideoGallery(null, null, callback);
	}

	/**
	 * Video Gallery view with optional callback
	 * 
	 * @param showUrl
	 * @param callback
	 */
	public void openVideoGallery(String showUrl, VideoGalleryCallback callback) {
		openVideoGallery(showUrl, null, callback);
	}

	/**
	 * Open the video gallery for the given url, falling back to the stored
	 * redirect url if the given one can not be opened
	 * 
	 * @param showUrl
	 * @param room
	 * @param callback
	 */
	public void openVideoGallery(final String showUrl, final String room, final VideoGalleryCallback callback) {
		// The work is posted to a handler because resolving an implementation calls canOpenUrl,
		// which performs a blocking HTTP request.
		Handler galleryHandler = HandlerFactory.createHandler(VideoGallery.class);
		galleryHandler.post(new Runnable() {

			@Override
			public void run() {
				String url = showUrl;
				// A URL that is empty or whose implementation rejects it falls back to the stored
				// redirect URL; the fallback is checked again below and may also be rejected.
				if (url == null || url.equals("") || getVideoGalleryImplementation(url) == null) {
					url = getVideoGalleryRedirectUrl(mActivity.getBaseContext());
				}
				// Builds the implementation a second time, so a valid URL costs two HTTP checks.
				VideoGalleryBase videoGallery = getVideoGalleryImplementation(url);
				if(videoGallery != null){
					videoGallery.openVideoGallery(url, room, callback);
				}else{
					Logger.debug(TAG, "Canceling open video gallery. Trying to open invalid url");
				}
			}
		});
	}

	/**
	 * Return correct implementation of VideoGalleryBase class depending on
	 * given url
	 * 
	 * @param url
	 * @return VideoGalleryBase subclass
	 */
	private VideoGalleryBase getVideoGalleryImplementation(String url) {
		VideoGalleryBase videoGallery = null;
		if (url == null || url.equals("")) {
			return null;
		}

		// The "o7internal" marker selects the in-app WebView dialog; any other URL goes to the
		// external YouTube path.
		if (url.contains("o7internal")) {
			videoGallery = new VideoGalleryWebView(mActivity, mBigQueryTracker, mEventBus);
		} else {
			videoGallery = new VideoGalleryYoutube(mActivity, mBigQueryTracker, mEventBus);
		}

		// A null result means the URL is empty or the request did not return HTTP 200.
		if (!videoGallery.canOpenUrl(url)) {
			videoGallery = null;
		}

		return videoGallery;
	}

	private static String getVideoGalleryRedirectUrl(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String regularURL = prefs.getString("videoGalleryRedirectUrl", null);
		String childUnsafeURL = prefs.getString("vGRUCS", null);
		// The "vGRUCS" URL takes priority only when the stored age gate has been passed; with no
		// such URL set, the regular one is returned either way, and it may be null.
		if (childUnsafeURL == null || AgeGateInfo.getStoredAgeGatePassed(context)) {
			return childUnsafeURL != null ? childUnsafeURL : regularURL;
		}
		return regularURL;
	}

	/**
	 * Returns whether Video Gallery URL exist or not.
	 * 
	 * @param context
	 * @return true if OK , false otherwise
	 */
	public static boolean isVideoGalleryUrlAvailable(Context context) {
		// Reflects only the stored redirect URL; it does not check the URL with a request.
		if (getVideoGalleryRedirectUrl(context) != null)
			return true;
		else
			return false;
	}

}
