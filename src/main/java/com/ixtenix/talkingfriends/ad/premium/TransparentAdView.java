/*
 * Shows an ad in one of two ways: as a see-through overlay placed directly in the activity's
 * content view, or inside a full-screen dialog. In overlay mode, touches are taken from the ad's
 * children only where the ad is fully transparent. Each test redraws the view into an off-screen
 * bitmap, throttled, and reads the alpha of the pixel under the finger. Closing looks up the MRAID
 * web view in the view tree and runs mraid.close() inside it. In dialog mode, removing the ad from
 * the dialog's frame also dismisses the dialog.
 */
package com.ixtenix.talkingfriends.ad.premium;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mopub.mobileads.MoPubView;
import com.mopub.mraid.MraidBridge;
import com.ixtenix.funnetworks.util.Logger;

import java.util.Date;

public class TransparentAdView extends MoPubView {
	
	/**
	 * Selects overlay mode (true) or dialog mode (false) for showAd, moveToDlg and touch
	 * interception.
	 */
	protected boolean isTransparent;
	protected String position;
	private int positionInWaterfall;
	private boolean is13Plus;
	private Bitmap image;
	private Canvas canvas;
	/**
	 * Attaches minus detaches, changed only under this object's lock; isActive reads it under the
	 * same lock.
	 */
	private int attached;
	/**
	 * Dialog holding the ad, or null in overlay mode or after the dialog's frame removed a child.
	 */
	private PremiumDialog dlg;
	private int theme;
	/**
	 * Wall-clock milliseconds of the last successful redraw, used to throttle createViewBitmap.
	 */
	private long bitmapLastCreated = 0;
	
	public TransparentAdView(Context context) {
        super(context);
    }
	
	boolean isTransparent() {
		return isTransparent;
	}

	/**
	 * In overlay mode the gesture is intercepted only where the ad is see-through at the touch
	 * point, so opaque ad content still reaches the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isTransparent) {
			return super.onInterceptTouchEvent(ev);
		}
		return isEventTargetTransparent(ev);
	}

	/**
	 * Returns false on any exception, when no bitmap exists, or when the touch lies outside it; a
	 * touch at (10.7, 3.2) reads pixel (10, 3) and yields true only if its alpha is 0.
	 */
	private synchronized boolean isEventTargetTransparent(MotionEvent ev) {
		boolean result = false;
		try {
			// May reuse a bitmap drawn up to 500 ms earlier, so the test can see slightly stale
			// content.
			createViewBitmap();
			if (image != null && ev != null) {
				if (ev.getX() >= 0 && ev.getX() < image.getWidth() &&
						ev.getY() >= 0 && ev.getY() < image.getHeight()) {
					int pixel = image.getPixel((int) ev.getX(), (int) ev.getY());
					int alpha = Color.alpha(pixel);
					result = alpha <= 0;	
				}
			}
		} catch (Exception e) {
			Logger.error("MoPubTransparentViewExtension", "Error while checking event target transparency ", e);		
		}
		return result;
	}

