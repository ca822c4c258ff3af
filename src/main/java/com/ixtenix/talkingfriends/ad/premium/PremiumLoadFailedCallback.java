/*
 * Callback run when a premium fetch ends with no ad and no further retry.
 */
package com.ixtenix.talkingfriends.ad.premium;

public interface PremiumLoadFailedCallback {

    public void premiumLoadFailed();

}
