package com.ixtenix.funnetworks.ui.videogallery.webview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class VideoEnabledWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener  {

	private Activity activity;

	private boolean isVideoFullscreen; 										// Indicates if the video is being displayed using a custom view (typically full-screen)
	private FrameLayout videoViewContainer; 								// Used to show the Video view when the video view is in the fullscreen mode
	private CustomViewCallback videoViewCallback;
	private VideoEnabledWebView webView;


	/**
	 * Indicates a callback to be used when a video view is hidden or shown (the same WebChromeClient can be used for multiple WebView objects)
	 * @param webView The owner VideoEnabledWebView object
	 * @param activity The activity whose window is switched to and from fullscreen
	 */
	VideoEnabledWebChromeClient(VideoEnabledWebView webView, Activity activity) {
		super();
		this.webView = webView;
		this.isVideoFullscreen = false;
		this.activity = activity;
	}

	/**
	 * Notifies the class that the back key has been pressed by the user.
	 * If it returns false, the caller should handle the back key itself.
	 * @return Returns false if nothing is done, or true if fullscreen mode is left */
	boolean onBackPressed() {
		if (isVideoFullscreen) {
			onHideCustomView();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Only FrameLayout custom views are treated as video; other views are ignored and
		// fullscreen is not entered.
		if (view instanceof FrameLayout) {
			// A video wants to be shown
			FrameLayout frameLayout = (FrameLayout) view;
			View focusedChild = frameLayout.getFocusedChild();

			// Save video related variables
			this.isVideoFullscreen = true;
			this.videoViewContainer = frameLayout;
			this.videoViewCallback = callback;

			// Add the video view and show it
			webView.addView(this.videoViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			webView.setVisibility(View.VISIBLE);

			if (focusedChild instanceof android.widget.VideoView){
				// android video player
				android.widget.VideoView video = (android.widget.VideoView) focusedChild;

				video.setOnCompletionListener(this);
				video.setOnErrorListener(this);

			} else {
				// other video player
				if (webView != null && webView.getSettings().getJavaScriptEnabled() && focusedChild instanceof SurfaceView) {

					String js = "javascript:";
					js += "var _ytrp_html5_video_last;";
					js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
					js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";	{
					js += "_ytrp_html5_video_last = _ytrp_html5_video;";
					js += "function _ytrp_html5_video_ended() {";{
					js += "_VideoEnabledWebView.notifyVideoEnd();"; 	// Must match Javascript interface name of VideoEnabledWebView
					}
					js += "}";
					js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
					}
					js += "}";
					webView.loadUrl(js);
				}
			}
			toggledFullscreen(true);

		}
	}

	/**
	 * FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON are only ever added, including when leaving
	 * fullscreen; only orientation and system UI visibility switch between landscape/low-profile
	 * and portrait/visible.
	 */
	private void toggledFullscreen(boolean toggledFullScreen) {

		WindowManager.LayoutParams attrs = activity.getWindow()
				.getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		if (toggledFullScreen) {
			attrs.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else {
			attrs.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		activity.getWindow().setAttributes(attrs);

		if (toggledFullScreen) {

			activity.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE);
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_VISIBLE);
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		this.onShowCustomView(view, callback);
	}

	@Override
	public void onHideCustomView() {
		if (this.isVideoFullscreen) {
			this.webView.removeView(this.videoViewContainer);

			// Call back unless the callback belongs to the chromium webview
			if (this.videoViewCallback != null && !this.videoViewCallback.getClass().getName().contains(".chromium.")) {
				this.videoViewCallback.onCustomViewHidden();    // Notify the video view that it has been hidden
			}

			// Reset video related variables
			this.isVideoFullscreen = false;
			this.videoViewCallback = null;
			this.videoViewContainer = null;
			
			toggledFullscreen(false);

		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion restores portrait mode but does not remove the container or reset
		// isVideoFullscreen.
		toggledFullscreen(false);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false leaves error handling to the MediaPlayer, which then also calls
		// onCompletion.
		return false;
	}

	/**
	 * Indicator if the video is fullscreen. 
	 */
	boolean isVideoFullscreen() {
		return isVideoFullscreen;
	}
}
