/*
 * Keeps grid state in the "prefs" shared preferences and decides when a GridChecker thread runs.
 * The constructor stores itself as the static instance and wipes grid data saved under a different
 * app version code. checkGrid allows one checker at a time and chooses download or refresh mode
 * from timestamps, push state and connectivity. A download counter also blocks new checks.
 * showGridButton loads the button image from cache, by download or from an older file, then
 * updates the view and fires the ready callback on the UI thread.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.push.PushNotifications;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class GridSetup {
	/**
	 * Last constructed GridSetup, read by the static gridDownloadRunning.
	 */
	private static GridSetup instance;
	protected SharedPreferences settings;
	protected GridChecker checker;
	protected GridManager gridManager;

	private boolean canShowGridButton = false;
	private Drawable gridButton;
	private String gridButtonPath;
	/**
	 * Count of downloads in progress, changed only through the synchronized methods.
	 */
	private int nDownloads;

	public GridSetup(GridManager gridManager) {
		instance = this;
		this.gridManager = gridManager;
		settings = this.gridManager.activity.getSharedPreferences("prefs",
				Activity.MODE_PRIVATE);
		// gridDataVersion defaults to 1 and is compared only when lastGridDownload is non-zero, so
		// data is cleared only after an earlier download.
		if (settings.getLong("lastGridDownload", 0) != 0
				&& settings.getInt("gridDataVersion", 1) != Util
						.getVersionCode(this.gridManager.activity)) {
			Log.d("Grid", "Old Grid data version "
					+ settings.getInt("gridDataVersion", 1) + " detected. Clearing...");
			
			if (!gridManager.activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE).contains("bsb_pid")) {
				// If PUSH notification still have not registered completely, force it
				PushNotifications.reRegister(gridManager.activity, true);
			}

			clearGrid();
		}
	}

	public void clearGrid() {
		SharedPreferences.Editor editor = settings.edit();
		if (settings.contains("updateUrl"))
			editor.remove("updateUrl");
		editor.putBoolean("shown", true);
		// Resetting lastGridDownload to 0 makes the next checkGrid start a download whatever the
		// schedule says.
		editor.putLong("lastGridDownload", 0);
		editor.putLong("videoGalleryTs", 0);
		editor.remove("gts");
		editor.commit();

		Util.removeData(gridManager.activity, "gridData");
		Util.removeData(gridManager.activity, "jsonResponseUnity");
	}

	public String getShowGridBtnName() throws JSONException {
		// Returns null until a download has stored the buttons array; a parse error also yields
		// null.
		if (settings.getLong("lastGridDownload", 0) != 0	&& settings.contains("buttons")) {
			String gridButton = null;
			try {
				JSONArray buttons = new JSONArray(settings.getString("buttons", null));

				// The 1-based index wraps past the end. For example, 3 buttons and gridPage 4 give
				// 5, then (5-1)%3+1 = 2, which selects the second button.
				int buttonIndex = settings.getInt("gridPage", 0)+1;
				if (buttonIndex > buttons.length())
					buttonIndex = (buttonIndex-1) % buttons.length() + 1;

				gridButton = buttons.getString(buttonIndex-1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (gridButton != null) {
				String gridButtonSize = gridManager.activity.getString(R.string.grid_button_size);
				// Replaces the 60.png suffix with the size from the grid_button_size resource.
				gridButton = gridButton.replace("60.png", gridButtonSize + ".png");
			}

			return gridButton;
		} else {
			return null;
		}
	}
	
	public void showGridButton() {
		try {
			String gridBtnName = getShowGridBtnName();

			URL localToSave = null;
			if (gridBtnName != null)
				localToSave = new URL(gridBtnName);

			if (gridBtnName != null) {
				// See if button exists in cache
				gridButton = Util.loadImage(gridManager.activity, localToSave);

				// If not, download it an add to cache
				if (gridButton == null) {
					if (Util.downloadToFile(gridManager.activity, localToSave) != null)
						gridButton = Util.loadImage(gridManager.activity, localToSave);
					else {
						// Try to find an older button if the download fails
						File[] files = gridManager.activity.getFilesDir().listFiles(
								new FilenameFilter() {
									@Override
									public boolean accept(java.io.File dir, String filename) {
										return filename.startsWith("F_button");
									}
								});
						if (files != null && files.length > 0) {
							localToSave = Util.createURL(files[0].getName());
							gridButton = Util.loadImage(gridManager.activity, localToSave);
						}
					}
				}
			}

			final ImageView extrabtn = (ImageView) gridManager.activity.findViewById(gridManager.gridButtonId);
			final URL readyUrl = localToSave;

			// The view and the state read by isCanShowGridButton are updated on the UI thread.
			// canShowGridButton is true only when a drawable was loaded.
			gridManager.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (extrabtn != null) {
						extrabtn.setImageDrawable(gridButton);
					}

					canShowGridButton = gridButton != null;

					// The local path comes from the URL actually loaded, which may be the fallback
					// file.
					gridButtonPath = canShowGridButton && readyUrl != null //
							? gridManager.activity.getFileStreamPath(Util.createFileName(readyUrl)).getAbsolutePath()
							: null;

					GridManager.OnGridReadyCallback onGridReadyCallback = gridManager.getOnGridReadyCallback();
					if (onGridReadyCallback != null) {
						onGridReadyCallback.onGridReady();
					}
				}
			});

		} catch (Exception e) {
			Log.w(GridManager.TAG, e.getMessage(), e);

		}

	}

	/**
	 * Checks whether the grid should be downloaded and starts the checker.
	 */
	public synchronized void checkGrid(boolean gotPushNotification, String pid, boolean showGridButton) {
		// A download still counted as running, or a checker that has not finished, makes the call
		// do nothing.
		if (downloadRunning()) {
			return;
		}

		if (checker != null) {
			return;
		}

		long lastDate = this.settings.getLong("lastGridDownload", 0);
		
		// Check if grid should be downloaded and shown when previous download was done on a different connectivity type (more bandwidth-wise)
		// that falls under precondition that it should've been shown
		boolean doShowGrid = false;
		boolean lastWasWifi = settings.getBoolean("lastConnectivityWasWifi", true);
		// Forces a download when the last one was not on Wi-Fi and Wi-Fi is now available,
		// provided the shown flag is set.
		if(settings.getBoolean("shown", true) && !lastWasWifi && Util.isWifi(gridManager.activity)) {
			doShowGrid = true;
		}

		// nextGridTs is stored as a string and defaults to one day after lastDate; an unparseable
		// value falls back to the same.
		String nextGridTsStr = this.settings.getString("nextGridTs", (lastDate + 24 * 60 * 60 * 1000) + "");
		Log.d("Grid", "nextGridTs = " + nextGridTsStr);
		long nextGridTs = 0;
		try {
			nextGridTs = Long.parseLong(nextGridTsStr);
		} catch (Exception e) {
			e.printStackTrace();
			nextGridTs = lastDate + 24 * 60 * 60 * 1000;
		}
		long now = System.currentTimeMillis();
		// Download is skipped only when now is before both nextGridTs and lastDate plus 24 hours,
		// no push, button request or Wi-Fi upgrade applies, and an earlier download exists. For
		// example, with lastDate 10:00 and nextGridTs 18:00, a call at 15:00 only refreshes, while
		// one at 19:00 downloads.
		if ((now < Math.min(nextGridTs, lastDate + 24 * 60 * 60 * 1000) && !gotPushNotification && !showGridButton
				&& !doShowGrid) && lastDate != 0) {
			checker = new GridChecker(this, false, gotPushNotification, pid);
		} else {
			checker = new GridChecker(this, true, gotPushNotification, pid);
			// The count rises here on the calling thread before the checker starts, so a second
			// checkGrid already sees a download running.
			downloadStarted();
		}

		checker.start();
	}
	
	/**
	 * Notifies that the grid download has started
	 */
	public synchronized void downloadStarted() {
		Logger.debug("==1050==", "downloadStarted");
		nDownloads++;
	}

	/**
	 * Notifies that the grid download has finished
	 */
	public synchronized void downloadFinished() {
		Logger.debug("==1050==", "downloadFinished");
		nDownloads--;
	}
	
	/**
	 * Returns whether there is a grid download running
	 */
	public synchronized boolean downloadRunning() {
		Logger.debug("==1050==", "downloadRunning = " + (nDownloads > 0));
		return nDownloads > 0;
	}
	
	/**
	 * Grid download state propagation
	 */
	public static boolean gridDownloadRunning() {
		return instance != null ? instance.downloadRunning() : false;
	}

	public boolean isCanShowGridButton() {
		// Also requires GridManager to return a grid HTML URL for the activity.
		return canShowGridButton && (GridManager.getGridHtmlUrl(gridManager.activity)) != null;
	}

	public Drawable getGridButtonDrawable() {
		return gridButton;
	}

	public String getGridButtonPath() {
		return gridButtonPath;
	}
}
