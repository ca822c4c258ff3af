/*
 * Callbacks a news controller receives when a creative is clicked or news closes.
 */
package com.ixtenix.promo.news;

public interface OnNewsController {

    void onNewsCreativeClicked(NewsInteraction interaction, NewsContext newsContext, NewsCreativeHandler creativeHandler);

    void onNewsClosed(boolean isAd);

}
