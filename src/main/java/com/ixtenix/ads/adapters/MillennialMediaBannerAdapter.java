/*
 * Shows an inline Millennial Media or Nexage banner inside a FrameLayout that the adapter creates
 * itself, with behaviour chosen by the MMType given at construction. fetch initializes the SDK and
 * builds a new container and InlineAd bound to it. It then registers this object as listener, sets
 * app info with the DCN and COPPA on, and requests a banner or leaderboard size. The SDK's
 * InlineListener callbacks become base-class load and click notifications, and the others are only
 * logged. checkGridParams requires the parameter the type depends on, and MMType.getId picks the
 * ad id to request.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InlineAd;
import com.millennialmedia.MMLog;
import com.millennialmedia.MMSDK;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class MillennialMediaBannerAdapter extends BannerAdapter<MillennialMediaBannerAdapter.GridParams> implements InlineAd.InlineListener {

    private static final String TAG = MillennialMediaBannerAdapter.class.getSimpleName();

    private InlineAd adView;

    /**
     * Fixed per instance. It decides which id getId returns and which parameter checkGridParams
     * requires.
     */
    private final MMType type;

    public MillennialMediaBannerAdapter(Context context,
                                        String adProviderId, O7AdType adControlId, MMType type) {
        super(context, adProviderId, adControlId);
        this.type = type;
    }

    /**
     * Null until the first fetch and replaced on every fetch. getView hands out whichever
     * container the latest fetch built.
     */
    private ViewGroup container;

    /**
     * Returns a view that contains the contents of this ad provider.
     *
     * @return banner container view or null if not fetched yet.
     */
    @Override
    public View getView() {
        return container;
    }

    @Override
    public void fetch(Activity activity) {
        try {
            if (isTestMode())
                MMLog.setLogLevel(2);
            else
                MMLog.setLogLevel(5);
            // SDK initialization is repeated on every fetch, before any other SDK call in this
            // method.
            MMSDK.initialize(activity.getApplication());

            container = new FrameLayout(activity);
            // The ad is created against the new container, so it renders inside the view getView
            // returns.
            adView = InlineAd.createInstance(type.getId(this, isTestMode()), container);
            adView.setListener(this);
            // COPPA is set on every request. The site id is the dcn, which checkGridParams does
            // not require for the MMEDIA types, so it can be null for them.
            MMSDK.setAppInfo(new AppInfo().
                    setSiteId(type.getNexageDCN(this)).
                    setCoppa(true));
            InlineAd.AdSize adSize = InlineAd.AdSize.BANNER;
            // Example: a width of 728 or more picks LEADERBOARD, so 728 gives LEADERBOARD and 727
            // stays BANNER.
            if (getWidth() >= 728) {
                adSize = InlineAd.AdSize.LEADERBOARD;
            }
            adView.request(new InlineAd.InlineAdMetadata().setAdSize(adSize));
        } catch (Exception e) {
            getLogger().error(TAG, "fetch()", e);
            super.onAdLoadFailed(O7LoadStatus.OTHER);
        }
    }

    @Override
    public void onRequestSucceeded(InlineAd inlineAd) {
        getLogger().debug("onRequestSucceeded()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus inlineErrorStatus) {
        getLogger().debug("onRequestFailed(), err=" + inlineErrorStatus.getDescription());
        switch (inlineErrorStatus.getErrorCode()) {
            // error code 5 is treated as no fill
            case 5:
                super.onAdLoadFailed(O7LoadStatus.NO_FILL);
                break;
            default:
                // Every other error code is reported as OTHER.
                super.onAdLoadFailed(O7LoadStatus.OTHER);
        }
    }

    @Override
    public void onClicked(InlineAd inlineAd) {
        getLogger().debug("onClicked()");
        super.onAdClicked();
    }

    @Override
    public void onResize(InlineAd inlineAd, int width, int height) {
        // Resize, expand, collapse and leave-application events are logged only and never reach
        // the base class.
        getLogger().debug("onResize()");
    }

    @Override
    public void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize) {
        getLogger().debug("onResized()");
    }

    @Override
    public void onExpanded(InlineAd inlineAd) {
        getLogger().debug("onExpanded()");
    }

    @Override
    public void onCollapsed(InlineAd inlineAd) {
        getLogger().debug("onCollapsed()");
    }

    @Override
    public void onAdLeftApplication(InlineAd inlineAd) {
        getLogger().debug("onAdLeftApplication()");
    }

    @Override
    public boolean checkGridParams() {
        // Example: MMEDIA with a null placement fails, and NEXAGE_RTB with a null dcn fails.
        // NEXAGE with a null placement but a set dcn passes.
        if (type == MMType.MMEDIA || type == MMType.MMEDIA_PREMIUM) {
            if (getGridParams().placement == null)
                return false;
        } else if (type == MMType.NEXAGE || type == MMType.NEXAGE_RTB) {
            if (getGridParams().dcn == null)
                return false;
        }
        return true;
    }

    @Override
    public String getPlacementId() {
        // Returned for every type, so it can be null for Nexage types, which do not require a
        // placement.
        return getGridParams().placement;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;
        public String dcn;

        @Override
        protected String getParams() {
            return "placement=" + placement + "," +
                    "dcn=" + dcn;
        }

        public GridParams(String placement, String dcn) {
            this.placement = placement;
            this.dcn = dcn;
        }

        public GridParams() {
        }
    }

    public enum MMType {
        MMEDIA,
        MMEDIA_PREMIUM,
        NEXAGE,
        NEXAGE_RTB;

        /**
         * Outside test mode, a set placement wins for every type. Otherwise MMEDIA types use a
         * fixed test id in test mode or the null placement outside it. NEXAGE yields "test_header"
         * in test mode and "header" outside it, and NEXAGE_RTB yields "test_firstlook" or
         * "firstlook" in the same way.
         */
        String getId(MillennialMediaBannerAdapter mmAdProvider, boolean isTestMode) {
            String result;
            if (!isTestMode && mmAdProvider.getGridParams().placement != null) {
                result = mmAdProvider.getGridParams().placement;
            } else {
                switch (this) {
                    case MMEDIA:
                    case MMEDIA_PREMIUM:
                        result = isTestMode ? "28913" : mmAdProvider.getGridParams().placement;
                        break;
                    case NEXAGE:
                        result = (isTestMode ? "test_" : "") + "header";
                        break;
                    case NEXAGE_RTB:
                        result = (isTestMode ? "test_" : "") + "firstlook";
                        break;
                    default:
                        result = null;
                }
            }
            return result;
        }

        /**
         * Returns the dcn whatever the type, and it can be null for MMEDIA types.
         */
        String getNexageDCN(MillennialMediaBannerAdapter nexageBanner) {
            return nexageBanner.getGridParams().dcn;
        }

    }

}
