/*
 * Collects event parameters in insertion order and flattens them into the alternating key/value
 * string array passed to event loggers.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.events.enums.O7EventParamType;
import com.ixtenix.ads.interfaces.O7LoadStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class O7EventParams {

    /**
     * LinkedHashMap keeps the order of first insertion, and only one value is kept per key; adding
     * a key again replaces its value without moving it.
     */
    private Map<O7EventParamType, String> mEventParams = new LinkedHashMap<>();

    public O7EventParams addParam(O7EventParamType p, String value) {
        mEventParams.put(p, value);
        return this;
    }

    public O7EventParams addParam(O7EventParamType p, O7LoadStatus value) {
        return addParam(p, value.toString());
    }

    /**
     * This checks only that the key is present, so a stored null value is still
     * added.
     */
    private void addIfPresent(List<String> input, O7EventParamType p) {
        if (mEventParams.containsKey(p)) {
            input.add(p.toString());
            input.add(mEventParams.get(p));
        }
    }

    /**
     * Produces [key, value, key, value, ...] using each key's toString(). Example: adding P1 = "a"
     * and then P2 = "b" gives four entries: P1's string, "a", P2's string, "b". The key check in
     * addIfPresent always passes here because the keys come from the map itself. With no params
     * the result is an empty array.
     */
    public String[] getParamsArray() {
        List<String> events = new ArrayList<>();
        for (O7EventParamType p : mEventParams.keySet()) {
            addIfPresent(events, p);
        }

        return events.toArray(new String[0]);
    }
}
