// Stand-in for the VAST/MRAID SDK (nexage source kit, repackaged; no registry serves it): what an MRAID interstitial tells its owner.
package o7.org.nexage.sourcekit.mraid;

public interface MRAIDInterstitialListener {

    void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial, String url);

    void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial);
}
