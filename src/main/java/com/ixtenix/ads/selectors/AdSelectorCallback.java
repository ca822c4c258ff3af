/*
 * Reports success or failure of an ad load, keyed by ad source name.
 */
package com.ixtenix.ads.selectors;

public interface AdSelectorCallback {
    void adLoadSuccess(String adSource);
    void adLoadFailed(String adSource);
}
