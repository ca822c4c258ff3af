/*
 * Controls a button-driven flow that either launches O7VASTActivity2 or runs a caller-supplied
 * fallback Runnable. The constructor initialises O7VASTActivity2, records start and stop times of
 * its own activity in shared preferences, and precaches an ad. reportVGButtonImpression reads
 * those times and reports an impression only after the user has been away long enough. show()
 * reports a click, covers the screen with a progress dialog, picks the activity or the fallback,
 * then hides the dialog and reopens itself after a delay.
 */
package com.ixtenix.talkingfriends.vg;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.tracker.EventTrackerProvider;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import o7.org.nexage.sourcekit.vast.activity.O7VASTActivity2;

public class VG {

  private static final String TAG = "==984==";
  private static final String SHOW_TAG = "==921==";
  private static final long SESSION_LENGTH_SECONDS = 60 * 3;
  /**
   * One worker thread, so lifecycle writes and impression checks run in submission order and off
   * the UI thread.
   */
  private ExecutorService pool = Executors.newFixedThreadPool(1);
  private Dialog shownDialog;

  public interface VGCallback {};

  public boolean showAds;
  private Activity activity;
  public boolean isInDebugMode;
  /**
   * Nonzero while a show() is running or its cooldown has not yet elapsed; guarded by
   * synchronizing on this.
   */
  private int entered;

	public VG(final Activity activity, boolean isInDebugMode, boolean showAds) {
	  this.activity = activity;
	  this.showAds = showAds;
	  this.isInDebugMode = isInDebugMode;
	  // Sets a static flag, so the most recently constructed VG decides debug mode for
	  // O7VASTActivity2.
	  O7VASTActivity2.isInDebugMode = isInDebugMode;
	  initVG();

	  final Application app = activity.getApplication();
	  app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      
      @Override
      public void onActivityStopped(final Activity activity) {
        pool.execute(new Runnable() {
          
          @Override
          public void run() {
            // These callbacks fire for every activity of the application; only the activity this
            // VG was built with is recorded.
            if (activity == VG.this.activity) {
              Logger.debug(TAG, "onActivityStopped = " + activity);
              long now = System.currentTimeMillis();
              SharedPreferences prefs = activity.getSharedPreferences("com.ixtenix.vg", 0);
              SharedPreferences.Editor editor = prefs.edit();
              editor.putLong("last-vg-btn-act-stop", now);
              editor.commit();
            }
          }
        });
      }
      
      @Override
      public void onActivityStarted(final Activity activity) {
        pool.execute(new Runnable() {
          
          @Override
          public void run() {
            if (activity == VG.this.activity) {
              Logger.debug(TAG, "onActivityStarted = " + activity);
              long now = System.currentTimeMillis();
              SharedPreferences prefs = activity.getSharedPreferences("com.ixtenix.vg", 0);
              SharedPreferences.Editor editor = prefs.edit();
              editor.putLong("last-vg-btn-act-start", now);
              editor.commit();
            }
          }
        });
      }
      
      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }
      
      @Override
      public void onActivityResumed(Activity activity) {
      }
      
      @Override
      public void onActivityPaused(Activity activity) {
      }
      
