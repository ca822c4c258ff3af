/*
 * Extends news creative data with a button image URL, which toJson adds under the key btnImgUrl.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsCreativeData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home View News Creative Data
 * 
 */
public class ManualNewsCreativeData extends NewsCreativeData {

	private String		buttonImageUrl;

	@Override
	public JSONObject toJson() {

		JSONObject json = super.toJson();

		try {
			json.put("btnImgUrl", buttonImageUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public String toString() {
		return String.format("[ManualNewsCreativeData: ButtonImageUrl=%s, %s]", buttonImageUrl, super.toString());
	}

	public String getButtonImageUrl() {
		return buttonImageUrl;
	}

	public void setButtonImageUrl(String buttonImageUrl) {
		this.buttonImageUrl = buttonImageUrl;
	}


}
