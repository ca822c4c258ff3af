/*
 * Single callback NewsPreparer invokes once its precache strategy is satisfied.
 */
package com.ixtenix.funnetworks.promo.news;

public interface OnNewsPrepared {

    void onPreparerDone();

}
