/*
 * Reports news events tagged with the type "auto". onNewsAlreadyShown logs, and when "promo-main"
 * events are active it sends an "already-shown" BigQuery event with that type as p5.
 */
package com.ixtenix.promo.news.auto;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.NewsEventReporter;

public class AutoNewsEventReporter extends NewsEventReporter {


    @Override
    protected String getNewsType() {
        return "auto";
    }


    public void onNewsAlreadyShown() {
        Log.d(TAG, "onNewsAlreadyShown()");
        if (areNewsEventsActive("promo-main")) {
            BigQueryEvent event = createPromoBuilder("already-shown", "promo-main")
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }
    }


}
