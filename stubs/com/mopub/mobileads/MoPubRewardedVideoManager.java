// Stand-in for the MoPub SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.mopub.mobileads;

public class MoPubRewardedVideoManager {
    public static final class RequestParameters {
        public final String keywords;
        public final String customerId;

        public RequestParameters(String keywords, String customerId) {
            this.keywords = keywords;
            this.customerId = customerId;
        }
    }
}
