package com.soltavia.swampattack;

import android.content.Intent;
import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.PlayerClient;
import com.amazon.ags.api.player.RequestPlayerResponse;

import java.util.EnumSet;

/**
 * Amazon GameCircle backend that supports achievements only; save, load, delete, reset, reveal and
 * sign-out do nothing here.
 */
class PlayServices_Amazon extends PlayServices {
	private static final String TAG = "playservices";

	protected MainActivity activity = null;

	// The first time that we connect to the Amazon service, we will
	// specify which features of the SDK the game intends to use.
	EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet
			.of(AmazonGamesFeature.Achievements);

	/**
	 * Non-null only between onServiceReady and the next onServiceNotReady or onDestroy; every use
	 * checks it first.
	 */
	AmazonGamesClient agsClient;

	@Override
	public void onCreate(MainActivity activity) {
		Log.v(TAG, "Amazon GameCircle: onCreate");
		this.activity = activity;
	}

	@Override
	public void onStart() {}
	
	@Override
	public void onStop() {}

	@Override
	public void onResume() {
		Log.v(TAG, "Amazon GameCircle: onResume");
		// When a amazon game call is returned, the game will call onPause,
		// and then call onResume when the client returns.
		// This game should still be responsive if the player has logged out
		// or unlinked their account, so we need to initialize the service.
		// In this case the game is only interested in achievements, but
		// other features, (such as leaderboards, cloud save, and whisper sync)
		// can also be specified. If the service is successfully initialized,
		// it will callback onServiceReady. Otherwise, it will callback
		// onServiceNotReady.
		AmazonGamesClient.initialize(activity, callback, myGameFeatures);
	}

	@Override
	public void onPause() {
		Log.v(TAG, "Amazon GameCircle: onPause");
		// Apps should be sure to call release during the onPause
		// callback after the app has made all outstanding requests.
		if (agsClient != null)
			AmazonGamesClient.release();
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "Amazon GameCircle: onDestroy");
		AmazonGamesClient.shutdown();
		agsClient = null;
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {}

	@Override
	public void signIn() {
		if (agsClient != null) {
			agsClient.showSignInPage();
		} else
			Log.v(TAG, "Error signIn: Amazon GameCircle isn't ready");
	}

	@Override
	public void signOut() {
	}

	@Override
	public boolean isSignedIn() {
		boolean answer = false;
		if (agsClient != null) {
			PlayerClient playerClient = agsClient.getPlayerClient();
			if (playerClient != null)
				answer = playerClient.isSignedIn();
		}
		return answer;
	}

	@Override
	public void revealAchievement(String string_id) {
	}

	@Override
	public void unlockAchievement(String string_id) {
		// 100 is the full percentage, so this marks the achievement complete.
		updateProgress(string_id, 100);
	}

	@Override
	public void increaseAchievement(String string_id, int inc) {
		// The int is divided by 1000 and used as a percentage, so inc 5000 gives 5%. The value is
		// the total progress, not an increment, so repeated calls do not add up.
		updateProgress(string_id, (float) inc / 1000.0f);
	}

	@Override
	public void showAchievementsUI() {
		if (agsClient != null) {
			if (AmazonGamesClient.isInitialized()) {
				final AchievementsClient acClient = agsClient.getAchievementsClient();
				if(acClient != null) {
					acClient.showAchievementsOverlay();
				}
			}
		}
	}

	@Override
	public void resetAllAchievements() {
	}

	@Override
	public void saveGame(String fileName) {
	}

	@Override
	public void loadGame(String fileName) {
	}

	@Override
	public void deleteGame() {
	}


	/**
	 * Keeps agsClient in step with the service state; on readiness it also reports the player id
	 * to native code.
	 */
	AmazonGamesCallback callback = new AmazonGamesCallback() {
		@Override
		public void onServiceNotReady(AmazonGamesStatus status) {
			agsClient = null;
			// Disable your integration with Amazon GameCircle.
			String err;
			switch (status) {
			case CANNOT_INITIALIZE:
				err = "The SDK failed to initialize properly";
				break;
			case INITIALIZING:
				err = "The SDK is in process of initializing";
				break;
			case NOT_AUTHENTICATED:
				err = "The device is not registered with an account";
				break;
			case NOT_AUTHORIZED:
				err = "The game is not authorized to use the device";
				break;
			default:
				err = "Unknown error " + status.toString();
			}
			Log.v(TAG, "Error: Can't initialize Amazon GameCircle, error: "
					+ err);
		}

		@Override
		public void onServiceReady(final AmazonGamesClient amazonGamesClient) {

			agsClient = amazonGamesClient;

			// Show the pop up sign-in view at the top of the game screen.
			agsClient.setPopUpLocation(PopUpLocation.TOP_CENTER);

			// Retrieve gamer's id.
			Log.v(TAG, "Initialized Amazon GameCircle");
			getPlayerAliasAndId();
		}
	};

	void getPlayerAliasAndId() {
		Log.v(TAG, "Amazon GameCircle: getPlayerID()");
		if (agsClient != null) {
			// Retrieve an instance of the player client
			final PlayerClient playerClient = agsClient.getPlayerClient();

			// Start a request to get the local player's data, and call getPlayerId
			// on the response to get the player's id.
			playerClient.getLocalPlayer().setCallback(new AGResponseCallback<RequestPlayerResponse>() {
				@Override
				public void onComplete(RequestPlayerResponse result) {
					// We recommend always checking for errors in the callback.
					if (result.isError()) {
						Log.v(TAG,
								"Amazon GameCircle: player is not logged in: "
										+ result.getError());
						// An empty id tells native code that no player is signed in.
						libO7.native_libO7_SendPlayServiceUserID("");
					} else {
						Player user = result.getPlayer();
						String gamerid = user.getPlayerId();
						Log.v(TAG, "Amazon GameCircle: got Player ID " + gamerid);
						libO7.native_libO7_SendPlayServiceUserID(gamerid);
					}
				}
			});
		}
	}

	/**
	 * Sets total progress, clamped to the range 0..100. It does nothing when the client is not
	 * initialized or not ready.
	 */
	void updateProgress(String string_id, float totalprogress) {
		if (AmazonGamesClient.isInitialized()) {
			if (agsClient != null) {
				// Sanitize new progress.
				if (totalprogress < 0)
					totalprogress = 0;
				if (totalprogress > 100)
					totalprogress = 100;

				// Retrieve an instance of the achievements client
				final AchievementsClient acClient = agsClient
						.getAchievementsClient();
				if (acClient != null) {
					AGResponseHandle<UpdateProgressResponse> handle = acClient.updateProgress(string_id,
							totalprogress);
					handle.setCallback(new AGResponseCallback<UpdateProgressResponse>() {
						@Override
						public void onComplete(UpdateProgressResponse result) {
							if (result.isError()) {
							}
						}
					});
					Log.i(TAG, "Calling UpdateProgress with string ID: " + string_id + ", Total Progress: " + totalprogress + "%.");
				}
			}
		}
	}
}
