/*
 * Adapts the Millennial Media interstitial SDK to the FullpageAdapter lifecycle for the four ad
 * types in MMType. fetch initializes the SDK, sets app info from the grid's dcn, resolves a unit
 * ID through MMType.getId, and starts a load with this adapter as listener. The SDK callbacks then
 * forward load, show, click and close outcomes to the base class. show acts on the instance the
 * latest fetch created. checkGridParams says which grid field each type needs: placement for the
 * MMEDIA types and dcn for the NEXAGE types.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMLog;
import com.millennialmedia.MMSDK;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class MillennialMediaNonRewardedAdapter extends FullpageAdapter<MillennialMediaNonRewardedAdapter.GridParams> implements InterstitialAd.InterstitialListener {
    private static final String TAG = MillennialMediaNonRewardedAdapter.class.getSimpleName();
    /**
     * Replaced on each fetch; show uses whichever instance the latest fetch created.
     */
    private InterstitialAd mInterstitial;


    /**
     * Fixed at construction; it chooses the ID rules in getId and the grid field that
     * checkGridParams requires.
     */
    private MMType mmType;

    public MillennialMediaNonRewardedAdapter(Context context, String gridName, O7AdType adType, MMType mmType) {
        super(context, gridName, adType);
        this.mmType = mmType;
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");

        // Any exception from initialization through load is caught below and reported as an OTHER
        // load failure, so a failed fetch still ends the load attempt.
        try {
            MMSDK.initialize(activity);

            // The site ID comes from the grid's dcn whatever the type, and the COPPA flag is
            // always set to true.
            MMSDK.setAppInfo(new AppInfo().setSiteId(mmType.getNexageDCN(this)).setCoppa(true));

            String id = mmType.getId(this, isTestMode());
            getLogger().debug("type: " + mmType + ", ID: " + id);
            if (isTestMode()) {
                MMLog.setLogLevel(2);
            } else {
                MMLog.setLogLevel(5);
            }
      
            mInterstitial = InterstitialAd.createInstance(id);

            // The listener is attached before load so the load callbacks reach this adapter.
            mInterstitial.setListener(this);
            mInterstitial.load(activity, null);
        } catch (Exception e) {
            super.onAdLoadFailed(O7LoadStatus.OTHER);
            getLogger().error(TAG, "fetch()", e);
        }
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");

        // An MMException is only logged here; the base class hears about a show only through
        // onShown and onShowFailed.
        try {
            mInterstitial.show(activity);
        } catch (MMException e) {
            getLogger().error(TAG, "show()", e);
        }
    }

    // Listeners

    @Override
    public void onLoaded(InterstitialAd interstitialAd) {
        getLogger().debug("onLoaded()");
        super.onAdLoadSuccess();
    }

    /**
     * Only the error code is inspected, and every code except 5 becomes OTHER.
     */
    @Override
    public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
        getLogger().debug("onLoadFailed()");

        // error code 5 is reported as no fill
        super.onAdLoadFailed(interstitialErrorStatus.getErrorCode() == 5 ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void onShown(InterstitialAd interstitialAd) {
        getLogger().debug("onShown()");
        super.onAdShowSuccess();
    }

    @Override
    public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
        getLogger().debug("onShowFailed()");
        super.onAdShowFail();
    }

    @Override
    public void onClosed(InterstitialAd interstitialAd) {
        getLogger().debug("onClosed()");
        super.onAdClosed(false);
    }

    @Override
    public void onClicked(InterstitialAd interstitialAd) {
        getLogger().debug("onClicked()");
        super.onAdClicked();		
	}

    /**
     * Leaving the app and expiry are only logged and forward nothing to the base class.
     */
    @Override
    public void onAdLeftApplication(InterstitialAd interstitialAd) {
        getLogger().debug("onAdLeftApplication()");
    }

    @Override
    public void onExpired(InterstitialAd interstitialAd) {
        getLogger().debug("onExpired()");
    }

    /**
     * Selects one of four ID schemes; the constant is passed into the adapter constructor.
     */
    public enum MMType {
        MMEDIA,
        MMEDIA_PREMIUM,
        NEXAGE,
        NEXAGE_RTB;

        /**
         * Outside test mode a non-null placement always wins; otherwise the constant picks a
         * default. For example, NEXAGE_RTB in test mode gives "test_firstlook_instl", NEXAGE
         * outside test mode with no placement gives "interstitial", and MMEDIA in test mode gives
         * the fixed test ID.
         */
        String getId(MillennialMediaNonRewardedAdapter mmAdProvider, boolean isTestMode) {
            String type = null;
            
            if (!isTestMode && mmAdProvider.getGridParams().placement != null) {
                type = mmAdProvider.getGridParams().placement;
            } else {
                switch (this) {
                    case MMEDIA:
                    case MMEDIA_PREMIUM:
                        // Outside test mode this branch is reached only when placement is null, so
                        // it then returns null.
                        type = isTestMode ? "28911" : mmAdProvider.getGridParams().placement;
                        break;
                    case NEXAGE:
                        type = (isTestMode ? "test_" : "") + "interstitial";
                        break;
                    case NEXAGE_RTB:
                        type = (isTestMode ? "test_" : "") + "firstlook_instl";
                        break;
                }
            }
            return type;
        }
        
        /**
         * Every constant reads the same grid field, dcn.
         */
        String getNexageDCN(MillennialMediaNonRewardedAdapter nexageInterstitial) {            
            return  nexageInterstitial.getGridParams().dcn;
        }
        
    }

    /**
     * Returns false when the field its type needs is null; any other type, including a null
     * mmType, passes.
     */
    @Override
    public boolean checkGridParams() {
        if (this.mmType == MMType.MMEDIA || this.mmType == MMType.MMEDIA_PREMIUM) {
            if (getGridParams().placement == null) {
                return false;
            }
        } else if (this.mmType == MMType.NEXAGE || this.mmType == MMType.NEXAGE_RTB) {
            if (getGridParams().dcn == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }


    /**
     * Grid fields, both null until set: placement serves as the unit ID and dcn as the site ID.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable  {
        public String placement;
        public String dcn;

        public GridParams() { }

        public GridParams(String placement, String dcn) {
            this.placement = placement;
            this.dcn = dcn;
        }

        @Override
        protected String getParams() {
            // Null fields print as "null", e.g. "placement=abc, dcn=null".
            return "placement=" + placement + ", dcn=" + dcn;
        }
    }

    /**
     * Returns an instance with both fields null.
     */
    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