      @Override
      public void onActivityDestroyed(Activity activity) {
        if (activity == VG.this.activity) {
          app.unregisterActivityLifecycleCallbacks(this);
        }
      }
      
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      }
    });
	  precacheAd();
	}

	public void reportVGButtonImpression() {
	  pool.execute(new Runnable() {
      
      @Override
      public void run() {
        SharedPreferences prefs = activity.getSharedPreferences("com.ixtenix.vg", 0);
        long lastStart = prefs.getLong("last-vg-btn-act-start", 0L);
        long lastStop = prefs.getLong("last-vg-btn-act-stop", 0L);
        Logger.debug(TAG, "lastStart = " + lastStart);
        Logger.debug(TAG, "lastStop = " + lastStop);
        // No start since the last stop, or no record at all, begins a new session stamped now. For
        // example, on the first call both values are 0, so lastStart becomes now and the gap
        // easily exceeds 180000 ms.
        if (lastStart < lastStop || (lastStart == 0 && lastStop == 0)) {
          //new session started
          long now = System.currentTimeMillis();
          lastStart = now;
          SharedPreferences.Editor editor = prefs.edit();
          editor.putLong("last-vg-btn-act-start", now);
          editor.commit();
        }
        //Impression is reported only if at least 3 min have passed
        //between last start and last stop
        if (lastStart - lastStop >= SESSION_LENGTH_SECONDS * 1000) {
          Logger.debug(TAG, "reporting vg btn imp");
          O7VASTActivity2.reportVGButtonImpression();
          //After reporting, replace stop with current time
          SharedPreferences.Editor editor = prefs.edit();
          // An immediate second call then sees start before stop, restamps start to about now and
          // finds a gap near zero, so the same session does not report twice.
          editor.putLong("last-vg-btn-act-stop", System.currentTimeMillis());
          editor.commit();
        }
      }
    });
    
  }

  /**
   * Also called by the constructor; passes the activity's event tracker to O7VASTActivity2 only
   * when the activity provides one.
   */
  public void initVG() {
    O7VASTActivity2.initVG(activity);
    if (activity instanceof EventTrackerProvider) {
      O7VASTActivity2.setEventTracker(((EventTrackerProvider) activity).getEventTracker());
    }
  }

	public VG(final Activity activity, boolean isInDebugMode) {
	  this(activity, isInDebugMode, false);
	}

	public void show(Runnable toBeShown) {
	  show(toBeShown, null);
	}

	private class DlgState {
	  boolean interrupted;
	};
	/**
	 * Builds a full-screen, non-cancelable dialog: a transparent root, a tinted frame filling it
	 * and a centred progress bar. Back presses are only logged, so they don't close it. Losing
	 * focus or being detached marks dlgState as interrupted, and regaining focus clears the mark.
	 */
	private void showProgress(final DlgState dlgState) {
	  shownDialog
	    = new ImmersiveDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
	    @Override
	    public void onBackPressed() {
	      Logger.debug(SHOW_TAG, "onBackPressed");
	    }

	    @Override
	    public void onDetachedFromWindow() {
	      Logger.debug(SHOW_TAG, "onDetachedFromWindow");
	      dlgState.interrupted = true;
	    }
	    @Override
      public void onWindowFocusChanged(boolean hasFocus) {
	      Logger.debug(SHOW_TAG, "onWindowFocusChanged = " + hasFocus);
        dlgState.interrupted = !hasFocus;
      }
	  };
	  RelativeLayout topLevel = new RelativeLayout(activity);
	  topLevel.setBackgroundColor(0);
	  FrameLayout fl = new FrameLayout(activity);
	  fl.setBackgroundColor((int) 0x88000000);
	  RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	  lp.addRule(RelativeLayout.CENTER_IN_PARENT);
	  fl.setLayoutParams(lp);
	  topLevel.addView(fl);
	  RelativeLayout pbContainer = new RelativeLayout(activity);
	  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	  pbContainer.setLayoutParams(params);
	  ProgressBar pb = new ProgressBar(activity);
	  RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	  params1.addRule(RelativeLayout.CENTER_IN_PARENT);
	  pb.setLayoutParams(params1);
	  pbContainer.addView(pb);
	  fl.addView(pbContainer);
	  shownDialog.setContentView(topLevel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	  shownDialog.setCancelable(false);
	  shownDialog.setOwnerActivity(activity);
	  shownDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes only the first SEARCH key event, with repeat count 0; other keys fall through.
        return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 ? true : false;
      }
    });
    try {
      shownDialog.show();
    } catch (Exception e) {
    }
	}

	private void hideProgress() {
	  try {
	    shownDialog.dismiss();
	  } catch (Exception e) {
	  }
	}

	public void show(final Runnable toBeShown, String eventAnalyticsScene) {
	  long delay;
	  // Only one call may run at a time: a call made while entered is nonzero returns without
	  // doing anything.
	  synchronized (this) {
	    if (entered != 0) {
	      Logger.debug(SHOW_TAG, "already running");
	      return;
	    }
	    entered ++;
	    // Default delay before the dialog hides and entered is decremented; the fallback branch
	    // sets it to 0.
	    delay = 1000;
	  }
	  try {
	    O7VASTActivity2.reportVGButtonClick(eventAnalyticsScene);
	    if (O7VASTActivity2.isValid()) {
	      class CoverHolder {
	        RelativeLayout cover;
	      }
	      final CoverHolder cover = new CoverHolder();
	      final DlgState dlgState = new DlgState();
	      // The dialog is built on the UI thread while the rest of this method goes on in the
	      // calling thread.
	      activity.runOnUiThread(new Runnable() {

	        @Override
	        public void run() {
	          showProgress(dlgState);
	        }
	      });
	      final boolean toBeShownVar;
	      // Takes the fallback when the old flow is forced, or when the new flow is not forced,
	      // ads are on, there is no paid ad and fetchAd returns false. For example, showAds false
	      // skips fetchAd and launches the activity.
	      if (O7VASTActivity2.forceOldVG() || (!O7VASTActivity2.forceNewVG() && showAds && !O7VASTActivity2.havePaidAd() && !O7VASTActivity2.fetchAd())) {
	        toBeShownVar = false;
	      } else {
	        toBeShownVar = true;
	      }
	      // If the dialog lost focus or detached by this point, neither path is taken and only the
	      // cancellation is reported.
	      if (dlgState.interrupted) {
	        //cleanup
	        Logger.debug(SHOW_TAG, "interrupted");
	        O7VASTActivity2.reportWaitCancelled();
	      } else {
	        if (toBeShownVar) {
	          Logger.debug(SHOW_TAG, "have ad, starting the new VG");
	          Intent intent = new Intent(activity, O7VASTActivity2.class);
	          intent.putExtra("showAds", showAds);
	          O7VASTActivity2.reportVGRedirect();
	          activity.startActivityForResult(intent, 193);
	        } else {
	          Logger.debug(SHOW_TAG, "no ad, falling back to the old VG");
	          new Handler(Looper.getMainLooper()).post(toBeShown);
	          delay = 0;
	          O7VASTActivity2.reportYTRedirect();
	        }
	      }
	      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

	        @Override
	        public void run() {
	          hideProgress();
	        }
	      }, delay);
	    } else {
	      // Without a valid O7VASTActivity2 no dialog is shown and the fallback runs directly;
	      // delay stays 1000, so further calls are blocked for one second.
	      new Handler(Looper.getMainLooper()).post(toBeShown);
	      O7VASTActivity2.reportYTRedirect();
	    }
	  } finally {
	    // Runs even if a call above throws, so the counter is released after the same delay as the
	    // dialog hide.
	    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

	      @Override
	      public void run() {
	        synchronized (VG.this) {
	          entered --;
	        }
	      }
	    }, delay);
	  }
	}

	/**
	 * Only with ads enabled; the precache is deferred through the ad manager until its setup has
	 * run.
	 */
	public void precacheAd() {
	  if (showAds) {
	    AdManager.getAdManagerCallback().getAdManager().addRunAfterSetupTask(
	        new Runnable() {
	          @Override
	          public void run() {
	            O7VASTActivity2.precacheAd();
	          }
	        }
	        );
	  }
	}
}
