// Stand-in for the VAST/MRAID SDK (nexage source kit, repackaged; no registry serves it): which
// media files a VAST player may pick. Setup 0 takes a video file first and VPAID otherwise, 1 takes
// video files only (VPAID restricted), 2 takes VPAID first.
package o7.org.nexage.sourcekit;

public class VideoType {

    private int setup;

    public VideoType(int setup) {
        this.setup = setup;
    }

    public void setVideoTypeSetup(int setup) {
        this.setup = setup;
    }

    public boolean vpaidRestricted() {
        return setup == 1;
    }

    public boolean vpaidFirst() {
        return setup == 2;
    }
}
