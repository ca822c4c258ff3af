// Stand-in for the VAST/MRAID SDK (nexage source kit, repackaged; no registry serves it): the native features the app lets creatives use.
package o7.org.nexage.sourcekit.mraid.internal;

import android.content.Context;

import java.util.ArrayList;

public class MRAIDNativeFeatureManager {

    private final ArrayList<String> supportedNativeFeatures;

    /**
     * The context is ignored and support is only membership in the list, while the library's
     * feature manager also checks the device and the app's permissions.
     */
    public MRAIDNativeFeatureManager(Context context, ArrayList<String> supportedNativeFeatures) {
        this.supportedNativeFeatures = supportedNativeFeatures;
    }

    public boolean isSupported(String feature) {
        return supportedNativeFeatures.contains(feature);
    }
}
