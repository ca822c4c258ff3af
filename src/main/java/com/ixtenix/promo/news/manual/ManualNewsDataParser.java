/*
 * Builds ManualNewsData by letting the shared parser fill the common fields first, then reading
 * the two manual-only policies from the same JSON object.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.funnetworks.promo.news.manual.ManualNewsShowPolicy;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsDataParser;
import com.ixtenix.promo.news.creative.PromoCreativeData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parser for {@link ManualNewsData}: the shared news fields, then the show policy ("sP":
 * "none" or "roll-right", else NONE) and the placement policy ("pP": names of placements, one or
 * a list; unknown names are left out, and no "pP" leaves the policy unset).
 */
public class ManualNewsDataParser extends NewsDataParser {

    @Override
    protected NewsData createNewsData() {
        return new ManualNewsData();
    }

    @Override
    protected void parseData(NewsData result, JSONObject dataJ, List<PromoCreativeData> creatives) {
        // Base parsing runs first, on the object that createNewsData returned, which is why the
        // cast below holds.
        super.parseData(result, dataJ, creatives);

        ManualNewsData mdata = (ManualNewsData) result;

        ManualNewsShowPolicy showPolicy = ManualNewsShowPolicy.NONE;
        // optString returns an empty string for a missing key, so an absent or unknown value keeps
        // NONE. This match is case-sensitive, unlike the placement names.
        if ("roll-right".equals(dataJ.optString("sP"))) {
            showPolicy = ManualNewsShowPolicy.ROLL_RIGHT;
        }
        mdata.setShowPolicy(showPolicy);

        JSONArray placementsJ = getJSONArrayFromObject(dataJ, "pP");
        if (placementsJ != null) {
            List<ManualNewsPlacementPolicy> placementPolicy = new ArrayList<ManualNewsPlacementPolicy>();
            for (int i = 0; i < placementsJ.length(); i++) {
                // Each name is compared, ignoring case, with every constant name, so a lower-case
                // name matches its upper-case constant. A name listed twice is added twice, and an
                // array with no known names still sets an empty list.
                String name = placementsJ.optString(i);
                for (ManualNewsPlacementPolicy policy : ManualNewsPlacementPolicy.values()) {
                    if (policy.name().equalsIgnoreCase(name)) {
                        placementPolicy.add(policy);
                    }
                }
            }
            mdata.setPlacementPolicy(placementPolicy);
        }
    }
}
