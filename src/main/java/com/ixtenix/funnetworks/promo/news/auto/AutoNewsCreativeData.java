/*
 * Marker subclass of the shared news creative data that adds no members.
 */
package com.ixtenix.funnetworks.promo.news.auto;

import com.ixtenix.promo.news.NewsCreativeData;

public class AutoNewsCreativeData extends NewsCreativeData {

}
