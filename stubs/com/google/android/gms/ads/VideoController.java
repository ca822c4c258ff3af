// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members the
// project calls. The stand-in's native ads have no video.
package com.google.android.gms.ads;

public final class VideoController {
    public boolean hasVideoContent() {
        return false;
    }
}
