/*
 * Parses manual news creatives: it creates ManualNewsCreativeData objects, reads the button image
 * URL from the btIU key after the parent's parsing, and rejects creatives without that URL during
 * validation.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsCreativeDataParser;
import com.ixtenix.promo.news.creative.PromoCreativeData;

import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Home View News Data Parser
 * 
 */
public class ManualNewsCreativeDataParser extends NewsCreativeDataParser{
	
	@Override
	protected PromoCreativeData createCreativeData() {
		return new ManualNewsCreativeData();
	}
	
	@Override
	public void parseCreativeData(PromoCreativeData data, JSONObject dataJ, int position) {
		super.parseCreativeData(data, dataJ,position);
		ManualNewsCreativeData mdata=(ManualNewsCreativeData)data;
		// optString gives an empty string when the key is absent, and the hasText check in
		// validateCreativeData then rejects it.
		String buttonImageUrl = dataJ.optString("btIU");
		mdata.setButtonImageUrl(buttonImageUrl);
	}
	
	@Override
	public void validateCreativeData(PromoCreativeData data) {
		super.validateCreativeData(data);
		
		ManualNewsCreativeData mdata=(ManualNewsCreativeData)data;
		Assert.hasText(mdata.getButtonImageUrl(), "buttonImageUrl must not be empty");
	}
	
}
