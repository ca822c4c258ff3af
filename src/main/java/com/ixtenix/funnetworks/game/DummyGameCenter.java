/*
 * A no-op GameCenter. Every query reports that it is not connected and has no player id (null),
 * and signIn and the open methods report false. Sign-out, achievement and score calls do nothing.
 */
package com.ixtenix.funnetworks.game;

public class DummyGameCenter implements GameCenter {

	@Override
	public boolean isConnected() {		
		return false;
	}

	@Override
	public String getPlayerId() {
		return null;
	}

	@Override
	public boolean signIn() {
		return false;
	}

	@Override
	public void signOut() {	
	}

	@Override
	public void unlockAchievement(int resId) {	
	}

	@Override
	public void incrementAchievement(int resId, int hamsterCount, float percentage) {	
	}

	@Override
	public void setAchievementSteps(int resId, int hamsterCount, float percentage) {	
	}

	@Override
	public void submitScore(int resId, long gold, long diamonds) {	
	}

	@Override
	public void getScore(String leaderboardId, GameCenterCallback callback) {
	}

	@Override
	public boolean openAchievements() {		
		return false;
	}

	@Override
	public boolean openLeaderboards(String leaderBoardId) {
		return false;
	}

}
