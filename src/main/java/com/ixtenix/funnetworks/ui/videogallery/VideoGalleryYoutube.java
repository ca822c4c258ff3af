/*
 * Opens a gallery url outside the app through ActionUtils with request code 70, and treats the
 * user's return, by resume or activity result, as the end of the gallery. canOpenUrl accepts a url
 * only when a blocking HTTP request answers 200. openVideoGallery keeps the callback so onEvent
 * can call onVideoGalleryFinish later.
 */
package com.ixtenix.funnetworks.ui.videogallery;

import android.app.Activity;
import android.net.Uri;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;

import java.net.HttpURLConnection;

public class VideoGalleryYoutube extends VideoGalleryBase {

	private static final int REQUEST_CODE_EXTERNAL_YOUTUBE = 70;
	
	/**
	 * Held only between openVideoGallery and the first resume or result event after it, where it
	 * is cleared so finish is reported once.
	 */
	private VideoGalleryCallback callback;
	/**
	 * Set when the external app is launched; the next resume or activity-result event treats the
	 * gallery as finished.
	 */
	private boolean startedYoutubeApp = false;

	VideoGalleryYoutube(Activity activity, BigQueryTracker bigQueryTracker, EventBus eventBus) {
		super(activity, bigQueryTracker, eventBus);

	}

	@Override
	public void openVideoGallery(final String url, String room, final VideoGalleryCallback callback) {
		super.openVideoGallery(url, room, callback);
		this.callback = callback;
		if (callback != null)
			callback.onVideoGalleryStart();
		// Set here rather than in the posted runnable, so any resume event from this point on ends
		// the session, even one delivered before the launch runs.
		startedYoutubeApp  = true;
		
		Util.postOnMainThread(new Runnable() {
			@Override
			public void run() {
				ActionUtils.openByUri(mActivity, Uri.parse(url), REQUEST_CODE_EXTERNAL_YOUTUBE);	
			}
		});
		
	}
	
	@Override
	public void onEvent(int eventID, Object eventData) {

		switch (eventID) {
		case CommonEvents.MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME:
		// An activity result and a resume both end the session: onVideoGalleryFinish and
		// "gallery-exit" fire once, then the flag and callback are cleared.
		case CommonEvents.MAIN_ACTIVITY_ON_RESUME:
			if (startedYoutubeApp) {
				if (callback != null) {
					callback.onVideoGalleryFinish();
					callback = null;
				}
				sendEvent("gallery-exit");
				startedYoutubeApp = false;
			}
			break;
		default:
			throw new IllegalStateException("Unhandled event in AudioManager: "
					+ eventID);
		}
	}

	@Override
	boolean canOpenUrl(String url) {
		int statusCode = -1;
		
		try {
			MyHttpResponse resp = RESTClient.getResponse(url);
			statusCode = resp.getResponseCode();
			resp.closeConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An exception leaves statusCode at -1, so failures and any non-200 status return false.
		return (statusCode == HttpURLConnection.HTTP_OK);
	}

}
