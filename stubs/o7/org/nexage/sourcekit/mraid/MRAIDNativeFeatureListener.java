// Stand-in for the VAST/MRAID SDK (nexage source kit, repackaged; no registry serves it): the creative's native feature requests, and a load given up (cancelLoad).
package o7.org.nexage.sourcekit.mraid;

public interface MRAIDNativeFeatureListener {

    void mraidNativeFeatureCallTel(String url);

    void mraidNativeFeatureCreateCalendarEvent(String eventJSON);

    void mraidNativeFeaturePlayVideo(String url);

    void mraidNativeFeatureOpenBrowser(String url);

    void mraidNativeFeatureStorePicture(String url);

    void mraidNativeFeatureSendSms(String url);

    void loadCancelled();
}
