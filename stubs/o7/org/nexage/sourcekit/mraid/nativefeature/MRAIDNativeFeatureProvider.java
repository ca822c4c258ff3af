// Stand-in for the VAST/MRAID SDK (nexage source kit, repackaged; no registry serves it): carries out the creative's native feature requests. Links open in the device's browser
// (the in-app browser with the ad's barcode is not rebuilt); calls, texts and videos go to their
// apps when the feature manager allows them; calendar events and pictures are not supported. The
// barcode fields are set by the owners before openBrowser.
package o7.org.nexage.sourcekit.mraid.nativefeature;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import o7.org.nexage.sourcekit.mraid.internal.MRAIDLog;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;

public class MRAIDNativeFeatureProvider {

    private static final String TAG = "MRAIDNativeFeatureProvider";

    protected final Context context;
    protected final MRAIDNativeFeatureManager nativeFeatureManager;
    protected long fingerPrint;
    protected long timestamp;
    protected int payload;
    protected int adType;
    protected boolean useExtendedBarcode;
    protected boolean isInDebugMode;

    public MRAIDNativeFeatureProvider(Context context, MRAIDNativeFeatureManager nativeFeatureManager) {
        this.context = context;
        this.nativeFeatureManager = nativeFeatureManager;
    }

    public void callTel(String url) {
        if (nativeFeatureManager.isSupported("tel")) {
            start(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        }
    }

    public void sendSms(String url) {
        if (nativeFeatureManager.isSupported("sms")) {
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public void playVideo(String url) {
        if (nativeFeatureManager.isSupported("inlineVideo")) {
            start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
        }
    }

    /**
     * This only logs, and only at the verbose level, while the library's provider hands the event
     * to the device calendar.
     */
    public void createCalendarEvent(String eventJSON) {
        MRAIDLog.w(TAG, "createCalendarEvent not supported");
    }

    /**
     * This only logs, while the library's provider downloads the picture and saves it on the
     * device.
     */
    public void storePicture(String url) {
        MRAIDLog.w(TAG, "storePicture not supported");
    }

    public void openBrowser(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void start(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (RuntimeException e) {
            MRAIDLog.w(TAG, "" + e);
        }
    }
}
