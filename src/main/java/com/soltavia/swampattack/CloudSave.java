/*
 * Syncs local save files with Google Play Games snapshots whose names are the file name prefixed
 * with SNAPSHOT_PREFIX, using the API client held by PlayServices_Google.mHelper. saveSnapshot
 * opens or creates the snapshot on an AsyncTask background thread and settles conflicts there with
 * processSnapshotOpenResult. Then, on the UI thread, it reads the file from app storage and
 * commits it. downloadSnapshot runs getSnapshot in the background, which leaves the contents in
 * the static mSaveGameData, and then writes them to a .cloud file. Outcomes go out through libO7
 * as profile events for Redneck.dat and as achievements events for any other name.
 */
package com.soltavia.swampattack;

import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.ixtenix.funnetworks.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// Google cloud client for saving profile
public final class CloudSave {
	/**
	 * Shared between getSnapshot on a background thread and downloadSnapshot's onPostExecute; set
	 * to null when reading the contents fails, and left as it was when no snapshot is resolved.
	 */
	static byte[] mSaveGameData;

	static SnapshotMetadata metaData;

	private static final String TAG = "CloudSave";

	/**
	 * processSnapshotOpenResult increments its count before comparing, so starting from 0 it calls
	 * resolveConflict at most three times: counts 1 and 2 recurse, and count 3 logs, toasts and
	 * returns null without examining the third result.
	 */
	private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

	/**
	 * Prepended to every snapshot name, so Redneck.dat is stored in the cloud as
	 * testsh4_Redneck.dat.
	 */
	private static final String SNAPSHOT_PREFIX = "testsh4_";

	private static void showDebugToast(String msg) {
		MainActivity.getInstance().showToast(msg);
	}

