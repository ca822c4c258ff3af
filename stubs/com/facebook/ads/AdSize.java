// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): only the members the
// project calls.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50,
    BANNER_HEIGHT_90
}
