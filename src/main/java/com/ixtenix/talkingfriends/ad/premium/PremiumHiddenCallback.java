/*
 * Callback run, with no arguments, when a premium ad's view detaches.
 */
package com.ixtenix.talkingfriends.ad.premium;

public interface PremiumHiddenCallback {

    public void premiumAdHidden();

}
