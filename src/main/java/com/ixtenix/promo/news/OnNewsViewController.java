/*
 * A single callback, onPrimaryPage, receives the page fragment the pager now shows as primary.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.ui.NewsPageFragment;

/**
 * Told which page the news pager shows now, so the pager can fit itself to that page.
 */
public interface OnNewsViewController {

    void onPrimaryPage(NewsPageFragment fragment);

}