	private static void cloudProfileDoesNotExists() {
		libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_CloudProfileDoesNotExists);
	}

	private static void cloudProfileExists() {
		libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_CloudProfileExists);
	}

	private static void cloudProfileSaved() {
		libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_CloudProfileSaved);
	}

	private static void cloudProfileSaveFailed() {
		libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_CloudProfileSaveFailed);
	}

	private static void cloudAchievementsSaveFailed() {
		libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_CloudAchievementsSaveFailed);
	}

	private static void cloudAchievementsSaved() {
		libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_CloudAchievementsSaved);
	}

	private static void cloudAchievementsExists() {
		libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_CloudAchievementsExists);
	}

	private static void cloudProfileLoadFailed() {
		libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_CloudProfileLoadFailed);
	}

	private static void cloudAchievementsLoadFailed() {
		libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_CloudAchievementsLoadFailed);
	}
	
	/**
	 * Replaces the snapshot's payload with data and commits it with desc as its description;
	 * commitAndClose also closes the snapshot, so it cannot be written again afterwards.
	 */
	private static PendingResult<Snapshots.CommitSnapshotResult> writeSnapshot(
			Snapshot snapshot, byte[] data, String desc) {
		// Set the data payload for the snapshot
		snapshot.getSnapshotContents().writeBytes(data);
		// Create the change operation
		SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
				.setDescription(desc).build();
		// Commit the operation
		return Games.Snapshots.commitAndClose(
				PlayServices_Google.mHelper.getApiClient(), snapshot, metadataChange);
	}
	
	static void saveSnapshot(final String fileName) {
		Logger.error("CloudSave", "*** CloudSave - saveSnapshot - " + fileName);
		AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {

			// Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
			// background step with its results visible; it stays null when open throws or no
			// snapshot is resolved.
			private Snapshot mResolvedSnapshotBg;

			@Override
			protected Snapshots.OpenSnapshotResult doInBackground(
					Void... arg0) {
				// Stays null if open throws; no snapshot is resolved then, and the outer catch in
				// onPostExecute only logs, so no save-failed event is sent in that case.
				Snapshots.OpenSnapshotResult result = null;
				try {
					// The true argument creates the snapshot when none exists, so a first save
					// does not fail with not-found; await blocks, which is why this runs in
					// doInBackground.
					result = Games.Snapshots
							.open(PlayServices_Google.mHelper.getApiClient(),
									SNAPSHOT_PREFIX + fileName, true)
							.await();
					// Conflict resolution also awaits, so it is done here on the background thread
					// rather than in onPostExecute.
					mResolvedSnapshotBg = processSnapshotOpenResult(result, 0);
				} catch (Exception e) {
					Logger.error("CloudSave", "*** CloudSave - saveSnapshot - exception: ", e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(
					Snapshots.OpenSnapshotResult result) {

				Logger.info("CloudSave", "*** CloudSave - saveSnapshot onPostExecute - " + result);

				try {
					Snapshot mResolvedSnapshot = mResolvedSnapshotBg;
					if (mResolvedSnapshot != null) {
						// Read file to save from local storage
						ContextWrapper contextWrapper = new ContextWrapper(
								MainActivity.getInstance());
						String path = contextWrapper.getFilesDir().getPath();

						File file = new File(path, fileName);

						// File.length gives 0 for a missing file, and the whole file is read into
						// one buffer of that size.
						int bytes = (int) file.length();
						byte[] buffer = new byte[bytes];
						int read = 0;
						try {
							read = new FileInputStream(file).read(buffer);
						} catch (Exception e) {
							Logger.error("CloudSave", "*** CloudSave - saveSnapshot - exception: ", e);
						}

						// read stays 0 when the file is missing, because the FileInputStream
						// constructor throws, and also when the file is empty, since reading into
						// a zero-length buffer returns 0; either way a save-failed event is sent
						// and nothing is committed.
						if (read == 0) {
							if (fileName.equals("Redneck.dat")) {
								CloudSave.cloudProfileSaveFailed();
							} else {
								CloudSave
										.cloudAchievementsSaveFailed();
							}
						} else {
							CloudSave.writeSnapshot(
									mResolvedSnapshot, buffer,
									"empty comment");
							CloudSave.showDebugToast("Saved to cloud"
									+ fileName);

							if (fileName.equals("Redneck.dat")) {
								CloudSave.cloudProfileSaved();
							} else {
								CloudSave.cloudAchievementsSaved();
								CloudSave.showDebugToast("Acheivements saved to cloud");
							}
						}
					} else {
						// Reached whenever no snapshot was resolved, such as an open status other
						// than OK or contents-unavailable, or conflicts left after the retries.
						CloudSave
								.showDebugToast("Can't save to cloud, unresolved conflict");

						Logger.error("CloudSave", "*** cloudSave - saveSnapshot: Error opening snapshot: "
								+ result.toString());

						if (fileName.equals("Redneck.dat")) {
							Logger.error("CloudSave", "*** cloudSave - saveSnapshot: save failed - profile");
							CloudSave.cloudProfileSaveFailed();
						} else {
							Logger.error("CloudSave", "*** cloudSave - saveSnapshot: save failed - achievements");
							CloudSave
									.cloudAchievementsSaveFailed();
						}
					}
				} catch (Exception e) {
					Logger.error("CloudSave", e.getMessage());
				}

			}
		};

		task.execute();

	}

	/**
	 * Blocks on resolveConflict, so it must run off the UI thread. OK and contents-unavailable
	 * return the opened snapshot; a conflict is resolved and the new open result is examined again
	 * recursively; every other status, or running out of retries, gives null.
	 */
	static Snapshot processSnapshotOpenResult(
			Snapshots.OpenSnapshotResult result, int retryCount) {
		Snapshot mResolvedSnapshot = null;
		retryCount++;
		final int status = result.getStatus().getStatusCode();

		Logger.info("CloudSave", "Save Result status: " + status);

		if (status == GamesStatusCodes.STATUS_OK) {
			return result.getSnapshot();
		} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
			return result.getSnapshot();
		} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
			Snapshot snapshot = result.getSnapshot();
			Snapshot conflictSnapshot = result.getConflictingSnapshot();

			// Resolve between conflicts by selecting the newest of the
			// conflicting snapshots.
			mResolvedSnapshot = snapshot;

			// Strict comparison: with equal timestamps the snapshot from the open result is kept,
			// and only a strictly newer conflicting snapshot replaces it.
			if (snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot
					.getMetadata().getLastModifiedTimestamp()) {
				mResolvedSnapshot = conflictSnapshot;
			}

			// The resolve result can itself report another conflict, which is why it is fed back
			// into this method.
			Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots
					.resolveConflict(
							PlayServices_Google.mHelper.getApiClient(),
							result.getConflictId(), mResolvedSnapshot)
					.await();

			if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
				// Recursively attempt again
				return processSnapshotOpenResult(resolveResult, retryCount);
			} else {
				// Failed, log error and show Toast to the user
				String message = "Could not resolve snapshot conflicts";
				Logger.error("CloudSave", message);
				showDebugToast(message);
			}
		} // end else if (status == STATUS_SNAPSHOT_CONFLICT)

		return null;
	}


	/**
	 * Downloads the named snapshot and stores it beside the local file with a ".cloud" suffix,
	 * then sends an exists or load-failed event. This path never uploads
	 * anything.
	 */
	static void downloadSnapshot(final String fileName) {

		// doInBackground blocks in getSnapshot, and onPostExecute on the UI thread turns the
		// returned status into a file write and an event.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				Integer resultStatus = null;

				CloudSave.showDebugToast("Getting snapshot "
						+ fileName + " from cloud");

				Logger.error("CloudSave", "Getting snapshot " + fileName + " from cloud");

				resultStatus = getSnapshot(fileName);

				return resultStatus;
			}

			@Override
			protected void onPostExecute(Integer resultStatus) {
				try {

					// Not-found maps to does-not-exist only for Redneck.dat; for RedneckA.dat it
					// fails both this test and the OK test, so the last branch sends an
					// achievements load-failed event.
					if (resultStatus == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND
							&& fileName.equals("Redneck.dat")) {
						CloudSave.cloudProfileDoesNotExists();
					} else if (resultStatus == GamesStatusCodes.STATUS_OK
							&& mSaveGameData != null) {

						try {
							// Every name other than RedneckA.dat is written as Redneck.dat.cloud;
							// downloads go only to .cloud names, so they never overwrite the local
							// .dat files.
							String dlFileToSave = "Redneck.dat.cloud";
							if (fileName.equals("RedneckA.dat")) {
								dlFileToSave = "RedneckA.dat.cloud";
							}
							FileOutputStream fos = new FileOutputStream(
									MainActivity.getInstance()
											.getFilesDir()
											+ "/" + dlFileToSave);

							fos.write(mSaveGameData);
							fos.close();

							Logger.error("CloudSave", "Downloaded " + fileName + " from cloud");
							CloudSave.showDebugToast("Downloaded "
									+ fileName + " from cloud");

							if (fileName.equals("Redneck.dat")) {
								CloudSave.cloudProfileExists();
							} else {
								CloudSave.cloudAchievementsExists();
							}
						} catch (IOException e) {
							Logger.error("CloudSave", "IOException while riting loaded file");
							if (fileName.equals("Redneck.dat")) {
								CloudSave.cloudProfileLoadFailed();
							} else {
								CloudSave
										.cloudAchievementsLoadFailed();
							}
						}
					} else {

						CloudSave.showDebugToast("ERROR: " + resultStatus);

						if (fileName.equals("Redneck.dat")) {
							CloudSave.cloudProfileLoadFailed();
						} else {
							CloudSave.cloudAchievementsLoadFailed();
						}
					}
				} catch (Exception e) {
					Logger.error("CloudSave", "Uncaught exception", e);
				}
			}
		};

		task.execute();
	}


	/**
	 * Blocking, so call it off the UI thread. Opens without creating, settles a conflict through
	 * processSnapshotOpenResult, reads the contents into mSaveGameData and metaData, and returns
	 * the status code, with a settled conflict reported as STATUS_OK.
	 */
	static Integer getSnapshot(String fileName) {

		Integer returnValue = null;
		try {
			Snapshots.OpenSnapshotResult result = Games.Snapshots
					.open(PlayServices_Google.mHelper.getApiClient(),
							SNAPSHOT_PREFIX + fileName, false).await();
			int status = result.getStatus().getStatusCode();

			Snapshot mResolvedSnapshot = null;

			if (status == GamesStatusCodes.STATUS_OK) {
				mResolvedSnapshot = result.getSnapshot();
			} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
				mResolvedSnapshot = processSnapshotOpenResult(result, 0);
				if (mResolvedSnapshot != null) {
					status = GamesStatusCodes.STATUS_OK;
				} else {
					Logger.warning("CloudSave", "Conflict was not resolved automatically");
				}
			} else {
				Logger.error("CloudSave", "Error while loading: " + status);
				Logger.error("CloudSave", Log
						.getStackTraceString(new Exception()));
			}

			if (mResolvedSnapshot != null) {
				try {
					mSaveGameData = mResolvedSnapshot.getSnapshotContents()
							.readFully();
					metaData = mResolvedSnapshot.getMetadata();
				} catch (Exception e) {
					Logger.error("CloudSave", "Error while reading snapshot contents: "
							+ e.getMessage());
					// With mSaveGameData null, downloadSnapshot fails its OK check even when
					// status is STATUS_OK, and it sends a load-failed event.
					mSaveGameData = null;
				}
			}
			returnValue = status;

		} catch (IllegalStateException e) {
			Logger.error("CloudSave", "IllegalStateException:"
					+ e.getMessage());
			// Returns 1 instead of a status from the service; since this is neither STATUS_OK nor
			// STATUS_SNAPSHOT_NOT_FOUND, downloadSnapshot sends a load-failed event.
			returnValue = 1;
		}

		return returnValue;
	}

	/**
	 * Deletes the named snapshot if there is one; nothing is sent back to native code.
	 */
	static void deleteSnapshot(String fileName) {
		// Uses a result callback rather than await, so this does not block the calling thread.
		final GoogleApiClient gac = PlayServices_Google.mHelper.getApiClient();
		Games.Snapshots.open(gac, SNAPSHOT_PREFIX + fileName, false).setResultCallback(
				new ResultCallback<Snapshots.OpenSnapshotResult>() {
					@Override
					public void onResult(Snapshots.OpenSnapshotResult result) {
						// With no snapshot, because the open failed or found nothing, the call
						// ends silently.
						if (result.getSnapshot() != null) {
							Games.Snapshots.delete(gac, result.getSnapshot().getMetadata());
						}
					}
				});
	}
}
