// Stand-in for the VAST/MRAID SDK (nexage source kit, repackaged; no registry serves it): an MRAID
// interstitial, a plain stand-in over MRAIDView shown in its full-screen dialog. The view's
// loaded, expand and close answer this listener's loaded, show and hide.
package o7.org.nexage.sourcekit.mraid;

import android.content.Context;
import android.widget.LinearLayout;

public class MRAIDInterstitial {

    private final MRAIDView view;
    private boolean expired;

    public MRAIDInterstitial(Context context, String baseUrl, String data, String[] supportedNativeFeatures,
            MRAIDInterstitialListener listener, MRAIDNativeFeatureListener nativeFeatureListener,
            MRAIDNativeFeatureListener loadListener, boolean isInDebugMode) {
        this(context, baseUrl, data, supportedNativeFeatures, listener, nativeFeatureListener, loadListener, 0,
                false, isInDebugMode);
    }

    public MRAIDInterstitial(Context context, String baseUrl, String data, String[] supportedNativeFeatures,
            final MRAIDInterstitialListener listener, MRAIDNativeFeatureListener nativeFeatureListener,
            MRAIDNativeFeatureListener loadListener, int showCloseButtonDelayedSeconds, boolean isRewarded,
            boolean isInDebugMode) {
        view = new MRAIDView(context, baseUrl, data, supportedNativeFeatures, new MRAIDViewListener() {
            @Override
            public void mraidViewLoaded(MRAIDView mraidView, String url) {
                listener.mraidInterstitialLoaded(MRAIDInterstitial.this, url);
            }

            @Override
            public void mraidViewExpand(MRAIDView mraidView) {
                listener.mraidInterstitialShow(MRAIDInterstitial.this);
            }

            @Override
            public void mraidViewClose(MRAIDView mraidView) {
                listener.mraidInterstitialHide(MRAIDInterstitial.this);
            }

            @Override
            public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
                return false;
            }
        }, nativeFeatureListener, true, loadListener, showCloseButtonDelayedSeconds, isRewarded, isInDebugMode);
    }

    public void setBarCodeLayout(LinearLayout barCodeLayout) {
        view.setBarCodeLayout(barCodeLayout);
    }

    public void enableDelayedClosing() {
        view.enableDelayedClosing();
    }

    public void setRootColour(int colour) {
        view.setRootColour(colour);
    }

    public void setWidth(int width) {
        view.setWidth(width);
    }

    public void setHeight(int height) {
        view.setHeight(height);
    }

    public void setupDlg() {
        view.setupDlg();
    }

    public void cancelLoad() {
        view.cancelLoad();
    }

    public void runDelayedClosingRoutine() {
        view.runDelayedClosingRoutine();
    }

    public String getUserAgent() {
        return view.getCurrentWebView().getSettings().getUserAgentString();
    }

    public boolean canShow() {
        return !expired && view.canShow();
    }

    public void show() {
        if (canShow()) {
            view.showAsInterstitial();
        }
    }

    public void hide() {
        view.close();
    }

    /** An expired ad is never shown; its view is destroyed. */
    public void expire() {
        expired = true;
        view.destroy();
    }
}
