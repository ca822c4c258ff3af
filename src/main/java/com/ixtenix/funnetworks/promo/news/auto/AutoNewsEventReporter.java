/*
 * Event reporter that tags its events with the news type "auto" and adds one event for news
 * skipped because it was already shown.
 */
package com.ixtenix.funnetworks.promo.news.auto;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.promo.news.NewsEventReporter;
import com.ixtenix.funnetworks.util.Log;

public class AutoNewsEventReporter extends NewsEventReporter {

	@Override
	protected String getNewsType() {
		return "auto";
	}
	
	public void onNewsAlreadyShown() {
		Log.d(TAG, "onNewsAlreadyShown()");
		
		// The event is only sent when "promo-main" news events are active, and the type string is
		// attached through setP5.
		if (areNewsEventsActive("promo-main")) {
			BigQueryEvent bigQueryEvent = createPromoBuilder("already-shown", "promo-main").
				setP5(getNewsType()).
				build(context);
	 		
	 		bigQueryTracker.addEvent(bigQueryEvent);
		}				
	}

}
