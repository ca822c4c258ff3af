/*
 * Its constructor sets the FunNetworks library version and sets the build to free; the callback
 * and both ad ID arguments are not used.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.ixtenix.funnetworks.FunNetworks;

abstract class CommonAdManager {

    CommonAdManager(AdInterfaces.AdManagerCallback theAdManagerCallback, int theIDActiveAd, int theIDInactiveAd) {
        FunNetworks.LIBRARY_VERSION = AdVersions.LIBRARY_VERSION;
        FunNetworks.setBuild("free");
    }

    // intentionally does nothing
    public static void setAgeGateUserGender(Activity theActivity, int userGender) {
    }
}
