/*
 * Callbacks for news closing, auto-news pending and ready state, and manual news button updates.
 */
package com.ixtenix.promo.news;

public interface OnNewsPluginController {


    void onNewsClosed(boolean isAd);

    void onAutoNewsPending(boolean pending);

    void onAutoNewsReady(boolean ready);

    void onManualNewsBtnUpdate(String buttonType, String state);

    void onManualNewsReady(String buttonType);

}
