/*
 * Contract for a game-services backend: connection and sign-in state, achievement and leaderboard
 * updates, an asynchronous score read delivered through GameCenterCallback, and opening the
 * achievement or leaderboard screens.
 */
package com.ixtenix.funnetworks.game;

public interface GameCenter {
	 
	public static interface GameCenterCallback {
		public void callback(Object data);
	}
	
	public boolean isConnected();
	public String getPlayerId();
	public boolean signIn();
	public void signOut();
	public void unlockAchievement(int resId);
	public void incrementAchievement(int resId, int hamsterCount, float percentage);
	public void setAchievementSteps(int resId, int hamsterCount, float percentage);
	public void submitScore(int resId, long gold, long diamonds);
	public void getScore(String lBoardId, GameCenterCallback callback);
	public boolean openAchievements();
	public boolean openLeaderboards(String leaderBoardId);

}
