package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.funnetworks.promo.news.NewsData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data for a (promo) Manual News.
 * 
 */
public class ManualNewsData extends NewsData {

	/** Show-policy. */
	private ManualNewsShowPolicy showPolicy;

	// ------------ Overridden Methods

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		try {
			// showPolicy must be set before serializing, or this throws a NullPointerException not
			// caught by this block.
			json.put("shwPlcy", showPolicy.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String toString() {
		return String.format("[ManualNewsData: ShowPolicy=%s, %s]", showPolicy, super.toString());
	}

	// -------- Getters & Setters

	/**
	 * Get show-policy.
	 * 
	 * @see {@link #showPolicy}
	 * 
	 * @return Show-policy.
	 */
	public ManualNewsShowPolicy getShowPolicy() {
		return showPolicy;
	}

	/**
	 * Set show-policy.
	 * 
	 * @see {@link #showPolicy}
	 * 
	 * @param showPolicy
	 *            Show-policy.
	 */
	public void setShowPolicy(ManualNewsShowPolicy showPolicy) {
		this.showPolicy = showPolicy;
	}

}
