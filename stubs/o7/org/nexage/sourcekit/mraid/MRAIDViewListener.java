// Stand-in for the VAST/MRAID SDK (nexage source kit, repackaged; no registry serves it): what an MRAID view tells its owner.
package o7.org.nexage.sourcekit.mraid;

public interface MRAIDViewListener {

    void mraidViewLoaded(MRAIDView mraidView, String url);

    void mraidViewExpand(MRAIDView mraidView);

    void mraidViewClose(MRAIDView mraidView);

    boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY);
}
