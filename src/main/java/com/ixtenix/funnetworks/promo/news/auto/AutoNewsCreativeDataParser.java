/*
 * Reuses the base news creative parser unchanged, except that each parsed creative is created as
 * an AutoNewsCreativeData.
 */
package com.ixtenix.funnetworks.promo.news.auto;

import com.ixtenix.promo.news.creative.PromoCreativeData;
import com.ixtenix.promo.news.NewsCreativeDataParser;

public class AutoNewsCreativeDataParser extends NewsCreativeDataParser {

	@Override
	protected PromoCreativeData createCreativeData() {
		return new AutoNewsCreativeData();
	}

}
