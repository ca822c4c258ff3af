/*
 * Registers the interstitial providers under their grid names and passes activity lifecycle events
 * to the Chartboost and Leadbolt managers. Every lifecycle override calls the base first, then
 * forwards to a manager only when haveInterstitials is set. Start, stop and destroy go to the
 * Chartboost manager alone, while a new intent goes to both.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.ixtenix.ads.adapters.SmaatoManager;
import com.ixtenix.talkingfriends.ad.interstitials.AdmobInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.ApplifierInterstitials;
import com.ixtenix.talkingfriends.ad.interstitials.ApplovinInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.ChartboostInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.ChartboostInterstitialManager;
import com.ixtenix.talkingfriends.ad.interstitials.FacebookInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.InmobiInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.WelrenexInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.LeadboltInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.LeadboltInterstitialManager;
import com.ixtenix.talkingfriends.ad.interstitials.MillennialmediaInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.MopubInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.SmaatoInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.SupersonicInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.VungleInterstitial;

/**
 * AdManger sub procedures part; right now interstitial
 */
public class Interstitial extends BaseInterstitial {

    /**
     * Built once in the constructor with this object; it receives start, stop, destroy and
     * new-intent events from this class.
     */
    public ChartboostInterstitialManager cbManager;
    /**
     * Of the lifecycle events forwarded here, this manager receives only new intents.
     */
    public LeadboltInterstitialManager lbManager;

    /**
     * Both managers are created here and this class never reassigns them, so the lifecycle methods
     * call them without null checks.
     */
    public Interstitial(BaseAdManager.AdManagerCallback callback) {
        super(callback);
        cbManager = new ChartboostInterstitialManager(this);
        lbManager = new LeadboltInterstitialManager(this);
    }

    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);

        // Skipped when haveInterstitials is false, so while interstitials are off the manager sees
        // no events.
        if (haveInterstitials) {
            cbManager.onStart();
        }
    }

    @Override
    public void onStop(Activity activity) {
        super.onStop(activity);

        if (haveInterstitials) {
            cbManager.onStop();
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);

        if (haveInterstitials) {
            cbManager.onDestroy();
        }
    }

    @Override
    public void onNewIntent() {
        super.onNewIntent();

        if (haveInterstitials) {
            cbManager.onNewIntent();
            // The only event the Leadbolt manager receives from this class.
            lbManager.onNewIntent();
        }
    }

    /**
     * Maps grid provider names to interstitial providers. When fake is set, many keys map to null,
     * while inmobi, facebook, leadbolt, smaato, nexage, welrenex, supersonic and vungle are always
     * built.
     */
    @Override
    protected void setupProviders() {
        // The base providers are registered first, and the entries below are added after them.
        super.setupProviders();

        // With fake set, the key is still put, with a null value, rather than left out.
        adProviders.put("admob", fake ? null : new AdmobInterstitial(this, AdmobInterstitial.AdMobType.ADMOB));
        adProviders.put("adx", fake ? null : new AdmobInterstitial(this, AdmobInterstitial.AdMobType.ADX));
        adProviders.put("adx-2nd", fake ? null : new AdmobInterstitial(this, AdmobInterstitial.AdMobType.ADX_2ND));
        // The four AdMob keys share one class and differ only in AdMobType.
        adProviders.put("adx-13plus", fake ? null : new AdmobInterstitial(this, AdmobInterstitial.AdMobType.ADX_13PLUS));
        adProviders.put("chartboost", fake ? null : new ChartboostInterstitial(this));
        // Five keys share MopubInterstitial, each with its own MopubType.
        adProviders.put("mopub", fake ? null : new MopubInterstitial(this, MopubInterstitial.MopubType.NORMAL));
        adProviders.put("mopub-video", fake ? null : new MopubInterstitial(this, MopubInterstitial.MopubType.VIDEO));
        adProviders.put("mopub-first", fake ? null : new MopubInterstitial(this, MopubInterstitial.MopubType.FIRST));
        adProviders.put("mopub-twitter", fake ? null : new MopubInterstitial(this, MopubInterstitial.MopubType.TWITTER));
        adProviders.put("mopub-twitter-video", fake ? null : new MopubInterstitial(this, MopubInterstitial.MopubType.TWITTER_VIDEO));
        // The boolean picks the 13+ variant, as it does for applovin below.
        adProviders.put("inmobi", new InmobiInterstitial(this, false));
        adProviders.put("inmobi-13plus", new InmobiInterstitial(this, true));
        adProviders.put("facebook", new FacebookInterstitial(this));
        adProviders.put("leadbolt", new LeadboltInterstitial(this));
        // One class serves three keys, told apart by the SmaatoManager constant.
        adProviders.put("smaato", new SmaatoInterstitial(this, SmaatoManager.SMAATO));
        adProviders.put("smaato-13plus", new SmaatoInterstitial(this, SmaatoManager.SMAATO_13PLUS));
        adProviders.put("smaato-2nd", new SmaatoInterstitial(this, SmaatoManager.SMAATO_2ND));

        // Needs API level 16 or higher; on older devices none of these four keys is put.
        if (MMAdProvider.isMillennialMediaSupported()) {
            adProviders.put("millenialmedia", fake ? null : new MillennialmediaInterstitial(this, MillennialmediaInterstitial.MMType.MMEDIA));
            adProviders.put("millenialmedia-premium", fake ? null : new MillennialmediaInterstitial(this, MillennialmediaInterstitial.MMType.MMEDIA_PREMIUM));
            // The Nexage keys are built even when fake is set, unlike the two Millennial Media
            // keys above.
            adProviders.put("nexage", new MillennialmediaInterstitial(this, MillennialmediaInterstitial.MMType.NEXAGE));
            adProviders.put("nexage-rtb", new MillennialmediaInterstitial(this, MillennialmediaInterstitial.MMType.NEXAGE_RTB));
        }

        adProviders.put("applovin", fake ? null : new ApplovinInterstitial(this, false));
        adProviders.put("applovin-13plus", fake ? null : new ApplovinInterstitial(this, true));
        adProviders.put("applifier", fake ? null : new ApplifierInterstitials(this));
        adProviders.put("welrenex", new WelrenexInterstitial(this));

        adProviders.put("supersonic", new SupersonicInterstitial(this));

        adProviders.put("vungle", new VungleInterstitial(this));
    }
}
