// Stand-in for the WelreNex ad SDK core, which is not available: only the members the project calls.
package welrenex;

public interface LaunchListener {

    void onLaunch(LaunchType launchType);

    void onImpression(LaunchType launchType);

    void onClose(LaunchType launchType);
}
