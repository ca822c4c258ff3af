package com.ixtenix.funnetworks.promo.news;

/**
 * Receives close events and creative clicks from the news UI.
 */
public interface OnNewsController {

    void onNewsClosed(boolean justLaunchedApp);

    void onNewsCreativeClicked(NewsInteraction type, NewsContext context, NewsCreativeHandler clickedHandler);

}
