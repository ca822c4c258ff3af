/*
 * Promo creative handler for news that exposes its creative data already cast to NewsCreativeData.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.creative.PromoCreativeHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;

public class NewsCreativeHandler
    extends
        PromoCreativeHandler {

    /**
     * Casts whatever getCreativeData returns; an object that isn't news data would throw
     * ClassCastException.
     */
    public NewsCreativeData getNewsCreativeData() {
        return (NewsCreativeData) getCreativeData();
    }

    public NewsCreativeHandler(NewsCreativeData data, PromoCreativeImageHandlerPool imagePool,
            String cacheDirPath) {
        super(data, imagePool, cacheDirPath);
    }
}
