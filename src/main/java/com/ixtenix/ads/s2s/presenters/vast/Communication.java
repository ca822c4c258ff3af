/*
 * Keeps a static id-to-presenter map whose three methods share one class lock, so a presenter can
 * map itself on one thread while the activity reads the map on the UI thread.
 */
package com.ixtenix.ads.s2s.presenters.vast;

import com.ixtenix.ads.s2s.presenters.vast.interfaces.MainCommunication;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a VAST presenter to the activity that plays its video: the presenter is mapped under an
 * id that goes to the activity in its intent.
 */
public class Communication {

    private static final Map<String, MainCommunication> sInstances = new HashMap<>();

    public static synchronized void setInstanceMapping(String id, MainCommunication mainCommunication) {
        // A second put under the same id replaces the earlier presenter.
        sInstances.put(id, mainCommunication);
    }

    public static synchronized MainCommunication getInstance(String id) {
        return sInstances.get(id);
    }

    public static synchronized void removeInstanceMapping(String id) {
        sInstances.remove(id);
    }
}
