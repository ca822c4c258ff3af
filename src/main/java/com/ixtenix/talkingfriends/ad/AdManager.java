/*
 * Builds the banner waterfall's provider table for this build. registerProviders first lets
 * BaseAdManager register its own entries. It then picks one banner width for every provider and
 * maps each lowercased grid name to a one-element list holding a new provider. The optional
 * networks add one provider per type, under that type's gridName, only when support is reported.
 */
package com.ixtenix.talkingfriends.ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The app's ad manager: the grid-driven banner waterfall of BaseAdManager with the ad networks this
 * build carries registered under their grid names.
 */
public class AdManager extends BaseAdManager {

    public AdManager(AdManagerCallback adManagerCallback, int idActiveAd, int idInactiveAd) {
        super(adManagerCallback, idActiveAd, idInactiveAd);
    }

    @Override
    void registerProviders() {
        super.registerProviders();
        // Wide layouts get the 728 banner and all others 320: an ad width of 800 gives 728, and
        // 600 gives 320.
        int width = getAdWidthLP() >= 728 ? 728 : 320;
        register(AD_PROVIDER_ADMOB, new AmAdProvider(this, width, AmAdProvider.ADTYPE_ORDINARY));
        register(AD_PROVIDER_ADX, new AmAdProvider(this, width, AmAdProvider.ADTYPE_ADX));
        register(AD_PROVIDER_ADX_2ND, new AmAdProvider(this, width, AmAdProvider.ADTYPE_ADX_2ND));
        register(AD_PROVIDER_ADX_13PLUS, new AmAdProvider(this, width, AmAdProvider.ADTYPE_ADX_13PLUS));
        register(AD_PROVIDER_MOPUB, new MoPubAdProvider(this, width));
        register(AD_PROVIDER_MOPUB_TWITTER, new MoPubAdProvider(this, width, true));
        register(AD_PROVIDER_INMOBI, new InMobiAdProvider(this, width, false));
        register(AD_PROVIDER_INMOBI_13PLUS, new InMobiAdProvider(this, width, true));
        register(AD_PROVIDER_FB, new FBAdProvider(this, width, FBAdProvider.ADTYPE_ORDINARY));
        register(AD_PROVIDER_WELRENEX, new WelreNexAdProvider(this, width));
        register(AD_PROVIDER_JINKE, new JinkeAdProvider(this, width));
        if (MMAdProvider.isMillennialMediaSupported()) {
            for (MMAdProvider.MMType type : MMAdProvider.MMType.values()) {
                register(type.gridName, new MMAdProvider(this, width, type));
            }
        }
    }

    private void register(String gridName, AdProvider provider) {
        // Each name gets its own mutable list. Keys are lowercased with Locale.US to avoid
        // locale-specific case rules such as the dotless i, so lookups must use lowercased names
        // too.
        List<AdProvider> apl = new ArrayList<AdProvider>(Collections.singletonList(provider));
        registeredProviders.put(gridName.toLowerCase(Locale.US), apl);
    }
}