	// Redraws the view into an off-screen bitmap at most every 500 ms
	private synchronized void createViewBitmap() {
		long time = new Date().getTime();
		// Also skipped while the view has no size yet; the previous bitmap, possibly null, is then
		// kept.
		if (time - bitmapLastCreated > 500 && getWidth() > 0 && getHeight() > 0) {
			// A new bitmap is made only the first time or after a size change, and the old one is
			// recycled first to free its pixels.
			if (image == null || image.getWidth() != getWidth() || image.getHeight() != getHeight()) {
				if (image != null) {
					image.recycle();
				}
				try {
					image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);				
					canvas = new Canvas(image);
				} catch(OutOfMemoryError e) {
					image = null;
				}
			}		
			if (image != null) {
				// Clearing is needed because draw paints over existing pixels; leftovers would
				// make transparent areas read as opaque.
				image.eraseColor(Color.TRANSPARENT);
				draw(canvas);
				// Advanced only after a successful draw, so a failed allocation is retried on the
				// next touch.
				bitmapLastCreated = time;
			}
		}
	}
	
	/**
	 * Frees the hit-test bitmap; a later touch in overlay mode allocates a new one.
	 */
	synchronized void cleanUp() {
		if (image != null) {
			image.recycle();
			image = null;
			canvas = null;
		}
		
	}
	
	/**
	 * Any MRAID web view inside the added view gets a transparent background so the alpha test can
	 * see through it; the supplied params are ignored in favour of match-parent.
	 */
	@Override
	public void addView(final View view, ViewGroup.LayoutParams params) {
		MraidBridge.MraidWebView wv = findWebView(view);
		if (wv != null) {
			wv.setBackgroundColor(Color.TRANSPARENT);
			Logger.debug("==1190==", "Making wv transparent");
		}
		
		// Add the view later on the main thread, filling the whole ad view
		Handler handler =  new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			@Override
			public void run() {
				TransparentAdView.super.addView(view, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
		
	}
	
	@Override
	protected void onAttachedToWindow() {
		Logger.debug("==1190==", "onAttachedToWindow");
		super.onAttachedToWindow();
		synchronized (this) {
			attached++;	
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		Logger.debug("==1190==", "onDetachedFromWindow");
		super.onDetachedFromWindow();
		synchronized (this) {
			attached--;	
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		Logger.debug("==1190==", "onWindowFocusChanged = " + hasWindowFocus);
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	/**
	 * True only when attaches exceed detaches by exactly one.
	 */
	boolean isActive() {		
		synchronized (this) {		
			return attached == 1;
		}
	}
	
	/**
	 * Searches the whole activity content view, so it may reach a web view outside this ad; the
	 * context must be an Activity.
	 */
	void close() {
		final View v = ((Activity)getContext()).findViewById(android.R.id.content); 
		close(v);
	}

	/**
	 * Does nothing when no MRAID web view lies under v.
	 */
	void close(View v) {
		Logger.debug("==1190==", "close, v  = " + v);
		MraidBridge.MraidWebView wv = TransparentAdView.findWebView(v);
		Logger.debug("==1190==", "close, wv = " + wv);
		if (wv != null) {
			wv.loadUrl("javascript:mraid.close()");	
		}			
	}
	
	/**
	 * Depth-first search that visits children from last to first, i.e. topmost in drawing order
	 * first, and returns the first match or null.
	 */
	private static MraidBridge.MraidWebView findWebView(View v) {
		MraidBridge.MraidWebView wv = null;
		if (v instanceof MraidBridge.MraidWebView) {
			wv = (MraidBridge.MraidWebView) v;
		} else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int cc = vg.getChildCount();
			for (int i = cc - 1 ; i >= 0 ; i--) {
				wv = TransparentAdView.findWebView(vg.getChildAt(i));
				if (wv != null) {
					break;
				}
			}
		} 		
		return wv;
	}

	/**
	 * In overlay mode a new dialog is created and shown; otherwise the dialog made by showAd
	 * receives v.
	 */
	void moveToDlg(ViewGroup root, final View v) {	
		root.removeView(v);			
		if (isTransparent) {
			dlg = new PremiumDialog(getContext());
		}		
		dlg.addView(v);
		if (isTransparent) {
			dlg.show();
		}			
	}

	/**
	 * Overlay mode places this view on top of the activity's content, while dialog mode wraps it
	 * in a new full-screen dialog; both require an Activity context.
	 */
	void showAd(final String position) {
		this.position = position;
		if (isTransparent) {				
			ViewGroup viewContainer = (ViewGroup) ((Activity)getContext()).findViewById(android.R.id.content);
			viewContainer.addView(TransparentAdView.this);			
		} else {			
			dlg = new PremiumDialog(getContext());
			dlg.addView(TransparentAdView.this);					
			dlg.show();
		}
	}

	/**
	 * Both paths end in mraid.close(): with a dialog the search is limited to its frame, without
	 * one the whole content view is searched.
	 */
	void hideAd() {
		if (dlg == null) {
			close();
		} else {
			dlg.close();
		}
	}
	
	/**
	 * If the parent is the dialog's frame, this removal also dismisses the dialog and clears dlg.
	 */
	void removeAd() {
		ViewParent parent = getParent();
		if (parent != null) {
			((ViewGroup)parent).removeView(TransparentAdView.this);
		}
		cleanUp();
	}

	void clicked() {
	}
	
	void setTheme(int theme) {
		this.theme = theme;
	}
	
	void markPositionInWaterfall(int positionInWaterfall) {
		this.positionInWaterfall = positionInWaterfall;
	}
	
	int positionInWaterfall() {
		return positionInWaterfall;
	}
	
	void mark13Plus(boolean is13Plus) {
		this.is13Plus = is13Plus;
	}
	
	boolean is13Plus() {
		return is13Plus;
	}
	
	/**
	 * Yields "mopub" or "mopub-13plus" depending on mark13Plus.
	 */
	String getName() {
		return "mopub" + (is13Plus ? "-13plus" : ""); 
	}
	
	/**
	 * Non-cancelable dialog whose content is a full-size frame; removing a view from that frame
	 * dismisses it.
	 */
	private class PremiumDialog extends Dialog {
		
		private Activity main;
		private PremiumFrameLayout fl;

		PremiumDialog(Context context) {			
			// A theme of 0 means none was set, so a translucent full-screen style is used.
			super(context, TransparentAdView.this.theme == 0 ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : TransparentAdView.this.theme);
			main = (Activity)context;
			fl = new PremiumFrameLayout(getContext());
			setContentView(fl, 
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, 
							ViewGroup.LayoutParams.MATCH_PARENT));
			setCancelable(false);
			setOnKeyListener(new OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					// Swallows the first search-key press; repeats and all other keys get default
					// handling.
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						if (event.getRepeatCount() == 0) {
							return true;
						}
					}
					return false;
				}				
			});
		}
				
		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);	
		}
		
		@Override
		public void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}
		
		void addView(View v) {
			fl.addView(v);
		}
		
		void removeView(View v) {
			fl.removeView(v);
		}
		
		@Override
		public void show() {
			// The window is shown non-focusable with the activity's system UI visibility copied so
			// it matches the activity's full-screen state, and the flag is cleared afterwards so
			// the dialog can take key input.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			getWindow().getDecorView().setSystemUiVisibility(main.getWindow().getDecorView().getSystemUiVisibility());
			super.show();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		
		@Override
		public void onBackPressed() {
			close();
		}

		void close() {
			TransparentAdView.this.close(fl);
		}
		
		private class PremiumFrameLayout extends FrameLayout {

			PremiumFrameLayout(Context context) {
				super(context);
			}
			
			@Override
			public void addView(View v) {
				super.addView(v);
				Logger.debug("==1190==", "addView = " + v);		
			}
			
			@Override
			public void removeView(View v) {
				super.removeView(v);
				Logger.debug("==1190==", "removeView = " + v);
				dismiss();
				// Clearing the outer field makes hideAd fall back to searching the content view.
				TransparentAdView.this.dlg = null;
			}
		}
	}
		
}
