/*
 * Wraps a GoogleApiClient for Play games sign-in. setup must be called first, because it builds
 * the client that every other call uses. onStart and onStop connect and disconnect along with the
 * activity, and connectOnStart decides whether onStart connects at all. Success reaches the
 * listener from onConnected, or directly when the client is already connected. Failure is reported
 * only when a games screen returns RESULT_RECONNECT_REQUIRED.
 */
package com.soltavia.swampattack.googleplayservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;

/**
 * Keeps the game's Play games services client: it builds the client, connects it once the player
 * asks to sign in and again each time the activity starts until the player signs out, and tells
 * its listener how signing in went.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks {

	/**
	 * Told of each sign-in that ends, on the thread that connected.
	 */
	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/**
	 * Why signing in failed; none fails with the services' stand-in, which always connects.
	 */
	public static class SignInFailureReason {
	}

	private static final String TAG = "GameHelper";

	private Activity activity;

	private GoogleApiClient apiClient;

	private GameHelperListener listener;

	private boolean debugLog;

	/**
	 * Set when the player asks to sign in and cleared when the connection is ended.
	 */
	private boolean connectOnStart;

	/**
	 * Starts that may sign in without the player asking; none by default.
	 */
	private int maxAutoSignInAttempts;
	private int autoSignInAttempts;

	/**
	 * clientsToUse names the Play services clients as bits (1 games, 8 saved games); the client
	 * built here serves both.
	 */
	public GameHelper(Activity activity, int clientsToUse) {
		this.activity = activity;
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	public void setMaxAutoSignInAttempts(int max) {
		maxAutoSignInAttempts = max;
	}

	/**
	 * Sets the listener; the client is built on the first call and kept after that.
	 */
	public void setup(GameHelperListener listener) {
		this.listener = listener;
		// Later calls only swap the listener; the callbacks stay registered on the first client.
		if (apiClient == null) {
			apiClient = new GoogleApiClient.Builder(activity).addConnectionCallbacks(this).build();
		}
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	public void onStart(Activity activity) {
		// The stored activity is replaced so that dialogs are built on the current one.
		this.activity = activity;
		// Each start without a pending sign-in uses one automatic attempt. With max 1, the first
		// start connects; after a sign-out, the next start finds 1 < 1 false and stays
		// disconnected. With the default of 0, no start signs in by itself.
		if (!connectOnStart && autoSignInAttempts < maxAutoSignInAttempts) {
			autoSignInAttempts++;
			connectOnStart = true;
		}
		if (connectOnStart) {
			debugLog("onStart: connecting");
			apiClient.connect();
		}
	}

	public void onStop() {
		debugLog("onStop: disconnecting");
		// connectOnStart is left set, so the next onStart connects again.
		apiClient.disconnect();
	}

	public void beginUserInitiatedSignIn() {
		connectOnStart = true;
		// An already connected client will not call onConnected again, so success is reported here
		// directly.
		if (apiClient.isConnected()) {
			listener.onSignInSucceeded();
		} else {
			apiClient.connect();
		}
	}

	public boolean isSignedIn() {
		// Unlike the other calls, this one checks for null, so it can run before setup.
		return apiClient != null && apiClient.isConnected();
	}

	public void signOut() {
		debugLog("signOut");
		disconnect();
	}

	/**
	 * Ends the connection; it is made again only when the player asks to sign in.
	 */
	public void disconnect() {
		connectOnStart = false;
		apiClient.disconnect();
	}

	/**
	 * Ends the connection and makes it again.
	 */
	public void reconnectClient() {
		// connectOnStart is left as it is, so whether later starts connect does not change.
		apiClient.disconnect();
		apiClient.connect();
	}

	/**
	 * Signing in ends only in success or in the player's own sign-out, so there is no error.
	 */
	public boolean hasSignInError() {
		return false;
	}

	public SignInFailureReason getSignInError() {
		return null;
	}

	/**
	 * The invitation the game was started from; the services' stand-in brings none.
	 */
	public String getInvitationId() {
		return null;
	}

	public Dialog makeSimpleDialog(String message) {
		return new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).create();
	}

	public Dialog makeSimpleDialog(String title, String message) {
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setNeutralButton(android.R.string.ok, null).create();
	}

	/**
	 * A games screen that ends with RESULT_RECONNECT_REQUIRED was left signed out.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		debugLog("onActivityResult(" + requestCode + ", " + responseCode + ")");
		if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			// This clears connectOnStart, so later starts do not connect until the player asks
			// again.
			disconnect();
			listener.onSignInFailed();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("onConnected");
		// Every connect that succeeds, including the one on each onStart, reports success again.
		listener.onSignInSucceeded();
	}

	private void debugLog(String message) {
		if (debugLog) {
			Log.d(TAG, message);
		}
	}
}
