/*
 * Collects provider items, orders them with AdsPreferenceProviderItem's sort, and gives the
 * settings list two parallel arrays: the names to show and the payloads to store. Index i of each
 * array belongs to the same item.
 */
package com.ixtenix.ads.utils.preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one provider list on the settings screen: shown by provider name, stored as the
 * provider's payload.
 */
class AdsPreferenceProviderArray {

    private final List<AdsPreferenceProviderItem> mItems = new ArrayList<>();

    void add(AdsPreferenceProviderItem item) {
        mItems.add(item);
    }

    /**
     * "Grid defined" first, then the providers by name, then the S2S ones.
     */
    void sort() {
        AdsPreferenceProviderItem.sortArray(mItems);
    }

    /**
     * Take both arrays with no add or sort in between, or index i no longer names the same item in
     * each.
     */
    String[] getNames() {
        String[] names = new String[mItems.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = mItems.get(i).getProviderName();
        }
        return names;
    }

    String[] getPayloads() {
        String[] payloads = new String[mItems.size()];
        for (int i = 0; i < payloads.length; i++) {
            payloads[i] = mItems.get(i).getProviderPayload();
        }
        return payloads;
    }

    /**
     * The item of that provider (backend id), or null.
     */
    AdsPreferenceProviderItem getItemByName(String name) {
        for (AdsPreferenceProviderItem item : mItems) {
            // When names repeat, the first item in the current order wins.
            if (item.providerName.equals(name)) {
                return item;
            }
        }
        return null;
    }
}
