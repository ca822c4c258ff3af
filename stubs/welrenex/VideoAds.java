// Stand-in for the WelreNex ad SDK core, which is not available: only the members the project calls.
package welrenex;

public class VideoAds {

    public interface VideoListener {
    }
}
