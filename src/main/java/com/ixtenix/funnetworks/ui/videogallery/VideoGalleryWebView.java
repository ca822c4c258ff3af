/*
 * Shows a gallery url inside a VideoGalleryDialog and reports its end with a "gallery-exit" event
 * and an onVideoGalleryFinish callback. canOpenUrl first checks the url with a blocking HTTP
 * request. openVideoGallery then builds and shows the dialog on the main thread. onEvent cleans up
 * on the next resume if the dialog was closed without its dismiss listener having run.
 */
package com.ixtenix.funnetworks.ui.videogallery;

import android.app.Activity;
import android.content.DialogInterface;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.ui.videogallery.webview.VideoGalleryDialog;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;

import java.net.HttpURLConnection;

public class VideoGalleryWebView extends VideoGalleryBase{
	
	private static final String TAG = VideoGalleryWebView.class.getSimpleName();

	private VideoGalleryDialog videoGalleryDialog;
	/**
	 * True from the moment the dialog is shown until an exit has been reported, so the resume
	 * handler sends "gallery-exit" only when the dismiss listener has not already done so.
	 */
	private boolean shownDialog = false;

	VideoGalleryWebView(Activity activity, BigQueryTracker bigQueryTracker, EventBus eventBus){
		super(activity, bigQueryTracker, eventBus);
	}

	@Override
	public void onEvent(int eventID, Object eventData) {
		switch(eventID){
		case CommonEvents.MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME:
			break;
		case CommonEvents.MAIN_ACTIVITY_ON_RESUME:
			//Dismiss the dialog if it is not showing when we get the MAIN_ACTIVITY_ON_RESUME event
			Logger.debug(TAG, "Received event MAIN_ACTIVITY_ON_RESUME");
			if(videoGalleryDialog != null && !videoGalleryDialog.isShowing()){
				if(shownDialog){
					//If we had previously shown the dialog but it is not showing by this point, send the gallery exit event
					Logger.debug(TAG, "Sending 'gallery-exit' event from onEvent()");
					sendEvent("gallery-exit");
					shownDialog = false;
				}
				if(videoGalleryDialog != null)
					videoGalleryDialog.dismiss();
				videoGalleryDialog = null;
			}
			break;
		// Only the activity-result and resume events are handled here; any other event id throws.
		default: throw new IllegalStateException("Unhandled event in VideoGalleryWebView: " + eventID);
		}
	}

	@Override
	void openVideoGallery(final String url, String room, final VideoGalleryCallback callback) {
		super.openVideoGallery(url, room, callback);

		if(url == null){
			Logger.debug(TAG, "Called openVideoGalleryViewWithUrl with null url");
			return;
		}

		//Strip o7internal marker from url before loading it in the webview
		final String urlStripped = url.replace("o7internal", "");
		// The start callback runs on the calling thread, before the dialog is created on the main
		// thread.
		if(callback != null)
			callback.onVideoGalleryStart();
		Util.postOnMainThread(new Runnable() {
			@Override
			public void run() {
				videoGalleryDialog = new VideoGalleryDialog(mActivity);
				videoGalleryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Logger.debug(TAG, "Dialog dismissing");
						sendEvent("gallery-exit");
						shownDialog = false;
						if(callback != null)
							callback.onVideoGalleryFinish();
					}
				});
				videoGalleryDialog.loadUrl(urlStripped);
				videoGalleryDialog.show();
				shownDialog = true;
			}
		});
	}

	@Override
	boolean canOpenUrl(String url) {
		int statusCode = -1;
		
		try {
			MyHttpResponse resp = RESTClient.getResponse(url);
			statusCode = resp .getResponseCode();
			resp.closeConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception leaves statusCode at -1, so unreachable urls and every non-200 reply,
		// redirects included, return false.
		return (statusCode == HttpURLConnection.HTTP_OK);
	}
}
