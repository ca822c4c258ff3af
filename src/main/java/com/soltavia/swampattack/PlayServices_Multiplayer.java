/*
 * Abstract contract for multiplayer features: sending and accepting invitations, quick games,
 * sending raw data, player id and profile, scores and leaderboards, and disconnect handling, plus
 * a hook for activity results.
 */
package com.soltavia.swampattack;

import android.content.Intent;

abstract class PlayServices_Multiplayer {

	public abstract void onActivityResult(int requestCode, int responseCode,
			Intent intent);

	public abstract void mpInvitePlayers();

	public abstract void mpSeeInvitations();

	public abstract void mpAcceptInvitation();

	public abstract void startQuickGame();

	public abstract String getUniquePlayerId();

	public abstract void sendData(final byte[] data, final int len);

	public abstract void getProfileData();

	public abstract void increaseScore();

	public abstract void getTopScores();

	public abstract void getScoreAndIncrease();

	public abstract void checkInvites();

	public abstract void showLeaderboards();

	public abstract void disconnect();

	public abstract void onPlayerDisconnected();
}
