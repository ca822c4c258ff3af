// Stand-in for the Google Mobile Ads SDK's AdMob adapter: only its class is used, as the key of
// the network extras a request carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
