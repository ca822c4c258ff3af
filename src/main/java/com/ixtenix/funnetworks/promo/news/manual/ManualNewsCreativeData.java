package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.funnetworks.promo.news.NewsCreativeData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data for a (promo) Manual News creative.
 * 
 */
public class ManualNewsCreativeData extends NewsCreativeData {

	/** Button image URL. */
	private String buttonImageUrl;

	// ------------ Overridden Methods

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		try {
			// The key written here, btnImgUrl, differs from the btIU key the parser reads, so this
			// JSON cannot be parsed back as is.
			json.put("btnImgUrl", buttonImageUrl);
		} catch (JSONException e) {
			// A failed put is only logged, and the JSON is returned without the button URL.
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String toString() {
		return String.format("[ManualNewsCreativeData: ButtonImageUrl=%s, %s]", buttonImageUrl, super.toString());
	}

	// -------- Getters & Setters

	/**
	 * Get button image URL.
	 * 
	 * @see {@link #buttonImageUrl}
	 * 
	 * @return Button image URL.
	 */
	public String getButtonImageUrl() {
		return buttonImageUrl;
	}

	/**
	 * Set button image URL.
	 * 
	 * @see {@link #buttonImageUrl}
	 * 
	 * @param buttonImageUrl
	 *            Button image URL.
	 */
	public void setButtonImageUrl(String buttonImageUrl) {
		this.buttonImageUrl = buttonImageUrl;
	}

}
