/*
 * Adds auto-news bookkeeping to the base news interaction, casting the shared news manager to
 * AutoNewsManager. Opening marks the news shown and stores the upcoming creative's timestamp as
 * the last shown time. Closing clears the ready flag, and status dumps log the manager's auto-news
 * state before the base output.
 */
package com.ixtenix.promo.news.auto;

import com.ixtenix.funnetworks.promo.news.auto.AutoNewsManager;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;

import java.util.Date;

public class AutoNewsInteraction extends NewsInteraction {


    @Override
    public boolean opened(NewsContext newsContext) {
        // The base result is returned unchanged, and the bookkeeping below runs whatever it is.
        boolean opened = super.opened(newsContext);

        // Remember this news as having been shown
        NewsCreativeHandler creativeHandler = getUpcomingCreativeHandler(newsContext);
        // The creative's own timestamp, not the current time, becomes the last shown time.
        Date newsDate = creativeHandler.getCreativeData().getTimestamp();

        AutoNewsManager newsManager = (AutoNewsManager) getNewsManager();
        newsManager.setNewsShown(newsContext, true);
        newsManager.setLastNewsShownTime(newsDate);

        return opened;
    }

    @Override
    public boolean closed(NewsContext newsContext) {
        boolean closed = super.closed(newsContext);

        // Finished, no longer ready
        AutoNewsManager newsManager = (AutoNewsManager) getNewsManager();
        newsManager.setNewsReady(newsContext, false, true);

        return closed;
    }

    @Override
    public void dumpAllStatus() {
        AutoNewsManager newsManager = (AutoNewsManager) getNewsManager();

        Log.i(TAG, String.format("Auto news pending=%b, ready=%b, lastShownSessionId=%d, lastShownTime=%s",
                newsManager.isNewsPending(), newsManager.isNewsReady(),
                newsManager.getLastNewsShownSessionId(), newsManager.getLastNewsShownTime()));

        super.dumpAllStatus();
    }

}
