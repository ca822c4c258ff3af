/*
 * Runs one grid check on a background thread. It either performs a full grid download through the
 * GridManager or, when no download is due, refreshes the grid button and the ad providers. The
 * finally block clears GridSetup.checker, which lets checkGrid start another checker.
 */
package com.ixtenix.funnetworks.grid;

import com.ixtenix.funnetworks.util.Log;

/**
 * Grid data download thread
 */
public class GridChecker extends Thread {
	// should perform actual grid download
	private boolean shouldDownload;
	// is grid download received through a push notification
	private boolean gotPushNotification;
	private String pid;
	protected GridSetup gridSetup;

	public GridChecker(GridSetup gridSetup, boolean shouldDownload,
			boolean gotPushNotification, String pid) {
		super(GridChecker.class.getSimpleName());
		this.gridSetup = gridSetup;
		this.shouldDownload = shouldDownload;
		this.gotPushNotification = gotPushNotification;
		this.pid = pid;
	}

	@Override
	public void run() {
		try {
			if (shouldDownload) {
				gridSetup.gridManager.setupGrid(gotPushNotification, pid);
			} else {
				// With a pid, the button is shown before ad setup; without one, it is shown after
				// this branch.
				if (pid != null) {
					gridSetup.showGridButton();
				}

				Runnable setupAds = new Runnable() {
					@Override
					public void run() {
						GridManager.setupAdProviders(gridSetup.gridManager.adProvidersCallback,
								gridSetup.gridManager.activity, false);
						GridManager.setupVideoAdProviders(gridSetup.gridManager.videoAdProvidersCallback,
								gridSetup.gridManager.activity, false);
					}
				};

				// Runs ad setup once now, then passes the same runnable to
				// periodicAdListDownloadMaybe.
				setupAds.run();
				GridManager.periodicAdListDownloadMaybe(setupAds, gridSetup.gridManager.activity);
			}

			if (pid == null) {
				gridSetup.showGridButton();
			}
		} catch (Exception e) {
			Log.w(GridManager.TAG, e.getMessage(), e);
		} finally {
			gridSetup.checker = null;
		}
	}
}
