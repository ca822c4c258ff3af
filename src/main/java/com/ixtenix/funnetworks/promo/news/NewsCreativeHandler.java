/*
 * Wraps a NewsCreativeData in the generic creative handler, passing the image handler pool and
 * assets directory to the parent, and hands the data back typed as news data.
 */
package com.ixtenix.funnetworks.promo.news;

import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.creative.PromoCreativeHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;

public class NewsCreativeHandler extends PromoCreativeHandler {

    public NewsCreativeData getNewsCreativeData() {
        return (NewsCreativeData)super.getCreativeData();
    }

    public NewsCreativeHandler(NewsCreativeData creativeData, PromoCreativeImageHandlerPool imageHandlerPool, String assetsDirectory) {
        super(creativeData, imageHandlerPool, assetsDirectory);
    }

}
