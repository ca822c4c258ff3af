/*
 * Hooks the base news data parser so that each record it parses is an AutoNewsData.
 */
package com.ixtenix.funnetworks.promo.news.auto;

import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsDataParser;

public class AutoNewsDataParser extends NewsDataParser {

	@Override
	protected NewsData createNewsData() {
		return new AutoNewsData();
	}

}
