/*
 * Builds Manual News creatives from JSON on top of the base news parser: creatives are created as
 * ManualNewsCreativeData, the button image URL is read after the base fields, and validation
 * rejects creatives without one.
 */
package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeData;
import com.ixtenix.funnetworks.promo.news.NewsCreativeDataParser;

import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Parser for Manual News creative data.
 * 
 */
public class ManualNewsCreativeDataParser extends NewsCreativeDataParser {

	@Override
	protected PromoCreativeData createCreativeData() {
		// The casts in the parse and validate overrides depend on this type.
		return new ManualNewsCreativeData();
	}

	@Override
	public void parseCreativeData(PromoCreativeData creativeData, JSONObject cremeDataJ, int position) {
		super.parseCreativeData(creativeData, cremeDataJ, position);
		ManualNewsCreativeData mdata = (ManualNewsCreativeData) creativeData;

		// Parse button info
		String buttonImageUrl = cremeDataJ.optString("btIU");
		// A missing "btIU" key gives an empty string from optString, which validation then
		// rejects.
		mdata.setButtonImageUrl(buttonImageUrl);
	}

	@Override
	public void validateCreativeData(PromoCreativeData creativeData) {
		// Base checks run first; then Assert.hasText throws IllegalArgumentException when the URL
		// is null, empty or only whitespace.
		super.validateCreativeData(creativeData);
		ManualNewsCreativeData mdata = (ManualNewsCreativeData) creativeData;

		// Validate button image URL
		Assert.hasText(mdata.getButtonImageUrl(), "buttonImageUrl must not be empty");
	}

}
