/*
 * Google Play Games implementation of PlayServices, built on one static GameHelper whose API
 * client CloudSave also uses. onCreate creates and sets up the helper only after the user has
 * passed the age gate. Methods that use the helper check it for null first, so until then they do
 * nothing. The helper reports sign-in through the GameHelperListener callbacks, which send
 * achievement-connected or achievement-failed events through libO7. Achievement, save, load and
 * delete calls act only while the API client is connected.
 */
package com.soltavia.swampattack;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.soltavia.swampattack.googleplayservices.GameHelper;
import com.ixtenix.funnetworks.util.Logger;

class PlayServices_Google extends PlayServices implements GameHelper.GameHelperListener {
	private static final String TAG = "playservices";

	/**
	 * Static, so CloudSave can reach the API client through PlayServices_Google.mHelper; it stays
	 * null until onCreate runs after the age gate is passed.
	 */
	protected static GameHelper mHelper = null;

	protected MainActivity activity = null;

	// Code to identify activity for achievements
	final static int REQUEST_ACHIEVEMENTS = 10907;

	@Override
	public void onCreate(MainActivity mainActivity) {
		// Users who have not passed the age gate are signed out and mHelper is not created; the
		// later calls then do nothing.
		if (!MainActivity.getInstance().didUserPassAgeGate()) {
			signOut();
		} else {
			// Created once; a later onCreate keeps the existing helper, rebinds the activity and
			// calls setup with this listener again.
			if (mHelper == null) {
				mHelper = new GameHelper(mainActivity, 9);
				mHelper.enableDebugLog(false);
			}
			this.activity = mainActivity;
			mHelper.setup(this);
		}
	}

	@Override
	public void onStart() {
		if (mHelper != null)
			mHelper.onStart(activity);
	}

	@Override
	public void onStop() {
		if (mHelper != null)
			mHelper.onStop();
	}

	@Override
	public void onResume() {}

	@Override
	public void onPause() {}

	@Override
	public void onDestroy() {
		// No sign-out while the activity is being recreated for a configuration change such as
		// rotation, so the session survives it.
		if (mHelper != null && activity != null && !activity.isChangingConfigurations())
			mHelper.signOut();
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		Log.v(TAG, "Achievements: onActivityResult(" + requestCode + ", "
				+ responseCode + ")");
		if (mHelper == null) {
			return;
		}
		// When the achievements screen started with REQUEST_ACHIEVEMENTS asks for a reconnect, the
		// client is disconnected and the failure event is sent; any other result goes to the
		// helper.
		if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED && requestCode == REQUEST_ACHIEVEMENTS) {
			mHelper.disconnect();
			onSignInFailed();
		} else {
			mHelper.onActivityResult(requestCode, responseCode, data);
		}
	}

	@Override
	public void onSignInFailed() {
		Log.v(TAG, "Achievements: onSignInFailed called");
		if (mHelper != null) {
			libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_Achievement_Failed);
		}
	}

	@Override
	public void onSignInSucceeded() {
		Log.v(TAG, "Achievements: onSignInSucceeded called");
		if (mHelper != null) {
			libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_Achievement_Connected);
		}
	}

	@Override
	public void signIn() {
		if (mHelper != null) {
			mHelper.beginUserInitiatedSignIn();
		}
	}
	
	@Override
	public void signOut() {
		if (mHelper != null) {
			mHelper.signOut();
		}

	}

	@Override
	public boolean isSignedIn() {
		return mHelper != null ? mHelper.isSignedIn() : false;
	}

	@Override
	public void revealAchievement(String string_id) {
		// This null-and-connected guard repeats in each achievement method; calls made while not
		// connected are only logged and then dropped.
		GoogleApiClient gac = mHelper != null ? mHelper.getApiClient() : null;
		if (gac != null && gac.isConnected()) {
			Games.Achievements.reveal(gac, string_id);
		} else {
			Logger.debug("Achievements_Reveal: not signed in");
		}
	}

	@Override
	public void unlockAchievement(String string_id) {
		GoogleApiClient gac = mHelper != null ? mHelper.getApiClient() : null;
		if (gac != null && gac.isConnected()) {
			Games.Achievements.unlock(gac, string_id);
		} else {
			Logger.debug("Achievements_Unlock: not signed in");
		}
	}

	@Override
	public void increaseAchievement(String string_id, int inc) {
		GoogleApiClient gac = mHelper != null ? mHelper.getApiClient() : null;
		if (gac != null && gac.isConnected()) {
			Games.Achievements.increment(gac, string_id, inc);
		} else {
			Logger.debug("Achievements_Increase: not signed in");
		}
	}

	@Override
	public void showAchievementsUI() {
		GoogleApiClient gac = mHelper != null ? mHelper.getApiClient() : null;
		if (gac != null && gac.isConnected() && activity != null) {
			MainActivity mainActivity = MainActivity.getInstance();
			final Intent achievementsIntent = Games.Achievements
					.getAchievementsIntent(gac);
			mainActivity.startActivityForResult(achievementsIntent,
					REQUEST_ACHIEVEMENTS);
		} else {
			Logger.debug("Achievements_ShowUI: not signed in");
		}
	}

	@Override
	public void resetAllAchievements() {
	}

	@Override
	public void saveGame(String fileName) {
		Logger.debug("*** PlayServices_Google - saveGame - " + fileName);
		GoogleApiClient gac = mHelper != null ? mHelper.getApiClient() : null;
		// Saving also requires isSignedIn; when this check fails nothing is sent back, so no saved
		// or save-failed event follows.
		if (gac != null && gac.isConnected() && isSignedIn()) {
			Logger.debug("*** PlayServices_Google - saving - " + fileName);

			CloudSave.saveSnapshot(fileName);
		}
	}

	@Override
	public void loadGame(String fileName) throws Exception {
		if (MainActivity.getInstance().didUserPassAgeGate()) {
			GoogleApiClient gac = mHelper != null ? mHelper.getApiClient() : null;
			if (gac != null && gac.isConnected() && isSignedIn()) {
				CloudSave.downloadSnapshot(fileName);
			}
		}
	}

	@Override
	public void deleteGame() {
		GoogleApiClient gac = mHelper != null ? mHelper.getApiClient() : null;
		if (gac != null && gac.isConnected() && isSignedIn()) {
			// Both names that CloudSave handles are deleted, profile and achievements; each open
			// and delete runs asynchronously.
			CloudSave.deleteSnapshot("Redneck.dat");
			CloudSave.deleteSnapshot("RedneckA.dat");
		}
	}
}
