/*
 * Manages a single auto-shown news item: it parses the item from incoming JSON, prepares its
 * creatives and controls when it may become ready. The shown flag, the last-shown session ID and
 * the last-shown time persist in the "prefs" SharedPreferences and are mirrored in fields loaded
 * by init. Non-fresh data is dropped while the shown flag is set. Readiness is held back while the
 * tracker's current session ID equals the last-shown one, and a NEW_SESSION event from the
 * EventBus releases it. Changes to the pending flag are broadcast as NEWS_PENDING events.
 */
package com.ixtenix.funnetworks.promo.news.auto;

import android.content.SharedPreferences;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.promo.news.NewsPreparer;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.auto.AutoNewsEventReporter;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.Date;

import org.json.JSONObject;

public class AutoNewsManager extends NewsManager implements EventListener {

	// Keys for shared preferences
	private final String NEWS_SHOWN_PREF_KEY = "AutoNewsManager.News.Shown";
	private final String NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY = "AutoNewsManager.News.LastShownSessionId";
	private final String NEWS_LAST_SHOWN_TIME_PREF_KEY = "AutoNewsManager.News.LastShownTime";

	/**
	 * Only setNewsPending changes this flag, and it does so only when the value actually changes.
	 */
	private boolean isNewsPending;

	private SharedPreferences prefs;

	/**
	 * This is the tracker session ID at the last show. It is 0 when nothing is stored, and a
	 * rewarded push request also resets it to 0.
	 */
	private int lastNewsShownSessionId;
	/**
	 * Defaults to the epoch. It only moves forward through setLastNewsShownTime until an
	 * aggressive clear resets it.
	 */
	private Date lastNewsShownTime;
	
	/**
	 * Holds the context whose ready transition was deferred because it arrived in the same session
	 * as the last show. onNewSession releases it and clear drops it.
	 */
	private NewsContext sessionNewsReadyContext;
	
	@Override
	public void init() {
		Log.d(TAG, "Initing...");
		
		// prefs is only assigned here, and every pref read or write in this class goes through it,
		// so init must run first.
		prefs = getContext().getSharedPreferences("prefs", 0);
		
		lastNewsShownSessionId = prefs.getInt(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY, 0);
		// A missing key falls back to time 0, so any real timestamp counts as later.
		lastNewsShownTime = new Date(prefs.getLong(NEWS_LAST_SHOWN_TIME_PREF_KEY, new Date(0).getTime()));
		
		super.init();
		
		// -22: new session event
		EventBus.getInstance().addListener(CommonEvents.NEW_SESSION, this);
		
		Log.d(TAG, String.format("Done, cache=%s, lastShownSessionId=%d, lastShownTime=%s", getCacheDirPath(), lastNewsShownSessionId, lastNewsShownTime));
	}
	
	@Override
	protected void initNewsData(JSONObject newsData, Date timestamp, boolean isFresh) {
		boolean newsAlreadyShown;
		
		Log.d(TAG, String.format("Initing news data (timestamp=%s, fresh=%b)...", timestamp, isFresh));
		
		// Once a context exists, non-fresh data is ignored, so cached data does not replace news
		// already in progress.
		if (!isFresh && (null != getCurrentNewsContext())) {
			Log.d(TAG, "News data already inited (no fresh data)");
			return;
		}

		// With non-fresh data, a persisted shown flag drops the news before parsing. With fresh
		// data, the flag is removed and parsing continues.
		newsAlreadyShown = checkAndHandleNewsAlreadyShown(isFresh);
		if (newsAlreadyShown) {
			clear(false);
			return;
		}
		
		boolean isNewsValid;
		NewsData newsDataTmp = null;
		JSONObject newsDataJSON;
		
		// If "pc" is absent, parsing is skipped and the null check below clears state.
		newsDataJSON = newsData.optJSONObject("pc");
		if (null != newsDataJSON) {
			newsDataTmp = parseNewsData(newsDataJSON.optJSONObject("nC"));
		}
		
		if (null == newsDataTmp) {
			clear(false);
			return;
		}
		
		isNewsValid = validateNewsData(newsDataTmp);
		if (!isNewsValid) {
			clear(false);
			return;
		}
	
		// A true rewardedPushRequest resets the last-shown session to 0. After that, onNewsReady
		// defers only while the tracker session ID is also 0.
		boolean pushedGrid = newsData.optBoolean("rewardedPushRequest");
		if (pushedGrid) {
			setNewsLastShownSessionId(0);
		}
				
		NewsPreparer newsPreparer = new NewsPreparer();
		newsPreparer.setNewsData(newsDataTmp);
		newsPreparer.setEventReporter(getNewsEventReporter());
		newsPreparer.setImageHandlerPool(getImageHandlerPool());
		newsPreparer.setCacheDirPath(getCacheDirPath());		
		newsPreparer.init();
		
		setCurrentNewsContext(new NewsContext(newsDataTmp, newsPreparer));
		
		// The pending flag is set only after setCurrentNewsContext, because setNewsPending ignores
		// any context that is not current.
		setNewsReady(getCurrentNewsContext(), false, true);
		setNewsPending(getCurrentNewsContext(), true, true);
		
		Log.d(TAG, "News data valid: " + newsDataTmp);
		
		prepareNewsCreatives(getCurrentNewsContext());		
	}
	
