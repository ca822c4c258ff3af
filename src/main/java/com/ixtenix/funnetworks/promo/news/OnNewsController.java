/*
 * Callbacks for news closing, noting whether an app was just launched, and for clicks on a
 * creative.
 */
package com.ixtenix.funnetworks.promo.news;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;

public interface OnNewsController {

    void onNewsClosed(boolean justLaunchedApp);

    void onNewsCreativeClicked(NewsInteraction type, NewsContext context, NewsCreativeHandler clickedHandler);

}
