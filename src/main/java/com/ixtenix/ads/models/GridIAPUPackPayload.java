/*
 * Looks up a provider's IAP reward amount in the payload that Util.JSONToObj returns for the key
 * jsonResponse.
 */
package com.ixtenix.ads.models;

import android.app.Activity;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.util.List;

public class GridIAPUPackPayload implements NonObfuscatable {

        public List<IAPPack> iapuPacks;

        /**
         * Gives the first item's amount from the first pack whose id matches and has items; for
         * example, packs [{id:a, items:[{amount:50}]}] with id a give 50.
         */
        public static int getProviderIAPURewardAmount(Activity activity, String providerIAPUId) {
            int amount = 0;

            // Any exception, including a null payload or a null providerIAPUId, is swallowed and
            // yields 0.
            try {
                GridIAPUPackPayload gridIAPUPackPayload = Util.JSONToObj(activity, "jsonResponse", GridIAPUPackPayload.class);
                if (gridIAPUPackPayload.iapuPacks == null) {
                    return amount;
                }

                for (IAPPack iapPack : gridIAPUPackPayload.iapuPacks) {
                    if (providerIAPUId.equals(iapPack.id)) {
                        // A matching pack with no items does not end the loop, so a later pack
                        // with the same id can still supply the amount.
                        if (iapPack.items != null && !iapPack.items.isEmpty()) {
                            amount = iapPack.items.get(0).amount;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                //nop
            }

            return amount;
        }
    }
