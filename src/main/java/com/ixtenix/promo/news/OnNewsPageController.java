/*
 * Callback that receives the page fragment once a creative has been set.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.ui.NewsPageFragment;

public interface OnNewsPageController {

    void onCreativeSet(NewsPageFragment creativePageFragment);

}
