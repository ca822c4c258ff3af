/*
 * Loads and shows MoPub interstitials as a full-page ad and forwards the SDK callbacks to the
 * FullpageAdapter base class. fetch creates a new MoPubInterstitial for the test or grid unit ID,
 * attaches this adapter as listener along with a keyword string, then loads. show uses the
 * instance from the latest fetch. The keywords use the same key:value format as the banner
 * adapter, but they read the installed-app list on each fetch and carry no size or grid-position
 * keys. Load failures are reduced to NO_FILL or OTHER.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdParams;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MoPubNonRewardedAdapter extends FullpageAdapter<MoPubNonRewardedAdapter.GridParams> implements MoPubInterstitial.InterstitialAdListener {
    private static final String TAG = MoPubNonRewardedAdapter.class.getSimpleName();
    /**
     * Replaced on each fetch; show acts on the latest instance.
     */
    private MoPubInterstitial mMopub;

    public MoPubNonRewardedAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");

        mMopub = new MoPubInterstitial(activity, getId(isTestMode()));
        // The listener and keywords are set before load, so the load callbacks reach this adapter.
        mMopub.setInterstitialAdListener(this);
        mMopub.setKeywords(getKeywords(activity));
        mMopub.load();
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");

        // A false return from show is reported as a show failure at once; a successful show is
        // reported later by onInterstitialShown.
        if (!mMopub.show()) {
            super.onAdShowFail();
        }
    }

    private String getId(boolean isTestMode) {
        String id;

        // Test mode always uses the shared test interstitial unit.
        if (isTestMode)
            id = AdParams.MoPub.testInterstitialUnitID;
        else
            id = getGridParams().placement;

        return id;
    }

    private String getKeywords(Activity activity) {
        Map<String, String> params = new HashMap<String, String>();
        // Grid data is read on every call; an IOException leaves the installed apps out, but the
        // rest of the keywords are still built.
        try {
            String gridData = Util.retrieveData(activity, "gridData");
            String installedApps = Util.getIas(activity, gridData);

            if (installedApps != null) {
                String[] apps = installedApps.split(",");
                for (String app : apps) {
                    params.put(app, "1");
                }
            }
        } catch (IOException e) {
            // installed apps are left out
        }

        // Fixed keys go in after the installed apps, so an app with the same name as one of them
        // is overwritten.
        params.put("o7v", FunNetworks.getVersion());
        params.put("o7lc", Locale.getDefault().getLanguage());
        params.put("o7wifi", "" + Util.isWifi(activity));
        params.put("o7appid", "" + activity.getPackageName());

        // We are using O7 ID
        if (getAgeGateInfo().getO7AdInfo().canUse) {
            if (getAgeGateInfo().getO7AdInfo().ID != null) {
                params.put("o7uid", "" + getAgeGateInfo().getO7AdInfo().ID);
            } else {
                params.put("o7uid", "" + getUserID(activity));
            }
        }

        if (isIBAMode()) {
            // Age
            if (getAgeGateInfo().canPassAge()) {
                int yob = getAgeGateInfo().getAgeGateYearOfBirth();
                // Zero or less means no year of birth is known; otherwise age is the current year
                // minus yob, so a year ten back gives 10.
                if (yob > 0) {
                    // We have age
                    Calendar calendar = Calendar.getInstance();
                    int age = calendar.get(Calendar.YEAR) - yob;
                    params.put("m_age", "" + age);
                }
            }

            // Gender
            if (getAgeGateInfo().canPassGender()) {
                // We have gender
                int i_gender =  getAgeGateInfo().getAgeGateUserGender().getValue();
                // 1 maps to "m" and 2 to "f"; other values send no gender.
                if (i_gender == 1)
                    params.put("m_gender", "m");
                if (i_gender == 2)
                    params.put("m_gender", "f");
            }
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> elt : params.entrySet()) {
            sb.append(elt.getKey()).append(":").append(elt.getValue()).append(",");
        }
        // Removes the trailing comma, e.g. "o7v:x,o7lc:en," becomes "o7v:x,o7lc:en".
        if (sb.length() > 0) sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Protected so a subclass can override the fallback user ID.
     */
    protected String getUserID(Activity activity) {
        return Util.getUniqueUserID(activity);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
        getLogger().debug("onInterstitialLoaded()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
        getLogger().debug("onInterstitialFailed()");
        // Every code other than NO_FILL becomes OTHER.
        if(moPubErrorCode==MoPubErrorCode.NO_FILL){
            super.onAdLoadFailed(O7LoadStatus.NO_FILL);
        } else {
            super.onAdLoadFailed(O7LoadStatus.OTHER);
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
        getLogger().debug("onInterstitialShown()");
        super.onAdShowSuccess();
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
        getLogger().debug("onInterstitialClicked()");
        super.onAdClicked();
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
        getLogger().debug("onInterstitialDismissed()");
        super.onAdClosed(false);
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }

    /**
     * placement is the unit ID used outside test mode and the value getPlacementId returns.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        public GridParams() { }

        public GridParams(String placement) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
