/*
 * Abstract contract for a game-services backend. The activity forwards its lifecycle callbacks and
 * activity results to it, and the game calls sign-in, achievement and save-game operations through
 * it. PlayServices_Google and PlayServices_Amazon extend it, and loadGame is the only method
 * declared to throw.
 */
package com.soltavia.swampattack;

import android.content.Intent;

abstract class PlayServices {


	public abstract void onCreate(MainActivity mainActivity);

	public abstract void onStart();

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onStop();

	public abstract void onDestroy();

	public abstract void onActivityResult(int requestCode, int resultCode,
			Intent data);

	public abstract void signIn();
	
	public abstract void signOut();
	
	public abstract boolean isSignedIn();
	
	
	public abstract void revealAchievement(String string_id);
	
	public abstract void unlockAchievement(String string_id);
	
	public abstract void increaseAchievement(String string_id, int inc);
	
	public abstract void showAchievementsUI();
	
	public abstract void resetAllAchievements();
	
	public abstract void saveGame(String fileName);
	
	public abstract void loadGame(String fileName) throws Exception;
	
	public abstract void deleteGame();
	
}
