/*
 * Connects the game to Google Play Games through a GameHelper that is driven by activity lifecycle
 * events from the shared EventBus. The constructor subscribes to create, start, stop and
 * activity-result events, and onEvent routes each one to the matching method. onCreate must run
 * first because it builds mHelper, which the helper-backed methods rely on. Achievement, score and
 * leaderboard calls go to the Games API when the client is connected, and unlock and submit
 * outcomes are recorded through Analytics. Sign-in success and failure are rebroadcast on the
 * EventBus as game sign-in events.
 */
package com.ixtenix.funnetworks.game;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.soltavia.swampattack.googleplayservices.GameHelper;

public class GoogleGameCenter implements GameCenter, EventListener, GameHelper.GameHelperListener {
	protected GameHelper mHelper;
	private Activity activity;
	private final EventBus eventBus;
	/**
	 * Request code for the achievement and leaderboard screens; onActivityResult checks it to spot
	 * a reconnect-required result.
	 */
	private static final int REQUEST_CODE = 5001;

	public GoogleGameCenter(Activity activity, EventBus eventBus) {
		this.activity = activity;
		this.eventBus = eventBus;
		
		eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_CREATE, this); // create
		eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_START, this); // start
        eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_STOP, this); // stop
        eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME, this); // activity result
	}	

	public void onCreate() {
		mHelper = new GameHelper(activity, 1);
		mHelper.enableDebugLog(true);
		// Caps automatic sign-in attempts at zero, so connecting waits for
		// beginUserInitiatedSignIn.
		mHelper.setMaxAutoSignInAttempts(0);
		// setup registers this object as the listener that receives onSignInSucceeded and
		// onSignInFailed.
		mHelper.setup(this);
	}

	public void onStart() {
		mHelper.onStart(activity);
	}

	public void onStop() {
		mHelper.onStop();
	}

	public void onActivityResult(int request, int response, Intent data) {
		// When a games screen opened here reports that a reconnect is required, the helper is
		// disconnected and a sign-in failure is broadcast. Every other result is passed to the
		// helper.
		if (request == REQUEST_CODE && response == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
	        mHelper.disconnect();
	        onSignInFailed();
		} else {
			mHelper.onActivityResult(request, response, data);
		}
	}

	/**
	 * Returns null when onCreate has not run yet or the helper throws.
	 */
	public GoogleApiClient getApiClient() {
		try {
			if (mHelper != null) {
				return mHelper.getApiClient();
			}
		} catch (Exception e) {
			//no op
		}
		return null;
	}

	public boolean isSignedIn() {
		return mHelper.isSignedIn();
	}

	public void beginUserInitiatedSignIn() {
		mHelper.beginUserInitiatedSignIn();
	}

	public void signOut() {
		mHelper.signOut();
	}

	protected void showAlert(String message) {
		mHelper.makeSimpleDialog(message).show();
	}

	protected void showAlert(String title, String message) {
		mHelper.makeSimpleDialog(title, message).show();
	}

	protected String getInvitationId() {
		return mHelper.getInvitationId();
	}

	protected void reconnectClient() {
		mHelper.reconnectClient();
	}

	protected boolean hasSignInError() {
		return mHelper.hasSignInError();
	}

	protected GameHelper.SignInFailureReason getSignInError() {
		return mHelper.getSignInError();
	}

	@Override
	public void onSignInFailed() {
		 eventBus.fireEvent(CommonEvents.GAME_SIGN_IN_FAILED);
	}

	@Override
	public void onSignInSucceeded() {
		eventBus.fireEvent(CommonEvents.GAME_SIGN_IN_SUCCEEDED);
	}


	@Override
	public boolean isConnected() {
		// Checks the client for null before asking whether it is connected.
		return getApiClient() == null ? false : getApiClient().isConnected();
	}

	@Override
	public String getPlayerId() {
		// Stays null when not connected or when the lookup throws.
		String playerId = null;
		if (isConnected()) {
			try {
				playerId = Games.Players.getCurrentPlayerId(mHelper.getApiClient());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return playerId;
	}

	@Override
	public boolean signIn() {
		// Returns true when it started a sign-in flow and false when the player was already signed
		// in.
		if (!isSignedIn()) {
			beginUserInitiatedSignIn();
			return true;
		}
		return false;
	}

	@Override
	public void unlockAchievement(int resId) {
		// The resource entry name serves as the analytics label, while the string value of the
		// same resource is the achievement id sent to Games.
		String actualTitle = activity.getResources().getResourceEntryName(resId);
		if (getApiClient().isConnected()) {
			try {
				Games.Achievements.unlock(getApiClient(), activity.getString(resId));
				// gcuser is logged as 1 only after the unlock call returns without throwing. Being
				// disconnected or hitting an exception logs 0.
				Analytics.logEvent("Achievement", "aid", actualTitle, "gcuser", "1");
			} catch (Exception e) {
				e.printStackTrace();
				Analytics.logEvent("Achievement", "aid", actualTitle, "gcuser", "0");
			}
		} else {
			Analytics.logEvent("Achievement", "aid", actualTitle, "gcuser", "0");
		}
	}

	@Override
	public void incrementAchievement(int resId, int hamsterCount, float percentage) {
		if (getApiClient().isConnected()) {
			try {
				// Adds hamsterCount steps to the incremental achievement. When disconnected
				// nothing happens, and exceptions are only printed.
				Games.Achievements.increment(getApiClient(), activity.getString(resId), hamsterCount);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setAchievementSteps(int resId, int hamsterCount, float percentage) {
		if (getApiClient().isConnected()) {
			try {
				// Sets the achievement's progress to hamsterCount steps instead of adding to it.
				Games.Achievements.setSteps(getApiClient(), activity.getString(resId), hamsterCount);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void submitScore(int resId, long gold, long diamonds) {
		String actualTitle = activity.getResources().getResourceEntryName(resId);
		if (getApiClient().isConnected()) {
			try {
				// Only gold is sent as the leaderboard score. Analytics follow the same 1/0
				// pattern as unlockAchievement.
				Games.Leaderboards.submitScore(getApiClient(), activity.getString(resId), gold);
				Analytics.logEvent("Leaderboard", "lbid", actualTitle, "gcuser", "1");
			} catch (Exception e) {
				e.printStackTrace();
				Analytics.logEvent("Leaderboard", "lbid", actualTitle, "gcuser", "0");
			}
		} else {
			Analytics.logEvent("Leaderboard", "lbid", actualTitle, "gcuser", "0");
		}
	}

	@Override
	public void getScore(String leaderBoardId, final GameCenterCallback callback) {
		if (getApiClient().isConnected()) {
			try {
				// Loads the player's all-time public score asynchronously. The callback gets the
				// raw score as a long only when the status is OK and a score exists; otherwise it
				// is never called.
				Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), leaderBoardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
					@Override
					public void onResult(Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult) {
						if (loadPlayerScoreResult!=null && loadPlayerScoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK 
								&& loadPlayerScoreResult.getScore() != null) {
							callback.callback(loadPlayerScoreResult.getScore().getRawScore());
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean openAchievements() {
		// Return value mirrors signIn: true means a sign-in flow was started instead of the
		// achievements screen.
		if (!isSignedIn()) {
			beginUserInitiatedSignIn();
			return true;
		} else {
			activity.startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), REQUEST_CODE);
			return false;
		}
	}

	@Override
	public boolean openLeaderboards(String leaderBoardId) {
		if (!isSignedIn()) {
			beginUserInitiatedSignIn();
			return true;
		} else {
			Intent intent;
			// A null id opens the list of all leaderboards; any other id opens that single
			// leaderboard.
			if (leaderBoardId == null) {
				intent = Games.Leaderboards.getAllLeaderboardsIntent(getApiClient());
			} else {
				intent = Games.Leaderboards.getLeaderboardIntent(getApiClient(), leaderBoardId);	
			}
			activity.startActivityForResult(intent, REQUEST_CODE);
			return false;
		}
	}

	@Override
	public void onEvent(int eventId, Object eventData) {
		switch (eventId) {
        case CommonEvents.MAIN_ACTIVITY_ON_CREATE: // create
        	onCreate();
        	break;
        case CommonEvents.MAIN_ACTIVITY_ON_START: // start
        	onStart();
        	break;
        case CommonEvents.MAIN_ACTIVITY_ON_STOP: // stop
        	onStop();
        	break;
        case CommonEvents.MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME: // activity result
            // Activity-result events carry an ActivityResult payload holding the request code,
            // result code and data.
            final ActivityResult activityResult = (ActivityResult) eventData;
        	onActivityResult(activityResult.getRequestCode(), activityResult.getResultCode(), activityResult.getData());
            break;
        default:
            // Only the four subscribed events are expected, so any other id throws.
            throw new IllegalStateException("Unknown eventId=" + eventId);
        }
	}
}