	@Override
	public void clear(boolean aggresive) {
		// An aggressive clear resets the in-memory session ID and time and removes all three keys.
		// A plain clear leaves them persisted.
		if (aggresive) {
			lastNewsShownSessionId = 0;
			lastNewsShownTime = new Date(0);
			
			SharedPreferences.Editor edit = prefs.edit();
			
			edit.remove(NEWS_SHOWN_PREF_KEY);
			edit.remove(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY);
			edit.remove(NEWS_LAST_SHOWN_TIME_PREF_KEY);

			edit.commit();
		}
		
		super.clear(aggresive);
		
		sessionNewsReadyContext = null;
		// getCurrentNewsContext() always passes setNewsPending's identity check, so pending is
		// forced to false and reported if it was true.
		setNewsPending(getCurrentNewsContext(), false, true);
	}
	
	@Override
	public void clearPrefs() {
		super.clearPrefs();
		
		SharedPreferences.Editor edit = prefs.edit();
			
		edit.remove(NEWS_SHOWN_PREF_KEY);
		edit.remove(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY);
		edit.remove(NEWS_LAST_SHOWN_TIME_PREF_KEY);
		
		edit.commit();
	}
	
	/**
	 * Releases at most one deferred context into the ready state and then forgets it, so a second
	 * new session does nothing.
	 */
	public void onNewSession() {
		if (null != sessionNewsReadyContext) {
			setNewsReady(sessionNewsReadyContext, true, true);
			sessionNewsReadyContext = null;
		}				
	}
	
	/**
	 * Returns true only for non-fresh data with the shown flag set, after reporting the skip. With
	 * fresh data the flag is removed and false is returned.
	 */
	private boolean checkAndHandleNewsAlreadyShown(boolean isFresh) {
		boolean wasNewsAlreadyShown = false;
		
		if (prefs.getBoolean(NEWS_SHOWN_PREF_KEY, false)) {
			boolean clearNewsShown = false;
			if (!isFresh && !clearNewsShown) {
				Log.d(TAG, "This news has already been shown");
	 						
		 		((AutoNewsEventReporter) getNewsEventReporter()).onNewsAlreadyShown();
								
				wasNewsAlreadyShown = true;
		 			
			} else {
				SharedPreferences.Editor edit = prefs.edit();

				edit.remove(NEWS_SHOWN_PREF_KEY);
				edit.commit();
			}					
		}

		return wasNewsAlreadyShown;
	}
	
	/**
	 * Persists the value only when it differs and returns whether it changed. For example, setting
	 * 5 when 5 is stored returns false without a commit.
	 */
	private boolean setNewsLastShownSessionId(int sessionId) {
		boolean lastShownSessionIdChanged;
		
		if (sessionId == lastNewsShownSessionId) {
			lastShownSessionIdChanged = false;
		} else {
			lastNewsShownSessionId = sessionId;
			
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY, lastNewsShownSessionId);
			edit.commit();
			
			Log.v(TAG, "Last news shown session ID set to: " + sessionId);
			
			lastShownSessionIdChanged = true;
		}
		
