// Stand-in for the WelreNex ad SDK core, which is not available: only the members the project calls.
package welrenex;

public class LoadedParams {

    public final long loadedTime;
    public final LaunchListener launchListener;

    public LoadedParams(long loadedTime, LaunchListener launchListener) {
        this.loadedTime = loadedTime;
        this.launchListener = launchListener;
    }
}
