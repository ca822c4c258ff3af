/*
 * Extends the base news interaction so that opening and closing auto news also update the
 * manager's persisted shown, last-shown and ready state. Each override first runs the base logic
 * and returns its result unchanged. Every method casts getNewsManager() to AutoNewsManager, so any
 * other manager type causes a ClassCastException.
 */
package com.ixtenix.funnetworks.promo.news.auto;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.funnetworks.util.Log;

import java.util.Date;

public class AutoNewsInteraction extends NewsInteraction {

	@Override
	public boolean opened(NewsContext newsContext) {
		boolean result = super.opened(newsContext);
		
		// The creative's own timestamp is used, not the clock. setLastNewsShownTime keeps it only
		// if it is later than the stored time.
		Date openedTimestamp = getUpcomingCreativeHandler(newsContext).getCreativeData().getTimestamp();
		
		AutoNewsManager newsManager = (AutoNewsManager) getNewsManager();
		
		// Marking the news shown also stores the current tracker session ID. onNewsReady later
		// compares against that ID to defer readiness within the same session.
		newsManager.setNewsShown(newsContext, true);
		newsManager.setLastNewsShownTime(openedTimestamp);
		
		return result;
	}
	
	@Override
	public boolean closed(NewsContext newsContext) {
		boolean result = super.closed(newsContext);
		
		AutoNewsManager newsManager = (AutoNewsManager) getNewsManager();
		
		newsManager.setNewsReady(newsContext, false, true);
		
		return result;
	}
	
	@Override
	public void dumpAllStatus() {
		AutoNewsManager newsManager = (AutoNewsManager) getNewsManager();
		Log.i(TAG, String.format("Auto news pending=%b, ready=%b, lastShownSessionId=%d, lastShownTime=%s", newsManager.isNewsPending(), newsManager.isNewsReady(), newsManager.getLastNewsShownSessionId(), newsManager.getLastNewsShownTime()));
		
		super.dumpAllStatus();
	}

}
