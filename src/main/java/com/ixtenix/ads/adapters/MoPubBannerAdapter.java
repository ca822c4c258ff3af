/*
 * Loads MoPub banners into a MoPubView and forwards their results to the BannerAdapter base class.
 * The constructor reads stored grid data once to learn the installed-app list. fetch builds a
 * fresh view, sets test mode, turns off auto-refresh and attaches a keyword string from
 * getKeywords before loading. The keywords combine installed apps, grid position, banner size,
 * version, locale, Wi-Fi state, app package and, when the age-gate info permits, a user ID, age
 * and gender. Banner callbacks then report load success, failure as NO_FILL or OTHER, and clicks.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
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

public class MoPubBannerAdapter extends BannerAdapter<MoPubBannerAdapter.GridParams> implements MoPubView.BannerAdListener {
    private static final String TAG = MoPubBannerAdapter.class.getSimpleName();
    private MoPubView adView;
    /**
     * Comma-separated app list, or null when the grid data could not be read; it is set once in
     * the constructor and reused by every fetch.
     */
    private String installedApps;
    /**
     * Off unless enableMopubFirstMode is called; when on, the keywords say whether this adapter is
     * first in the grid.
     */
    private boolean isMopubFirst = false;

    public MoPubBannerAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);

        try {
            String gridData = Util.retrieveData(context, "gridData");
            installedApps = Util.getIas(context, gridData);
        } catch (IOException e) {
            // installed apps stay unknown
        }
    }

    /**
     * Test mode always uses the shared MoPub test banner unit and ignores placement.
     */
    private String getId(boolean isTestMode) {
        String id;

        if (isTestMode)
            id = AdParams.MoPub.testBannerUnitID;
        else
            id = getGridParams().placement;

        return id;
    }

    @Override
    public void fetch(Activity activity) {
        // Each fetch replaces the previous view, so getView returns the view from the latest
        // fetch, or null before any fetch.
        adView = new MoPubView(activity);
        adView.setBannerAdListener(this);

        adView.setTesting(isTestMode());
        // With auto-refresh off, a new banner loads only when fetch runs again.
        adView.setAutorefreshEnabled(false);
        adView.setAdUnitId(getId(isTestMode()));
        adView.setKeywords(getKeywords(activity));

        adView.loadAd();
    }

    /**
     * Protected so a subclass can supply another ID; it is used only when the age-gate info allows
     * an ID but holds none.
     */
    protected String getUserID(Activity activity) {
        return Util.getUniqueUserID(activity);
    }
    
    /**
     * Returns this so the call can be chained after construction.
     */
    public MoPubBannerAdapter enableMopubFirstMode() {
        isMopubFirst = true;
        return this;
    }

    /**
     * Builds "key:value" pairs joined by commas, and HashMap order means the pair order is not
     * fixed. Installed apps go in first with value "1", so an app name equal to a later fixed key
     * is overwritten. Example: apps "a,b" give something like "a:1,b:1,o7seqcount:2,o7w:320,...".
     * An empty app string still splits into one empty name.
     */
    private String getKeywords(Activity activity) {
        Map<String, String> params = new HashMap<String, String>();
        if (this.installedApps != null) {
            String[] apps = this.installedApps.split(",");
            for (String app : apps) {
                params.put(app, "1");
            }
        }
        if (isMopubFirst) {
            // At grid index 0 this is "1", at any other index "0".
            params.put("o7mopubfirst", getGridIndex() == 0 ? "1" : "0");
        }

        params.put("o7seqcount", "" + getGridIndex());

        params.put("o7w", "" + getWidth());
        params.put("o7h", "" + getHeight());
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
                // A year of birth of zero or less means none is known, so no age is sent;
                // otherwise age is the current year minus it, e.g. a year ten back gives 10.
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
                // Only values 1 and 2 map to a gender; any other value adds nothing.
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
        // Drops the trailing comma; the buffer is never empty here because several fixed keys are
        // always added.
        if (sb.length() > 0) sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    @Override
    public View getView() {
        return adView;
    }
    @Override
    public void onBannerLoaded(MoPubView banner) {
        getLogger().debug("OnBannerLoaded");       
        super.onAdLoadSuccess();
	}

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        getLogger().debug("OnBannerFailed = " + errorCode);
       
        // Only NO_FILL is kept distinct; every other error code becomes OTHER.
        if(errorCode==MoPubErrorCode.NO_FILL){
            super.onAdLoadFailed(O7LoadStatus.NO_FILL);
        } else {
            super.onAdLoadFailed(O7LoadStatus.OTHER);
        }
       
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
		getLogger().debug("onBannerClicked");
		super.onAdClicked();
    }

    /**
     * Expand and collapse are only logged.
     */
    @Override
    public void onBannerExpanded(MoPubView banner) {
        getLogger().debug("onBannerExpanded");
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        getLogger().debug("onBannerCollapsed");
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }


    /**
     * placement is the banner unit ID used outside test mode and the value reported by
     * getPlacementId.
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
