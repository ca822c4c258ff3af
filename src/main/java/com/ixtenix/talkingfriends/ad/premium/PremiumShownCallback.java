/*
 * Callback run with the view's position when a premium ad attaches to the window.
 */
package com.ixtenix.talkingfriends.ad.premium;

public interface PremiumShownCallback {

    public void premiumAdShown(String position);

}
