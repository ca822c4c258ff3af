/*
 * Adds a show policy and a list of placement policies to the news data; toJson and toString both
 * include them.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.funnetworks.promo.news.manual.ManualNewsShowPolicy;
import com.ixtenix.promo.news.NewsData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home View News Data
 * 
 */
public class ManualNewsData extends NewsData {

	private ManualNewsShowPolicy	showPolicy;
	private List<ManualNewsPlacementPolicy>	placementPolicy;

	@Override
	public JSONObject toJson() {

		JSONObject json = super.toJson();

		try {
			// The show policy is stored in its toString form under shwPlcy, and the placements go
			// under pP as a JSON array of strings.
			json.put("shwPlcy", showPolicy.toString());
			json.put("pP", getPlacementPolicyJSON());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public String toString() {
		return String.format("[ManualNewsData: ShowPolicy=%s, PlacementPolicy=%s, %s]", showPolicy,
				getPlacementPolicyJSON(), super.toString());
	}

	public ManualNewsShowPolicy getShowPolicy() {
		return showPolicy;
	}

	public void setShowPolicy(ManualNewsShowPolicy showPolicy) {
		this.showPolicy = showPolicy;
	}

	public List<ManualNewsPlacementPolicy> getPlacementPolicy() {
		return placementPolicy;
	}

	public void setPlacementPolicy(List<ManualNewsPlacementPolicy> placementPolicy) {
		this.placementPolicy = placementPolicy;
	}

	/**
	 * Builds a new array on each call. A null list gives an empty array, and otherwise each policy
	 * adds its toString.
	 */
	public JSONArray getPlacementPolicyJSON() {
		JSONArray policyJ = new JSONArray();

		if (placementPolicy != null) {
			// Any exception ends the loop silently, and the entries added before it are returned.
			try {
				for (ManualNewsPlacementPolicy policy : placementPolicy) {
					policyJ.put(policy.toString());
				}
			} catch (Exception e) {
			}
		}

		return policyJ;

	}

}
