/*
 * Stores advertiser state as string values in the database's state table under fixed keys: a
 * rejected flag and a rewarded session. Each read and each write runs in its own transaction.
 * Reads receive a Pair of the value and a check flag, and a false flag raises
 * TamperedStoreException. The session is stored as JSON with totalPoints, sessionTime and
 * firstRun, and saveSession and loadSession must use the same key names.
 */
package com.cybeto.sdk.advertiser;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractStateStore;
import com.cybeto.sdk.common.TamperedStoreException;
import com.cybeto.sdk.common.db.DatabaseExecuteCallback;
import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class AdvertiserStateStore extends AbstractStateStore {

	private static final String KEY_REJECTED_ID = "rejected";
	private static final String KEY_SESSION = "session";

	/**
	 * Kept alongside the base class reference to reach getStateTable and executeInTransaction.
	 */
	private final AdvertiserDatabase database; 

	public AdvertiserStateStore(AdvertiserDatabase database) {
		super(database);
		this.database = database;
	}
	
	/**
	 * Loads the rejected status from database.
	 * 
	 * @return true if app is rejected, otherwise false. 
	 * @throws TamperedStoreException
	 */
	public boolean loadRejectedStatus() throws TamperedStoreException {
		Logger.debug(TAG, "Loading rejected status...");
		// A missing row yields null, and parseBoolean(null) is false. The parse ignores case, so a
		// stored "TRUE" loads as true and any other text loads as false.
		String rejectedS = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
			@Override
			public String doInDatabase(SQLiteDatabase db) {
				Pair<String, Boolean> pair = AdvertiserStateStore.this.database.getStateTable().get(db, KEY_REJECTED_ID, true);
				if (pair == null) {
					return null;
				} else {
					if (!pair.second) {
						throw new TamperedStoreException();
					}
					return pair.first;
				}
			}			
		});		
		Logger.debug(TAG, "Loaded rejected status: {0}", rejectedS );
		return Boolean.parseBoolean(rejectedS);
	}
	
	/**
	 * Saves the rejected status to database.
	 * 
	 * @param rejected Whether app is rejected or not. 
	 */
	public void saveRejectedStatus(final boolean rejected) {
		Logger.debug(TAG, "Saving rejected status {0}...", rejected);
		database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
			@Override
			public Void doInDatabase(SQLiteDatabase db) {
				// Written with Boolean.toString, so it is always "true" or "false" and parses back
				// exactly in loadRejectedStatus.
				database.getStateTable().put(db, KEY_REJECTED_ID, Boolean.toString(rejected));
				return null;
			}			
		});
		Logger.debug(TAG, "Saved rejected status");
	}
	
	/**
	 * Loads the session from database.
	 * 
	 * @return session if it exists, otherwise null.
	 * @throws TamperedStoreException
	 * @throws JSONException
	 */
	public RewardedSession loadSession() throws TamperedStoreException, JSONException {
		Logger.debug(TAG, "Loading session...");
		String sessionS = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
			@Override
			public String doInDatabase(SQLiteDatabase db) {
				Pair<String, Boolean> pair = AdvertiserStateStore.this.database.getStateTable().get(db, KEY_SESSION, true);
				if (pair == null) {
					return null;
				} else {
					if (!pair.second) {
						throw new TamperedStoreException();
					}
					return pair.first;
				}
			}			
		});
		
		RewardedSession session = null;
		// No stored session gives a null result, not an exception.
		if (sessionS != null) {
			JSONObject sessionJ = new JSONObject(sessionS);
			// totalPoints and sessionTime are required, and getInt or getLong throw JSONException
			// if either is missing.
			int totalPoints = sessionJ.getInt("totalPoints");
			long sessionTime = sessionJ.getLong("sessionTime");
			boolean firstRun = false;
			// firstRun is optional. A record saved without it loads with firstRun false.
			try {
                firstRun = sessionJ.getBoolean("firstRun");
            } catch (JSONException e) {
                Logger.debug(TAG, "missing firstRun in reward session");
            }

			session = new RewardedSession(totalPoints, sessionTime, firstRun);
		} 
		
		Logger.debug(TAG, "Loaded session: {0}", session);
		
		return session;
	}

	public void saveSession(final RewardedSession session) throws JSONException {
		// A null session is rejected before anything is built or written.
		Assert.notNull(session, "session must not be null");
		Logger.debug(TAG, "Saving session {0}...", session);
		
		// The JSON is built outside the transaction, so a JSONException from put happens before
		// the database is touched.
		final JSONObject sessionJ = new JSONObject();
		sessionJ.put("totalPoints", session.getTotalPoints());
		sessionJ.put("sessionTime", session.getSessionTime());
        sessionJ.put("firstRun", session.inFirstRun());

		database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
			@Override
			public Void doInDatabase(SQLiteDatabase db) {
				database.getStateTable().put(db, KEY_SESSION, sessionJ.toString());
				return null;
			}			
		});
		Logger.debug(TAG, "Saved session");
	}
	
	
}
