package com.soltavia.swampattack.googleplayservices;

import android.app.Activity;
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
	 * clientsToUse names the Play services clients as bits (1 games, 8 saved games); the client
	 * built here serves both.
	 */
	public GameHelper(Activity activity, int clientsToUse) {
		this.activity = activity;
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	/**
	 * Sets the listener; the client is built on the first call and kept after that.
	 */
	public void setup(GameHelperListener listener) {
		this.listener = listener;
		if (apiClient == null) {
			apiClient = new GoogleApiClient.Builder(activity).addConnectionCallbacks(this).build();
		}
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	public void onStart(Activity activity) {
		this.activity = activity;
		if (connectOnStart) {
			debugLog("onStart: connecting");
			apiClient.connect();
		}
	}

	public void onStop() {
		debugLog("onStop: disconnecting");
		apiClient.disconnect();
	}

	public void beginUserInitiatedSignIn() {
		connectOnStart = true;
		if (apiClient.isConnected()) {
			listener.onSignInSucceeded();
		} else {
			apiClient.connect();
		}
	}

	public boolean isSignedIn() {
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
	 * A games screen that ends with RESULT_RECONNECT_REQUIRED was left signed out.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		debugLog("onActivityResult(" + requestCode + ", " + responseCode + ")");
		if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			disconnect();
			listener.onSignInFailed();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("onConnected");
		listener.onSignInSucceeded();
	}

	private void debugLog(String message) {
		if (debugLog) {
			Log.d(TAG, message);
		}
	}
}
