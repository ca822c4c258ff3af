/*
 * Wraps a provider payload string for a preferences list and orders such items. The constructor
 * parses the payload; if parsing yields null, the name and payload both stay "Grid defined".
 * sortArray first sorts by name ignoring case. It then gives each item its position as
 * compareIndex, adds 1000 for S2S items, and sets -1000 for Grid defined entries. A second sort by
 * that index puts Grid defined first, then non-S2S names, then S2S names.
 */
package com.ixtenix.ads.utils.preferences;

import com.ixtenix.ads.models.AdProviderGridDetails;
import com.ixtenix.ads.models.AdProviderGridPayload;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdsPreferenceProviderItem {

    private static Comparator<AdsPreferenceProviderItem> AdsPrefProviderItemNameComparator = new Comparator<AdsPreferenceProviderItem>() {
        public int compare(AdsPreferenceProviderItem item1, AdsPreferenceProviderItem item2) {
            return item1.providerName.compareToIgnoreCase(item2.providerName);
        }
    };

    private static Comparator<AdsPreferenceProviderItem> AdsPrefProviderItemComparator = new Comparator<AdsPreferenceProviderItem>() {
        @Override
        public int compare(AdsPreferenceProviderItem lhs, AdsPreferenceProviderItem rhs) {
            return Integer.compare(lhs.compareIndex, rhs.compareIndex);
        }
    };

    public String providerName = "Grid defined";

    private String providerPayload = "Grid defined";

    private boolean isS2S = false;

    //If s2s, set number bigger than 1000
    private int compareIndex = 0;

    AdsPreferenceProviderItem(String payload){
        AdProviderGridPayload parsedPayload = AdProviderGridPayload.getAdProviderGridPayload(payload);
        if(parsedPayload != null) {
            // Backend id and payload JSON joined by a colon; getProviderPayload returns this
            // combined form.
            this.providerPayload = parsedPayload.providerBackendId + ":" + parsedPayload.providerPayloadJson;
            this.isS2S = parsedPayload.details.integrationType == AdProviderGridDetails.IntegrationType.s2s;
            this.providerName = parsedPayload.providerBackendId;
        }
    }

    public String getProviderName(){
        // The S2S prefix is for display only; providerName keeps the bare id, so sorting and the
        // Grid defined check ignore it.
        return this.isS2S ? "(S2S) - " + this.providerName : this.providerName;
    }

    String getProviderPayload(){
        return this.providerPayload;
    }

    /**
     * Example: b, A (S2S) and Grid defined sort by name as A, b, Grid defined, which gives indexes
     * 1000, 1 and -1000, so the final order is Grid defined, b, A. The grouping holds while the
     * list has at most 1000 items.
     */
    static void sortArray(List<AdsPreferenceProviderItem> array){
        Collections.sort(array, AdsPrefProviderItemNameComparator);
        for(int i = 0; i < array.size(); i ++){
            array.get(i).compareIndex = i;
            if(array.get(i).isS2S){
                array.get(i).compareIndex += 1000;
            }
            if(array.get(i).providerName.equals("Grid defined")){
                array.get(i).compareIndex = -1000;
            }
        }

        Collections.sort(array, AdsPrefProviderItemComparator);
    }
}
