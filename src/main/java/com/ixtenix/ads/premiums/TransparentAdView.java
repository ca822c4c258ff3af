/*
 * A MoPub banner view shown as a floater ad, either directly over the activity's content root in
 * transparent mode or inside a FloaterDialog. When an ad loads, loadCustomEvent scans its HTML for
 * o7_ad_pos tokens and asks the TransparentAdViewListener whether they mark a floater, which sets
 * the mode. showAd then follows one of the two paths; in transparent mode, a hierarchy listener
 * installed by setRootListener moves any CloseableLayout added to the root into a new dialog. In
 * transparent mode, touches on fully transparent pixels of a cached snapshot are intercepted so
 * the ad's children do not get them. Attach and detach drive the listener's pause, resume, shown
 * and hidden callbacks.
 */
package com.ixtenix.ads.premiums;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.mopub.common.CloseableLayout;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.mraid.MraidBridge;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.premiums.listeners.DialogCallback;
import com.ixtenix.ads.premiums.listeners.TransparentAdViewListener;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.MoPubAdProvider;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransparentAdView extends MoPubView implements
        DialogCallback, MoPubView.BannerAdListener {

    private O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(getClass()
            .getSimpleName());

	/**
	 * Used without null checks throughout, so the constructor must receive a non-null listener.
	 */
	private TransparentAdViewListener mTransparentAdViewListener;
	
	/**
	 * Snapshot of the view used for transparency hit-tests, drawn through mCanvas; cleanUp
	 * releases both.
	 */
	private Bitmap mImage;

	private Canvas mCanvas;
    /**
     * Time in ms of the last snapshot; the initial 0 makes the first touch always draw one.
     */
    private long mBitmapLastCreated = 0L;

    /**
     * Attach count minus detach count; isActive is true only when it is exactly 1.
     */
    private int mAttached;
    /**
     * Set from the ad's HTML in loadCustomEvent; showAd uses it to choose between the root and
     * dialog paths.
     */
    private boolean mIsTransparent;
    private FloaterDialog mFloaterDialog;

    /**
     * Position tokens from the last ad HTML; emptied when floater and non-floater tokens are
     * mixed.
     */
    private Set<String> mPositions = new HashSet<String>();

    private String position;

    /**
     * Dialog theme passed to FloaterDialog, where 0 selects its default theme.
     */
    private int theme;

    private boolean is13Plus;


	public TransparentAdView(Context context, TransparentAdViewListener tavl) {
		super(context);
		
		mTransparentAdViewListener = tavl;
        // With autorefresh off, a new ad loads only when loadAd is called.
        setAutorefreshEnabled(false);

        // Get all callbacks from MoPub
        setBannerAdListener(this);
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In transparent mode, a touch is intercepted only when it lands on a fully transparent
        // pixel; on opaque pixels the children get it as usual.
        return (!mIsTransparent) ? super.onInterceptTouchEvent(ev)
                : isEventTargetTransparent(ev);
    }

    /**
     * This method will check if targeted pixel in MoPub ad view is transparent
     * @param event MotionEvent for this TouchEvent
     * @return <code>true</code> if the targeted pixel is transparent in the ad
     *         view bitmap
     */
    private synchronized boolean isEventTargetTransparent(MotionEvent event) {
        boolean result = false;

        try {

            // The snapshot is refreshed at most every 500 ms, so a hit-test may use an image up to
            // half a second old.
            createViewBitmap();

            // A missing bitmap, a null event or coordinates outside the bitmap leave the result
            // false.
            if (mImage != null && event != null && event.getX() >= 0
                    && event.getX() < mImage.getWidth() && event.getY() >= 0
                    && event.getY() < mImage.getHeight()) {
                int intColor = mImage.getPixel((int) event.getX(),
                        (int) event.getY());

                // ...Alpha (0 is transparent, 255 is solid)
                if (Color.alpha(intColor) <= 0) {
                    result = true;
                }
            }

        } catch (Exception e) {
            mLogger.error("MoPubTransparentViewExtension",
                    "Error while checking event target transparency ", e);
        }

        return result;
    }


	/**
	 * It will create <code>bitmap</code> of the ad.
	 */
    private synchronized void createViewBitmap() {
        long currTimestamp = new Date().getTime();

        // Only re-create the bitmap if it hasn't been created in the last
        // 500 ms.
        if (currTimestamp - mBitmapLastCreated > 500 && getWidth() > 0
                && getHeight() > 0) {

            // A new bitmap is allocated only when the view size changed; otherwise the existing
            // one is cleared and redrawn.
            if (mImage == null || mImage.getWidth() != getWidth()
                    || mImage.getHeight() != getHeight()) {

                if (mImage != null) {
                    mImage.recycle();
                }

                try {
                    mImage = Bitmap.createBitmap(getWidth(), getHeight(),
                            Bitmap.Config.ARGB_8888);
                    mCanvas = new Canvas(mImage);
                } catch (OutOfMemoryError e) {
                    // After an OutOfMemoryError no snapshot exists, so hit-tests return false
                    // until an allocation succeeds.
                    mImage = null;
                }
            }
            if (mImage != null) {
                // Clearing first is needed because draw paints over existing pixels, and stale
                // opaque pixels would hide transparent areas.
                mImage.eraseColor(Color.TRANSPARENT);
                draw(mCanvas);
                // The timestamp advances only after a successful draw, so a failed allocation is
                // retried on the next touch.
                mBitmapLastCreated = currTimestamp;
            }

        }
    }

	
	/**
	 * Should clean up resources used by this extension
	 */
	synchronized void cleanUp() {
		if (mImage != null) {
			mImage.recycle();
			mImage = null;
			mCanvas = null;
		}
	}

	@Override
	public void addView(final View v, ViewGroup.LayoutParams lp) {
        // Any MRAID web view inside the added view gets a transparent background, so the ad's
        // see-through areas stay see-through.
        MraidBridge.MraidWebView wv = findWebView(v);
		if (wv != null) {
			wv.setBackgroundColor(Color.TRANSPARENT);
            mLogger.debug("Making wv transparent");
		}

		// The add is posted to the main looper, so the child appears later, always with
		// MATCH_PARENT params; the given lp is not used.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				TransparentAdView.super.addView(v, new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
        mLogger.debug("onAttachedToWindow");
		super.onAttachedToWindow();

        synchronized (this) {
            mAttached++;
        }
        // Only the dialog mode pauses the host; a transparent floater leaves it running.
        if (!mIsTransparent) {
            mTransparentAdViewListener.softPause();
        }

        mTransparentAdViewListener.floaterAdShown(position, mIsTransparent);
	}

	@Override
	protected void onDetachedFromWindow() {
        mLogger.debug("onDetachedFromWindow");

		super.onDetachedFromWindow();
		synchronized (this) {
			mAttached--;
		}

        // Resume always.
        mTransparentAdViewListener.softResume();

        mTransparentAdViewListener.floaterAdHidden(mIsTransparent);
    }

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		mLogger.debug("onWindowFocusChanged = " + hasWindowFocus);
		super.onWindowFocusChanged(hasWindowFocus);
	}

	public boolean isActive() {
		synchronized (this) {
            return mAttached == 1;
		}
	}

	@Override
	protected void loadCustomEvent(String customEventClassName,
			Map<String, String> serverExtras) {

        mLogger.debug("loadCustomEvent");
        mLogger.debug("customEventClassName = " + customEventClassName);
        mLogger.debug("serverExtras = " + serverExtras);

		// The listener's banner load check is reset before the new ad is inspected.
		mTransparentAdViewListener.resetBannerLoadCheck();

		// The mode changes only when the server extras carry an HTML body; otherwise the previous
		// mIsTransparent stays.
		String html = serverExtras.get("Html-Response-Body");
		if (html != null) {
			setPositions(html);
			// Example: if one token is a floater and another is not, setPositions empties the set,
			// so isFloater is asked about an empty set.
			mIsTransparent = mTransparentAdViewListener.isFloater(mPositions);
		}

		super.loadCustomEvent(customEventClassName, serverExtras);
	}

	public void close() {
        // find content view
		View v = ((Activity) getContext()).findViewById(android.R.id.content);

        close(v);
	}

	@Override
	public void close(View v) {
        // find first webview
        mLogger.debug("close, v  = " + v);
        MraidBridge.MraidWebView wv = findWebView(v);
        mLogger.debug("close, wv = " + wv);
        // send close command
        if (wv != null) {
            // The ad is asked to close through its MRAID JavaScript API; nothing happens if no web
            // view is found.
            wv.loadUrl("javascript:mraid.close()");
        }
    }

	private static MraidBridge.MraidWebView findWebView(View v) {
        // DFS search
        MraidBridge.MraidWebView wv;
        if (v instanceof MraidBridge.MraidWebView) {
            wv = (MraidBridge.MraidWebView) v;

        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            wv = null;
            // The search is depth first and goes from the last child to the first, so the topmost
            // matching web view wins.
            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                wv = findWebView(vg.getChildAt(i));
                if (wv != null) {
                    break;
				}
			}
		} else {
            wv = null;
        }

        return wv;
    }

    /* Callback and listener for move *idx* from *from* to dialog */

    private void moveToDlg(ViewGroup from, View idx) {
        // The view must leave its current parent before the dialog's layout can take it.
        from.removeView(idx);

        // A new dialog is created only in transparent mode; otherwise the view goes to the dialog
        // already held in mFloaterDialog.
        if (mIsTransparent) {
            mFloaterDialog = new FloaterDialog(getContext(), theme, this);
        }
        mFloaterDialog.addView(idx);

        if (mIsTransparent) {
            mFloaterDialog.show();
        }
    }

    @Override
    public void removeDialogReference() {
		// Called by FloaterDialog after it dismisses itself, so hideAd then falls back to close()
		// on the content view.
		mFloaterDialog = null;
	}

    public void showAd(String position) {
        this.position = position;

		if (mIsTransparent) {
            ViewGroup root = (ViewGroup) (((Activity) getContext())
					.findViewById(android.R.id.content));
            root.addView(this);

        } else {
            // Each dialog-mode show creates a fresh dialog, replacing any earlier reference.
            mFloaterDialog = new FloaterDialog(getContext(), theme, this);
			mFloaterDialog.addView(this);
            mFloaterDialog.show();
        }
    }

    /**
     * close/dismiss ad from screen
     */
	public void hideAd() {
        // Without a dialog, the ad is closed via MRAID from the activity's content view; with one,
        // FloaterDialog.close hands its layout back to close(View) here.
        if (mFloaterDialog == null) {
            close();
        } else {
            mFloaterDialog.close();
        }
    }

	public void removeAd() {
		// If the view was attached, removing it triggers onDetachedFromWindow, which resumes the
		// host and reports the ad hidden before the bitmap is released.
		ViewParent parent = getParent();
		if (parent != null) {
            ((ViewGroup) parent).removeView(this);
        }
        cleanUp();
    }

    public void mark13Plus(boolean is13Plus) {
        this.is13Plus = is13Plus;
    }

    public boolean is13Plus() {
        return is13Plus;
    }

    String getName() {
        // Example: with is13Plus set the name is mopub-13plus, otherwise mopub.
        return "mopub" + (is13Plus ? "-13plus" : "");
    }

    private synchronized void setPositions(String html) {
            // Each match is o7_ad_pos followed by at least one letter, digit or underscore; the
            // set collapses duplicates.
            Pattern r = Pattern.compile("(o7_ad_pos[a-zA-Z0-9_]+)");
			Matcher m = r.matcher(html);

            mPositions.clear();
			while (m.find()) {
				mPositions.add(m.group(1));
			}

            int floaterNum = 0;
            int transparentNum = 0;
            // Each token is classified on its own by asking the listener about a one-element set.
            for (String position : mPositions) {
                Set<String> positions = new HashSet<String>();
                positions.add(position);
				if (mTransparentAdViewListener.isFloater(positions)) {
                    floaterNum++;
                } else {
                    transparentNum++;
                }
            }

            // mixed floater and non-floater positions: discard all
            if (floaterNum > 0 && transparentNum > 0) {
                // Example: classifications floater, floater, non-floater give 2 and 1, so the set
                // is cleared; 3 and 0 keep all three tokens.
                mPositions.clear();
            }

            mLogger.debug("mPositions = " + mPositions);
    }

	/**
	 * Returns the listener's positionInKeywords result for the requested position and the last
	 * parsed tokens.
	 */
	public boolean isPositionInKeywords(String position) {
		// Don't show TransparentAdView if requested position doesn't match
        // the acquired one
        if (mTransparentAdViewListener
                .positionInKeywords(position, mPositions)) {
			mLogger.debug("Won't show, requested position: " + position
                    + ", available mPositions: " + mPositions);
            return true;
        } else {
            return false;
        }
	}

	/*
     * Facade methods
	 */
	
	@Override
	public void setKeywords(String keywords) {
		super.setKeywords(keywords);
	}

	@Override
	public void loadAd() {
		super.loadAd();
	}

	@Override
	public void setAdUnitId(String adUnitId) {
		super.setAdUnitId(adUnitId);
	}

	public void setTheme(int theme) {
		this.theme = theme;
	}

	public boolean isTransparent() {
		return mIsTransparent;
	}

    /**
     * Returns the live set, which setPositions clears and refills on each load.
     */
    public Set<String> getPositions() {
        return mPositions;
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        mTransparentAdViewListener.onBannerLoaded();
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        // Only NO_FILL keeps its meaning; every other MoPub error is reported as OTHER.
        mTransparentAdViewListener.onBannerFailed(
                errorCode == MoPubErrorCode.NO_FILL ? O7LoadStatus.NO_FILL
                : O7LoadStatus.OTHER);
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        mTransparentAdViewListener.onBannerClicked();
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        mTransparentAdViewListener.onBannerExpanded();
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        mTransparentAdViewListener.onBannerCollapsed(banner.getActivity());
    }


    public void setRootListener(Activity a) {
        ViewGroup root = (ViewGroup) (a.findViewById(android.R.id.content));

        // This replaces any hierarchy listener already on the content root; clearRootListener with
        // the same activity removes it.
        root.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {

            @Override
            public void onChildViewRemoved(View parent, View child) {
                Logger.debug("- " + parent + " > " + child);
            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                Logger.debug("+ " + parent + " > " + child);

                // Only CloseableLayout children are moved into a dialog; other additions are just
                // logged.
                if (child instanceof CloseableLayout) {
                    moveToDlg((ViewGroup) parent, child);
                }
            }
        });
    }

    public void clearRootListener(Activity a) {
        ViewGroup root = (ViewGroup) (a.findViewById(android.R.id.content));
        root.setOnHierarchyChangeListener(null);
    }

    public String getProviderKeywords(boolean use13plus) {
        return MoPubAdProvider.stringifyKeywordParams(MoPubAdProvider.getKeywordParams(use13plus));
    }

    public String getProviderUnitID(boolean use13plus) {
        // Test mode takes priority over the flag; otherwise use13plus picks the 13Plus unit ID
        // over the regular one.
        return O7Ads.isTestMode() ? FloaterPlacements.testPremInterstitialUnitID
                : use13plus ? FloaterPlacements.premInterstitialUnitID13Plus
                        : FloaterPlacements.premInterstitialUnitID;
    }
}