		return lastShownSessionIdChanged;
	}
	
	@Override
	protected void onNewsDone(NewsContext context) {
		// Pending is cleared and reported before the base done handling runs.
		setNewsPending(context, false, true);

		super.onNewsDone(context);
	}

	/**
	 * Reads the tracker session ID, which is 0 if absent. If it equals the last-shown ID,
	 * readiness waits for the next NEW_SESSION and a skip is reported. For example, last shown in
	 * session 7 and still in 7 defers, while session 8 becomes ready immediately.
	 */
	@Override
	protected void onNewsReady(NewsContext context, String appState) {
		getNewsEventReporter().onNewsReady(context.getData(), appState);			

		SharedPreferences sharedPreferences = getContext().getSharedPreferences("prefsEventTrackerKey", 0);	          
	
		int sessionId = sharedPreferences.getInt("prefsSessionIdKey", 0);
		
		if (sessionId == lastNewsShownSessionId) {
			sessionNewsReadyContext = context;

			boolean firstSession;
			// An ID of 0 is reported as "first-session" and any other match as "same-session".
			if (lastNewsShownSessionId == 0) {
				firstSession = true;
			} else {
				firstSession = false;
			}
			
			Log.i(TAG, String.format("Cannot set news to ready on %s session (ID=%d)", (firstSession ? "first" : "same"), lastNewsShownSessionId));
						
			getNewsEventReporter().onShowSkip(context, firstSession ? "first-session" : "same-session", false);
		} else {
			setNewsReady(context, true, true);
		}
	}
	
	/**
	 * Acts only for the current context and only on a real change, and returns whether it changed.
	 * report decides whether listeners receive NEWS_PENDING with the new value.
	 */
	private boolean setNewsPending(NewsContext context, boolean pending, boolean report) {
		boolean isPendingChanged = false;
		
		if (context == getCurrentNewsContext() && 
			pending != isNewsPending) {
			isNewsPending = pending;
			
			Log.v(TAG, "News set to pending: " + pending);
			
			if (report) {
				// -24: auto news pending event
				EventBus.getInstance().
					fireEvent(CommonEvents.NEWS_PENDING, Boolean.valueOf(pending));
			}	
			
			isPendingChanged = true;
		}

		return isPendingChanged;
	}
	
	/**
	 * The session ID is recorded whenever shown is true, even for a context that is not current.
	 * The shown flag itself is written only for the current context.
	 */
	public boolean setNewsShown(NewsContext newsContext, boolean shown) {
		if (shown) {
			SharedPreferences sharedPreferences = getContext().getSharedPreferences("prefsEventTrackerKey", 0);	          
		
			int sessionId = sharedPreferences.getInt("prefsSessionIdKey", 0);			
			
			setNewsLastShownSessionId(sessionId);
		}		
		
		boolean isNewsShownChanged = false;
		
		if (newsContext == getCurrentNewsContext()) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(NEWS_SHOWN_PREF_KEY, shown);
			edit.commit();
			
			Log.v(TAG, "News set as shown: " + shown);
			
			isNewsShownChanged = true;
		}
		
		return isNewsShownChanged;		
	}
	
	/**
	 * The grid proxy receives every timestamp, but the stored time only advances. For example,
	 * with 10:00 stored, passing 09:00 or 10:00 returns false, while passing 11:00 saves it.
	 */
	public boolean setLastNewsShownTime(Date lastNewsShownTime) {
		getNewsGridDataProxy().updateNewsTimestamp(lastNewsShownTime);
		
		boolean isLastTimeShownChanged = false;
		
		if (lastNewsShownTime.before(this.lastNewsShownTime) ||
			lastNewsShownTime.equals(this.lastNewsShownTime)) {
			isLastTimeShownChanged = false;
		} else {
			this.lastNewsShownTime = lastNewsShownTime;
			
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(NEWS_LAST_SHOWN_TIME_PREF_KEY, this.lastNewsShownTime.getTime());
			edit.commit();
			
			Log.v(TAG, "Last news shown time set to: " + lastNewsShownTime);
			isLastTimeShownChanged = true;
		}
			
		return isLastTimeShownChanged;
	}
	
	public boolean isNewsPending() {
		return isNewsPending;
	}		
	
	public int getLastNewsShownSessionId() {
		return lastNewsShownSessionId;
	}	
	
	public Date getLastNewsShownTime() {
		return lastNewsShownTime;
	}
	
	/**
	 * Only NEW_SESSION is handled, and other event types are ignored.
	 */
	@Override
	public void onEvent(int type, Object data) {
		if (type == CommonEvents.NEW_SESSION) {
			Log.d(TAG, "NEW_SESSION");
			
			onNewSession();
		}
	}
	
}
