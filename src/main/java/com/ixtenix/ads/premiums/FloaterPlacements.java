/*
 * Holds the ad unit IDs that TransparentAdView.getProviderUnitID chooses between.
 */
package com.ixtenix.ads.premiums;

public class FloaterPlacements {
    public static String premInterstitialUnitID;

    public static String premInterstitialUnitID13Plus;

	public static String testPremInterstitialUnitID =
            "YOUR_TEST_AD_UNIT_ID";
}
