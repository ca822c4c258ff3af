// Stand-in for the MoPub SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL, SERVER_ERROR, INTERNAL_ERROR, NETWORK_TIMEOUT, VIDEO_PLAYBACK_ERROR
}
