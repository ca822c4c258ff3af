// Stand-in for the Mobvista SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.mobvista.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobVistaSDK {

    /** Stand-in only: loads find no ad. */
    public static volatile boolean standInNoFill;

    public Map<String, String> getMVConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    /**
     * Empty in this stub, unlike the SDK, which initialises with this configuration.
     */
    public void init(Map<String, String> configuration, Context context) {
    }
}
