// Stand-in for the Smaato SOMA SDK (an ad service, not rebuilt here): only the members the project
// calls. A load answers the banner received on the main thread, with NO_AD_AVAILABLE when a test set
// standInNoFill; the banner shows nothing.
package com.smaato.soma;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.smaato.soma.internal.requests.settings.UserSettings;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends FrameLayout implements AdDownloaderInterface {

    /** Stand-in only: loads of banners, interstitials and rewarded videos find no ad. */
    public static volatile boolean standInNoFill;

    private final AdSettings adSettings = new AdSettings();
    private final UserSettings userSettings = new UserSettings();
    private final List<AdListenerInterface> listeners = new ArrayList<>();

    public BannerView(Context context) {
        super(context);
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void addAdListener(AdListenerInterface listener) {
        listeners.add(listener);
    }

    /**
     * Empty here, so a banner loads only when asyncLoadNewBanner is called; the Smaato SDK's
     * banner view reloads itself on a timer while auto reload is enabled.
     */
    public void setAutoReloadEnabled(boolean enabled) {
    }

    public void asyncLoadNewBanner() {
        final ErrorCode result = standInNoFill ? ErrorCode.NO_AD_AVAILABLE : ErrorCode.NO_ERROR;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ReceivedBannerInterface banner = new ReceivedBannerInterface() {
                    @Override
                    public ErrorCode getErrorCode() {
                        return result;
                    }
                };
                for (AdListenerInterface listener : new ArrayList<>(listeners)) {
                    listener.onReceiveAd(BannerView.this, banner);
                }
            }
        });
    }
}
